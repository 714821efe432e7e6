/*
 * Signs XML as an enveloped XML-DSig document, and builds and splits dash-separated transaction
 * numbers; it also hashes files and loads keystores. Both signing paths call loadKeystore, take
 * the first alias that holds a key, and deep-copy the parsed input's root into a new Envelope/Data
 * tree. They then append an RSA-SHA256 signature over the whole document and write the canonical
 * form to a file or return it as a string. The static block registers BouncyCastle, which the "BC"
 * lookup in loadKeystore depends on. The synchronized transNumToString owns the shared
 * transNumCalls counter, and transNumSplit takes apart the format it produces.
 */
package com.tallavik.keynectis.quicksign.transid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import org.apache.xml.security.utils.resolver.implementations.ResolverXPointer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static members, so every caller shares the provider registration and the transaction
 * counter.
 */
public class Util {
	static {
		// Runs once at class load, before any method can call loadKeystore, whose
		// KeyStore.getInstance("PKCS12", "BC") needs this provider to be registered.
		Security.addProvider(new BouncyCastleProvider());
		// The field is declared further down, which is legal for a plain assignment; the counter
		// restarts at zero each time the class is loaded.
		transNumCalls = 0;
	}

    
     
     /**
      * Writes the signed envelope next to the input as filePath + ".dsig", replacing any existing
      * file, and returns that path; for example "order.xml" gives "order.xml.dsig". Null or empty
      * arguments are rejected up front, and every checked failure below is rethrown as a
      * QuickSignException with the cause kept.
      */
     public static String signXmlFileDsig(String filePath, String signingCertFilePath, String password) throws QuickSignException {
     	if (null == filePath || 0 == filePath.length()) {throw new QuickSignException("No XML filepath defined");}
     	if (null == signingCertFilePath || 0 == signingCertFilePath.length()) {throw new QuickSignException("No signing certificate filepath defined");}
     	if (null == password || 0 == password.length()) {throw new QuickSignException("No password defined");}
     	
     	// Santuario must be initialised before XMLSignature and Transforms are built, because they
     	// look up algorithms and transforms in its registries.
     	Init.init();
     	String dsigFilePath = filePath + ".dsig";
     	X509Certificate cert = null;
     	PrivateKey privatekey = null;
     	try {
     	File signatureFile = new File(dsigFilePath);

     	KeyStore ks = null;
     	try {
     		ks = loadKeystore(signingCertFilePath, password);
     	}
     	catch (Exception e) {
     		// A missing file, a wrong password and an unreadable format all end up here as one
     		// message; only the cause tells them apart.
     		throw new QuickSignException("unable to load keystore " + signingCertFilePath, e);
     	}
    	Enumeration en = ks.aliases();
        String alias = "";
        Vector vectaliases = new Vector();
        while (en.hasMoreElements()){
               vectaliases.add(en.nextElement());       
        }       
        String aliases[] = (String[])vectaliases.toArray(new String[]{});
        
        // Takes the first alias that holds a key, in the keystore's enumeration order; if no entry
        // is a key entry, alias stays the empty string.
        for (int i = 0; i < aliases.length; i++) {
            if (ks.isKeyEntry(aliases[i])) {
            	alias = aliases[i];
                break;
            }
        }

        // The keystore password is reused as the key password, so a key protected by a different
        // password fails with UnrecoverableKeyException.
        privatekey = (PrivateKey) ks.getKey(alias, password.toCharArray());

        // The certificate of the same alias goes into KeyInfo so that a verifier can take the
        // public key from the signature itself.
        cert = (X509Certificate) ks.getCertificate(alias);


        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because the signature elements are created in the XML-DSig
        // namespace and canonicalisation works on namespace information.
        dbf.setNamespaceAware(true);

        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();
        Element root = doc.createElement("Envelope");
        String id = "theEnvelope";
        // The signature reference below uses the URI "", which covers the whole document rather
        // than this Id.
        root.setAttribute("Id", id);
        doc.appendChild(root);

        DOMParser parser = new DOMParser();
        // external entities are not resolved
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The path is passed to the parser as a system identifier.
        parser.parse(filePath);
        Document docData = parser.getDocument();
             

        Element rootNodeData = docData.getDocumentElement();

        // A deep import is required because a node owned by docData cannot be appended into doc
        // directly.
        Node nodeToAdd = doc.importNode(rootNodeData, true);

       Element elem = doc.createElement("Data");
       elem.appendChild(nodeToAdd);
       // The resulting tree is Envelope > Data > the original root element, with the signature
       // added later as Envelope's last child.
       root.appendChild(elem);


        // This prefix is a library-wide static setting, so it applies to every signature created
        // afterwards in the same JVM.
        Constants.setSignatureSpecNSprefix("ds");

        // SignedInfo is signed with RSA-SHA256 and canonicalised with exclusive C14N without
        // comments; the empty base URI matches the "" reference.
        XMLSignature sig = new XMLSignature(doc, "",
                                                                                        XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS
        );


        Transforms transforms = new Transforms(doc);

        // Order matters: the enveloped transform first drops the Signature element from the digest
        // input, which is required because the signature sits inside the signed document;
        // exclusive C14N then serialises what remains.
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);

        sig.addDocument("",transforms,MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);

        sig.addKeyInfo(cert);

        // The signature element must be in the tree before sign(), so the digest is computed over
        // the final document with only the signature removed.
        root.appendChild(sig.getElement());

        // These resolvers let the SignedInfo dereference "#xpointer(...)" and "#id" references
        // when sign() computes digests.
        sig.getSignedInfo().addResourceResolver(new ResolverXPointer());
        sig.getSignedInfo().addResourceResolver(new ResolverFragment());

        sig.sign(privatekey);


        // try-with-resources closes the file even if serialisation throws; the output is canonical
        // XML with comments, so it carries no XML declaration.
        try (FileOutputStream f = new FileOutputStream(signatureFile)) {
            XMLUtils.outputDOMc14nWithComments(doc,f);
        }
        return dsigFilePath;
     	}
     	catch (XMLSecurityException se) {
     		throw new QuickSignException("Error XML signature", se);
     	}
     	catch (UnrecoverableKeyException uke) {
     		throw new QuickSignException("the key cannot be recovered", uke);
     	}
     	catch (FileNotFoundException fnfe) {
     		throw new QuickSignException("file not found", fnfe);
     	}
     	catch (KeyStoreException kse) {
     		throw new QuickSignException("file type error", kse);
     	}
     	catch (IOException ioe) {
     		throw new QuickSignException("io error", ioe);
     	}
     	catch (NoSuchAlgorithmException nsae) {
     		throw new QuickSignException("algorithm used to check the integrity of the keystore cannot be found ", nsae);
     	}
     	catch (ParserConfigurationException pce) {
     		throw new QuickSignException("Document XML cannot be create", pce);
     	}
     	catch (SAXException se) {
     		throw new QuickSignException("error parsing", se);
     	}
     }

    /**
     * Follows the same steps as signXmlFileDsig, but parses the XML from a string and returns the
     * signed envelope as a string without writing any file.
     */
    public static String signXmlBufferDsig(String plainXml, String signingCertFilePath, String password) throws QuickSignException {
    	if (null == plainXml || 0 == plainXml.length()) {throw new QuickSignException("No XML data defined");}
    	if (null == signingCertFilePath || 0 == signingCertFilePath.length()) {throw new QuickSignException("No signing certificate filepath defined");}
    	if (null == password || 0 == password.length()) {throw new QuickSignException("No password defined");}
     	
     	Init.init();
     	X509Certificate cert = null;
     	PrivateKey privatekey = null;
     	try {
    	     	KeyStore ks = null;
    	     	try {
    	     		ks = loadKeystore(signingCertFilePath, password);
    	     	}
    	     	catch (Exception e) {
    	     		throw new QuickSignException("unable to load keystore " + signingCertFilePath, e);
    	     	}
    	    	Enumeration en = ks.aliases();
    	        String alias = "";
    	        Vector vectaliases = new Vector();
    	        while (en.hasMoreElements()){
    	               vectaliases.add(en.nextElement());       
    	        }       
    	        String aliases[] = (String[])vectaliases.toArray(new String[]{});
    	        
    	        for (int i = 0; i < aliases.length; i++) {
    	            if (ks.isKeyEntry(aliases[i])) {
    	            	alias = aliases[i];
    	                break;
    	            }
    	        }
     	
	        privatekey = (PrivateKey) ks.getKey(alias, password.toCharArray());
	
	        cert = (X509Certificate) ks.getCertificate(alias);
	
	
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setNamespaceAware(true);
	
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.newDocument();
	        Element root = doc.createElement("Envelope");
	        String id = "theEnvelope";
	        root.setAttribute("Id", id);
	        doc.appendChild(root);
	
	        DOMParser parser = new DOMParser();
	        // external entities are not resolved
	        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        
	        // the XML is read as characters, whatever the default charset
	        parser.parse(new InputSource(new StringReader(plainXml)));
	        Document docData = parser.getDocument();
	             
	
	        Element rootNodeData = docData.getDocumentElement();
	
	        Node nodeToAdd = doc.importNode(rootNodeData, true);
	
	       Element elem = doc.createElement("Data");
	       elem.appendChild(nodeToAdd);
	       root.appendChild(elem);
	
	
	
	        Constants.setSignatureSpecNSprefix("ds");
	
	        XMLSignature sig = new XMLSignature(doc, "",
	                                                                                        XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS
	        );
	
	
	        Transforms transforms = new Transforms(doc);
	
	        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
	        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
	
	        sig.addDocument("",transforms,MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
	
	        sig.addKeyInfo(cert);
	
	        root.appendChild(sig.getElement());
	
	        sig.getSignedInfo().addResourceResolver(new ResolverXPointer());
	        sig.getSignedInfo().addResourceResolver(new ResolverFragment());
	
	        sig.sign(privatekey);

	
	        // Serialises into memory; the bytes are decoded back as UTF-8 for the returned string.
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        XMLUtils.outputDOMc14nWithComments(doc, baos);
	        
	        // the canonical form is written in UTF-8
	        return baos.toString("UTF-8");
     	}
     	catch (XMLSecurityException se) {
     		throw new QuickSignException("Error XML signature", se);
     	}
     	catch (UnrecoverableKeyException uke) {
     		throw new QuickSignException("the key cannot be recovered", uke);
     	}
     	catch (FileNotFoundException fnfe) {
     		throw new QuickSignException("file not found", fnfe);
     	}
     	catch (KeyStoreException kse) {
     		throw new QuickSignException("file type error", kse);
     	}
     	catch (IOException ioe) {
     		throw new QuickSignException("io error", ioe);
     	}
     	catch (NoSuchAlgorithmException nsae) {
     		throw new QuickSignException("algorithm used to check the integrity of the keystore cannot be found ", nsae);
     	}
     	catch (ParserConfigurationException pce) {
     		throw new QuickSignException("Document XML cannot be create", pce);
     	}
     	catch (SAXException se) {
     		throw new QuickSignException("error parsing", se);
     	}
     }


     /**
      * Delegates to the file-based variant and returns its ".dsig" path.
      */
     public static String signXmlDsig(String filePath, String signingCertFilePath, String password) throws QuickSignException {
    	 return signXmlFileDsig(filePath, signingCertFilePath, password);
     }


	/**
	 * Builds appId-serverId-spareId-date-counter, for example "APP_1-SRV-X-<date>-7" for the
	 * seventh call since class load. synchronized makes the increment and the read of
	 * transNumCalls atomic between callers, so two calls in the same second still get different
	 * counters.
	 */
	public static synchronized String transNumToString
	                              (String appId, String serverId, String spareId) throws QuickSignException {
	    // Each id must be present and within its bound: 1 to 8 characters for appId and serverId,
	    // 1 to 14 for spareId.
	    if (null == appId || 0 == appId.length() || appId.length() > 8)
	    	throw new QuickSignException("Verifier la presence de l'AppId, Il ne doit pas faire plus de 8 caracteres");
	    if (null == serverId || 0 == serverId.length() || serverId.length() > 8)
	    	throw new QuickSignException("Verifier la presence du SvrId, Il ne doit pas faire plus de 8 caracteres");
	    if (null == spareId || 0 == spareId.length() || spareId.length() > 14)
	    	throw new QuickSignException("Verifier la presence du SprId, Il ne doit pas faire plus de 14 caracteres");
		// The increment happens before the value is used, so the first number handed out is 1.
		transNumCalls ++;
		
		// Reads the current time in the default time zone.
		Calendar cal = new GregorianCalendar();
		// Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so hour 9
		// appears as "9".
		String date = cal.get(Calendar.YEAR) + "."
			+ (1+cal.get(Calendar.MONTH)) + "."
			+ cal.get(Calendar.DAY_OF_MONTH);
		date = date + "_"
			+cal.get(Calendar.HOUR_OF_DAY) + "."
			+cal.get(Calendar.MINUTE) + "."
			+cal.get(Calendar.SECOND);
			
		
		// Dashes inside the ids become underscores, so the four '-' separators are the only dashes
		// that transNumSplit sees; the date uses only '.' and '_'.
		String transNum 
			= appId.replace('-','_') + "-"
			+ serverId.replace('-','_') + "-"
			+ spareId.replace('-','_') + "-"
			+ date + "-"
			+ (transNumCalls);				
		return transNum;
	}
	
	/**
	 * Uses the caller's date and number instead of the clock and the counter; it touches no shared
	 * state, so it needs no synchronization.
	 */
	public static String transNumToString
		(String appId, String serverId, String spareId, long date, long num) throws QuickSignException {
	    if (null == appId || 0 == appId.length() || appId.length() > 8)
	    	throw new QuickSignException("Verifier la presence de l'AppId, Il ne doit pas faire plus de 8 caracteres");
	    if (null == serverId || 0 == serverId.length() || serverId.length() > 8)
	    	throw new QuickSignException("Verifier la presence du SvrId, Il ne doit pas faire plus de 8 caracteres");
	    if (null == spareId || 0 == spareId.length() || spareId.length() > 14)
	    	throw new QuickSignException("Verifier la presence du SprId, Il ne doit pas faire plus de 14 caracteres");	 
		String transNum
			= appId.replace('-','_') + "-"
			+ serverId.replace('-','_') + "-"
			+ spareId.replace('-','_') + "-"
			+ date + "-"
			+ num;				
		return transNum;
	}
	
	/**
	 * Returns five fields cut at the first four dashes; the last field keeps any further dashes,
	 * so "A-B-C-D-E-F" gives "E-F" as its fifth element.
	 */
	public static String[] transNumSplit(String transNum) {
		String[] split = new String[5];
		int index1 = transNum.indexOf('-',0);
		int index2 = transNum.indexOf('-',index1+1);
		int index3 = transNum.indexOf('-',index2+1);
		int index4 = transNum.indexOf('-',index3+1);
		
		// An indexOf result of -1 fails this test, and so does a dash at position 0 (an empty
		// first field); either way the array of five nulls is returned.
		boolean allFound
			=  0<index1 & 0<index2
			& 0<index3 & 0<index4;
			
		if (allFound) {
			split[0] = transNum.substring(0,index1);
			split[1] = transNum.substring(index1 + 1, index2);
			split[2] = transNum.substring(index2+1, index3);
			split[3] = transNum.substring(index3+1, index4);
			split[4] = transNum.substring(index4+1, transNum.length());		
		}
		return split;			
	}	
	/**
	 * Shared by all callers; only the synchronized transNumToString reads or changes it.
	 */
	private static long transNumCalls;

 	/**
 	 * Returns the Base64 of the file's SHA-1 digest; the 20-byte digest always encodes to 28
 	 * characters, including one '=' pad.
 	 */
 	public static String getB64Hash(String filepath) throws QuickSignException {
 		String hashBase64="";

 		try {
 	     	byte[] b;
 	     	try (InputStream is = new FileInputStream(filepath)) {
 	     		// The buffer size comes from available(), and a single read fills it.
 	     		int lg = is.available();
 	     		b = new byte[lg];
 	     		is.read(b,0,lg);
 	     	}

     		MessageDigest msgDigest = MessageDigest.getInstance("SHA1");
     		msgDigest.update(b);

     		byte[] hash = msgDigest.digest();
     		hashBase64 = new String(Base64.encode(hash));
 		}
 		catch (IOException ioe) {
 			throw new QuickSignException("unable to read " + filepath, ioe);
 		}
 		catch (NoSuchAlgorithmException nsae) {
 			throw new QuickSignException("algorithm SHA1 cannot be found", nsae);
 		}
 		
     	return hashBase64;
 	}

 	/**
 	 * Tries PKCS12 through BouncyCastle first; any IOException from that load causes a retry as
 	 * JKS. A null password is rejected, and a missing file throws FileNotFoundException from the
 	 * first open, before either attempt.
 	 */
 	public static KeyStore loadKeystore(String keystoreFilePath, String password) throws Exception {
     	KeyStore ks = null;
         if (password == null) {
             throw new Exception("the keystore password must be non-null");
         }
         
         FileInputStream fisPKCS12 = new FileInputStream(keystoreFilePath);
         try {
	         ks = KeyStore.getInstance("PKCS12", "BC");
			 ks.load(fisPKCS12, password.toCharArray());
         }
         catch(IOException ioe) {
        	 // not a PKCS12 keystore, retry as JKS
        	 FileInputStream fisJKS = new FileInputStream(keystoreFilePath);
        	 try {
        		 ks = KeyStore.getInstance("JKS");
        		 ks.load(fisJKS, password.toCharArray());        		 
        	 }
        	 finally {
        		 fisJKS.close();
        	 }
        	 // This return runs after the inner finally has closed the JKS stream, and the outer
        	 // finally then closes the PKCS12 stream; an IOException from the JKS load propagates
        	 // to the caller.
        	 return ks;
         }
        finally {
        	 fisPKCS12.close();
         }
         
         return ks;
 	}

}
