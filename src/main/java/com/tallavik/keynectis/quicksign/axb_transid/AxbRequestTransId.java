/*
 * Wraps a RequestTransId as a bean so a caller can build a Base64 request blob from three
 * identifiers, personal fields and either a file path or in-memory XML content, and can read those
 * values back out of a blob. Setters either forward their value to rti at once or keep it in a
 * field: certificate paths, passwords and the three identifiers are kept here. The getters push
 * the kept certificate settings into rti before reading. Each public method catches every
 * Throwable and prints it to stderr, and most also store its text in error; the String getters
 * then return null. main runs two round trips, each with one instance creating a blob and a second
 * instance reading it.
 */
package com.tallavik.keynectis.quicksign.axb_transid;

import com.tallavik.keynectis.quicksign.transid.QuickSignException;
import com.tallavik.keynectis.quicksign.transid.RequestTransId;
import com.tallavik.keynectis.quicksign.transid.Util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public class AxbRequestTransId implements Serializable {

   private static final long serialVersionUID = -731434941299302282L;

   /**
    * Created in the constructor with this bean as the source; the two listener methods only
    * delegate to it.
    */
   private PropertyChangeSupport propertySupport;

   /**
    * Does all blob building and reading; created once in the constructor and never replaced, so
    * every setter and getter works on the same delegate.
    */
   private RequestTransId rti = null;

   /**
    * Kept here and only handed to rti inside the getters, so these may be set before or after
    * setB64Blob.
    */
   private String cipherCertFilepath = null;

   private String cipherPassword = null;
   
   private String signCertFilepath = null;

   /**
    * Used only by getB64Blob, the one getter that calls the two-argument setSignCertFilePath; the
    * other getters pass the signing path alone.
    */
   private String signPassword = null;

   /**
    * One of three parts of the transaction number, which rti receives only once appId, srvId and
    * sprId are all non-null.
    */
   private String appId = null;
   
   private String srvId = null;
   
   private String sprId = null;
   
   /**
    * Text of the most recent caught failure; each later failure overwrites it and no shown code
    * clears it, so a single value may come from an earlier call.
    */
   private String error = null;
   
   /**
    * Built by setXmlSignedContent and handed to rti together with xmlSignedFilename once both are
    * present.
    */
   private ByteArrayInputStream xmlSignedContentIS = null;
   
   /**
    * In-memory sink that rti writes into unless setExtractDir gives a directory;
    * getXmlSignedContent decodes its bytes.
    */
   private ByteArrayOutputStream xmlSignedContentOS = null;
   
   private String xmlSignedFilename = null;
   
   public AxbRequestTransId() {
      propertySupport = new PropertyChangeSupport(this);
      rti = new RequestTransId();
      // Attaching a buffer at construction makes in-memory output the default, which is what the
      // stream round trip in main relies on.
      xmlSignedContentOS = new SerializableByteArrayOutputStream();
      rti.setOutputStream(xmlSignedContentOS);
   }

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      propertySupport.addPropertyChangeListener(listener);
   }
   
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      propertySupport.removePropertyChangeListener(listener);
   }
   
   public String getError() {
      return error;
   }
   
   /**
    * Each getter pushes the current cipher certificate path and password, and the awaited signer's
    * certificate, into rti before reading.
    * This lets the certificate be set before or after setB64Blob, as the extraction run in main
    * does.
    */
   public String getTag() {
      // Any Throwable here, including one from the certificate push, ends as a null return with
      // its text in error, so callers should check getError after a null.
      try {
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getTag();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }
   
   public void setTag(String tag) {
     try {
        rti.setTag(tag);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public void setName(String name) {
      try {
         rti.setName(name);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }
   
   public String getName() {
      try {
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getName();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }
   
   public void setEmail(String email) {
      try {
         rti.setEmail(email);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }
   
   public String getEmail() {
      try {
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getEmail();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }

   public void setAuthority(String authority) {
      try {
         rti.setAuthority(authority);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
      }
   }

   public String getAuthority() {
      try {
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getAuthority();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }

   public void setCuf(String cuf) {
      try {
         rti.setCuf(cuf);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public String getCuf() {
      try {
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getCuf();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }
   

   public void setReturnUrl(String returnUrl) {
      try {
         rti.setReturnUrl(returnUrl);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public String getReturnUrl() {
      try {
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getReturnUrl();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }

   public void setFilepath(String filepath) {
      try {
         rti.setFilePath(filepath);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public String getFilepath() {
      try {

          // A failure while loading either certificate also ends in a null return, even if a file
          // path was set earlier.
          rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
          rti.setSignCertFilePath(signCertFilepath);

          return rti.getFilePath();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }

   public void setCipherCertFilepath(String cipherCertFilepath) {
      try {
          this.cipherCertFilepath = cipherCertFilepath;
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public void setCipherCertPassword(String cipherCertPassword) {
      try {
          cipherPassword = cipherCertPassword;
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public void setSignCertFilepath(String signCertFilepath) {
      try {
         this.signCertFilepath = signCertFilepath;
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public void setSignCertPassword(String signCertPassword) {
      try {
         signPassword = signCertPassword;
      }
      catch(Throwable t) {
         System.err.println(t.toString());
      }
   }

   public void setExtractDir(String extractDir) {
      try {
         // A non-null directory detaches the output stream from rti before the directory is given
         // to it.
         if (null != extractDir) {
             rti.setOutputStream(null);
             rti.setExtractDir(extractDir);
         }
         else {
            // A null directory swaps in a fresh buffer, so content written to the previous buffer
            // is no longer returned by getXmlSignedContent.
            xmlSignedContentOS = new SerializableByteArrayOutputStream();
            rti.setOutputStream(xmlSignedContentOS);
            rti.setExtractDir(null);
         }
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public void setAppId(String appId) {
      try {
         this.appId = appId;
         // Recomputed whenever any of the three parts changes once all are set; for example,
         // setting "AppId001" and then "SrvId002" does nothing, and setting "SprId003" then builds
         // the number from all three. Setting a part back to null leaves the number already held
         // by rti.
         if (null != this.appId && null != this.srvId && null != this.sprId) {
            rti.setTransNum(Util.transNumToString(this.appId, this.srvId, this.sprId));
         }
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public void setSrvId(String srvId) {
      try {
         this.srvId = srvId;
         // Same rule as setAppId, so the three setters may be called in any order.
         if (null != this.appId && null != this.srvId && null != this.sprId) {
            rti.setTransNum(Util.transNumToString(this.appId, this.srvId, this.sprId));
         }
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public void setSprId(String sprId) {
      try {
         this.sprId = sprId;
         if (null != this.appId && null != this.srvId && null != this.sprId) {
            rti.setTransNum(Util.transNumToString(this.appId, this.srvId, this.sprId));
         }
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public String getTransNum() {
      try {
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getTransNum();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }
   
   public byte getBlob(int index) {
    // Returns zero for every index without consulting rti.
    return 0;
   }

   public byte[] getBlob() {
      try {
         // Returns a new empty array on each call; the blob itself is read as text through
         // getB64Blob.
         return new byte[0];
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return new byte[0];
      }
   }

   public void setBlob(int index, byte blob) {
   }

   public void setBlob(byte[] blob) {
   }

   public void setB64Blob(String b64BlobData) {
      try {
         // The blob is kept by rti; certificates may be supplied afterwards, since the getters
         // push them before reading.
         rti.setB64Blob(b64BlobData);
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }

   public String getB64Blob() {
      try {
         // Unlike the other getters, this one passes signPassword, as main does when it creates a
         // blob from a signing P12 file and its password.
         try {
             rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
             rti.setSignCertFilePath(signCertFilepath, signPassword);
             return rti.getB64Blob();
         }
         catch(QuickSignException qse) {
             System.err.println(qse.toString());
             error = qse.toString();
             return null;
          }
       }
       catch(Throwable t) {
          System.err.println(t.toString());
          error = t.toString();
          return null;
       }
   }
   
   public void setXmlSignedFilename(String filename) {
      try {
         xmlSignedFilename = filename;
         // rti gets the stream only when both name and content exist, so setXmlSignedFilename and
         // setXmlSignedContent may come in either order.
         if (null != xmlSignedFilename && null != xmlSignedContentIS) {
            rti.setInputStream(xmlSignedFilename, xmlSignedContentIS);
         }
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }
   
   public void setXmlSignedContent(String xmlSigned) {
      try {
         // A null argument throws at getBytes and only sets error; the bytes use the platform
         // default charset, the same one used to decode in getXmlSignedContent.
         xmlSignedContentIS = new SerializableByteArrayInputStream(xmlSigned.getBytes());
         if (null != xmlSignedFilename && null != xmlSignedContentIS) {
            rti.setInputStream(xmlSignedFilename, xmlSignedContentIS);
         }
         // The content also replaces what the output buffer held, so getXmlSignedContent on the
         // creating instance returns what was last set.
         xmlSignedContentOS.reset();
         xmlSignedContentOS.write(xmlSigned.getBytes());
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
      }
   }
   
   public String getXmlSignedFilename() {
      try {
         // Returns the file name as rti reports it, which on a reading instance comes from the
         // blob rather than from xmlSignedFilename.
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         return rti.getFileName();
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }
   
   /**
    * Like the other getters, this one pushes the cipher certificate and the signer's certificate
    * first.
    */
   public String getXmlSignedContent() {
      try {
         // Returns null only when no buffer exists; the constructor and setExtractDir(null) both
         // create one.
         if (null == xmlSignedContentOS) return null;
         rti.setCipherCertFilePath(cipherCertFilepath, cipherPassword);
         rti.setSignCertFilePath(signCertFilepath);
         
         // The returned name is discarded; only the buffer's bytes are turned into the result.
         rti.getFileName();
         
         // On a reading instance without an extract directory, this is whatever rti wrote into the
         // buffer.
         return new String(xmlSignedContentOS.toByteArray());
      }
      catch(Throwable t) {
         System.err.println(t.toString());
         error = t.toString();
         return null;
      }
   }
   
   public static void main(String args[]) {
      // Seven arguments are read unconditionally, so fewer than seven throws
      // ArrayIndexOutOfBoundsException before any output.
      String cipherCertFilepath = args[0];
      String signCertFilepath   = args[1];
      String cipherP12Filepath  = args[2];
      String signP12Filepath    = args[3];
      String cipherP12Password  = args[4];
      String signP12Password    = args[5];
      String plainTextFilepath  = args[6];
      // Exactly eight arguments select the file path and extract directory round trip; any other
      // count of seven or more selects the in-memory stream round trip.
      if (8 == args.length) {
         String extractDir = args[7];
         String b64blob  = null;
         System.out.println("Creation du blob de requete a partir d'un fichier.");
         String appId = "AppId001";
         String srvId = "SrvId002";
         String sprId = "SprId003";
         String name = "TestName";
         String email = "TestEmail";
         String authority = "TestAuthority";
         String cuf = "TestCuf";
         String returnUrl = "TestReturnUrl";
         // The creating instance gets the public cipher certificate and the signing P12 file with
         // its password.
         AxbRequestTransId arti1 = new AxbRequestTransId();
         arti1.setAppId(appId);
         arti1.setSrvId(srvId);
         arti1.setSprId(sprId);
         arti1.setName(name);
         arti1.setEmail(email);
         arti1.setAuthority(authority);
         arti1.setCuf(cuf);
         arti1.setReturnUrl(returnUrl);
         arti1.setFilepath(plainTextFilepath);
         arti1.setCipherCertFilepath(cipherCertFilepath);
         arti1.setSignCertFilepath(signP12Filepath);
         arti1.setSignCertPassword(signP12Password);
         // Read before getB64Blob, so a missing identifier shows up as a null here while error
         // still records only the most recent failure.
         String transNum = arti1.getTransNum();
         b64blob = arti1.getB64Blob();
         String error = arti1.getError();
         System.out.println("TransNum = " + transNum);
         if (null != b64blob) {
            // Prints only the first and last 30 characters of the blob.
            System.out.println("Blob = " + b64blob.substring(0,30) + "..." + b64blob.substring(b64blob.length()-30, b64blob.length()));
         }
         else {
            System.out.println("Blob = <null>");
         }
         System.out.println("Error = " + error);
         System.out.println("");
         System.out.println("Extraction du blob de requete vers un fichier.");
         // The reading instance uses the counterpart files: the signer's certificate to check the
         // blob and the cipher P12 file with its password to open it.
         AxbRequestTransId arti2 = new AxbRequestTransId();
         arti2.setB64Blob(b64blob);
         // Set before any getter so the extracted file goes to the directory instead of the
         // in-memory buffer.
         arti2.setExtractDir(extractDir);
         arti2.setSignCertFilepath(signCertFilepath);
         arti2.setCipherCertFilepath(cipherP12Filepath);
         arti2.setCipherCertPassword(cipherP12Password);
         String transNum1 = arti2.getTransNum();
         String name1 = arti2.getName();
         String email1 = arti2.getEmail();
         String authority1 = arti2.getAuthority();
         String cuf1 = arti2.getCuf();
         String returnUrl1 = arti2.getReturnUrl();
         String filepath = arti2.getFilepath();
         String error1 = arti2.getError();
         System.out.println("TransNum = " + transNum1);
         System.out.println("Name = " + name1);
         System.out.println("Email = " + email1);
         System.out.println("Authority = " + authority1);
         System.out.println("CUF = " + cuf1);
         System.out.println("ReturnUrl = " + returnUrl1);
         System.out.println("FilePath = " + filepath);
         System.out.println("Error = " + error1);
         System.out.println("");
      }
      else {
         
         String b64blob  = null;
         System.out.println("Creation du blob de requete a partir d'un stream.");
         String appId = "AppId001";
         String srvId = "SrvId002";
         String sprId = "SprId003";
         String name = "TestName";
         String email = "TestEmail";
         String authority = "TestAuthority";
         String cuf = "TestCuf";
         String returnUrl = "TestReturnUrl";
         String xmlSignedContent = null;
         try {
            // Reads the whole file into a string with the platform default charset, to be passed
            // as in-memory content.
            FileInputStream fis = new FileInputStream(plainTextFilepath);
            int fisAvailable = fis.available();
            byte[] ba = new byte[fisAvailable];
            fis.read(ba);
            fis.close();
            xmlSignedContent = new String(ba);
         }
         catch (IOException e) {
            System.out.println("Error = " + e.getMessage());
            return;
         }
         String xmlSignedFilename = null;
         // Takes the text after the last slash or backslash; for "/tmp/in/doc.xml" the index is 7,
         // so the name is "doc.xml", and a path with neither character gives -1 + 1 = 0, keeping
         // the whole path.
         int iFileNameIdx = Math.max(plainTextFilepath.lastIndexOf('/'),plainTextFilepath.lastIndexOf('\\'));
         xmlSignedFilename = plainTextFilepath.substring(iFileNameIdx+1);
         AxbRequestTransId arti1 = new AxbRequestTransId();
         arti1.setAppId(appId);
         arti1.setSrvId(srvId);
         arti1.setSprId(sprId);
         arti1.setName(name);
         arti1.setEmail(email);
         arti1.setAuthority(authority);
         arti1.setCuf(cuf);
         arti1.setReturnUrl(returnUrl);
         // Content is given before the name; the second call is the one that hands both to rti.
         arti1.setXmlSignedContent(xmlSignedContent);
         arti1.setXmlSignedFilename(xmlSignedFilename);
         arti1.setCipherCertFilepath(cipherCertFilepath);
         arti1.setSignCertFilepath(signP12Filepath);
         arti1.setSignCertPassword(signP12Password);
         String transNum = arti1.getTransNum();
         b64blob = arti1.getB64Blob();
         String filename = arti1.getXmlSignedFilename();
         // On the creating instance this returns the content set above, not a decoded copy of the
         // blob.
         String fileContent = arti1.getXmlSignedContent();
         String error = arti1.getError();
         System.out.println("TransNum = " + transNum);
         if (null != b64blob) {
            System.out.println("Blob = " + b64blob.substring(0,30) + "..." + b64blob.substring(b64blob.length()-30, b64blob.length()));
         }
         else {
            System.out.println("Blob = <null>");
         }
         System.out.println("FileName = " + filename);
         System.out.println("FileContent = " + fileContent);
         System.out.println("Error = " + error);
         System.out.println("");
         System.out.println("Extraction du blob de requete vers un stream.");
         AxbRequestTransId arti2 = new AxbRequestTransId();
         // No extract directory is set here, so extracted content stays in the buffer created by
         // the constructor.
         arti2.setB64Blob(b64blob);
         arti2.setSignCertFilepath(signCertFilepath);
         arti2.setCipherCertFilepath(cipherP12Filepath);
         arti2.setCipherCertPassword(cipherP12Password);
         String transNum1 = arti2.getTransNum();
         String name1 = arti2.getName();
         String email1 = arti2.getEmail();
         String authority1 = arti2.getAuthority();
         String cuf1 = arti2.getCuf();
         String returnUrl1 = arti2.getReturnUrl();
         String filename1 = arti2.getXmlSignedFilename();
         // Read after getXmlSignedFilename, so the output printed as FileContent is whatever rti
         // has written into the buffer by then.
         String fileContent1 = arti2.getXmlSignedContent();
         String error1 = arti2.getError();
         System.out.println("TransNum = " + transNum1);
         System.out.println("Name = " + name1);
         System.out.println("Email = " + email1);
         System.out.println("Authority = " + authority1);
         System.out.println("CUF = " + cuf1);
         System.out.println("ReturnUrl = " + returnUrl1);
         System.out.println("FileName = " + filename1);
         System.out.println("FileContent = " + fileContent1);
         System.out.println("Error = " + error1);
         System.out.println("");
      }
   }
}
