/*
 * Runs a request and response round trip with the transId classes for each keystore type. requete
 * builds a RequestTransId from sender fields, a tag file and a signed XML document, then reads the
 * fields back from a fresh instance given only the Base64 blob and the certificates. reponse reads
 * a Base64 response blob from a file and feeds it to a ResponseTransId, sending the attached file
 * to a stream and the delivery report to the extract directory. main calls the two in that order
 * for p12 and then jks.
 */
package com.tallavik.keynectis.quicksign.transid;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * This test demonstrate the operation of the classes RequestTransId and ResponseTransId
 * 
 *
 */
public class Test {

	/**
	 * Reads the whole file into one array, rejecting files over Integer.MAX_VALUE bytes because
	 * array lengths are ints.
	 */
	private byte[] getBytesFromFile(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {

            // Get the size of the file
            long length = file.length();

            if (length > Integer.MAX_VALUE) {
                throw new IOException("File is too large to process");
            }

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int)length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so it loops; e.g. a 100-byte file read as 60
            // then 40 ends with offset 100, and a -1 from read stops the loop early.
            while (offset < bytes.length
                   && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "+file.getName());
            }

            // Return bytes; the input stream is closed on every path
            return bytes;
        }
    }
	 /**
	  * Failures are printed rather than thrown, so the caller carries on even if nothing was
	  * saved.
	  */
	 private void save(byte[] data, String filename)
	 {
		 try (FileOutputStream fos = new FileOutputStream(filename)) {
			 fos.write(data);
		 } 
		 catch (FileNotFoundException e) { e.printStackTrace();	 }
		 catch (IOException e) { e.printStackTrace();			 }		 
	 }	
    public String requete(String extension) throws Exception {
    	System.out.println("\n**"+extension+"**");
    	System.out.println("\n----------------fabrication blob de requete");
    	String doc2signPath= "demoqs/xml_sample_data.xml";
    	String cert_s_path= "demoqs/"+extension+"/demoqs_s."+extension;
    	String propertiesFilePath="demoqs/demoqs."+extension+".properties";
    	String fileTag = "demoqs/tag01.demoqs.txt";
    	String cert_s_password="<keystore-password>";
    	String authority="AC1";
    	String name="test transid";
    	String email="demo.user@mail.example";
    	String returnUrl="not used";
    	String ligne="";
    	String tag="";
    	// Each line is re-joined with a newline, so the tag always ends with one even if the file
    	// does not.
    	BufferedReader bufferedReader = new BufferedReader(new FileReader(fileTag));
    	// lecture du tag
    	while ((ligne = bufferedReader.readLine()) != null)	tag+=ligne+ "\n" ;
    	bufferedReader.close();
    	//signature du document métier
    	String origMetierSign=Util.signXmlFileDsig(doc2signPath,cert_s_path,cert_s_password);
    	//creation du transid de requete
    	RequestTransId rti=new RequestTransId(propertiesFilePath);
    	rti.setName(name);
    	rti.setEmail(email);
    	rti.setAuthority(authority);
    	rti.setReturnUrl(returnUrl);
    	// The string returned by signXmlFileDsig is what the request uses as the path of its
    	// attached file.
    	rti.setFilePath(origMetierSign);
    	rti.setTag(tag);
    	rti.setCuf("1234");
    	//recuperation de l'identifiant de transaction et du blob
    	String transnum=rti.getTransNum();
    	String blob=rti.getB64Blob();
    	System.out.println("transnum: "+transnum);
    	// substring(0, 64) throws if the Base64 blob is shorter than 64 characters.
    	System.out.println("blob: "+blob.substring(0, 64)+"...");
    	System.out.println("\n---------------------dechiffrement et lecture du blob produit "+blob.length());
    	// creation d'un transId à partir du blob
    	rti = new  RequestTransId();  	
    	rti.setB64Blob(blob);
    	rti.setCipherCertFilePath("demoqs/certQSkeyncryp.pfx", "<keystore-password>");
    	rti.setSignCertFilePath("demoqs/demoqs_i.cer");
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	rti.setOutputStream(baos);
    	System.out.println("transnum: "+rti.getTransNum());
    	System.out.println("ac: "+rti.getAuthority());
    	System.out.println("tag: "+rti.getTag());
    	System.out.println("cuf: "+rti.getCuf());
    	System.out.println("returnurl: "+rti.getReturnUrl());
    	System.out.println("filename: "+rti.getFileName());
    	System.out.println("name: "+rti.getName());
    	System.out.println("email: "+rti.getEmail());
    	byte[] pj=baos.toByteArray();
    	save(pj, "demoqs/out/"+transnum+".OM.txt");
    	baos.close();
    	return blob;
    }
    
    public void reponse(String extension) throws Exception {
    	
    	System.out.println("\n**"+extension+"**");
    	System.out.println("\n----------------dechiffrement et lecture d'un blob de retour");
    	
    	String extractDir= "demoqs/out/";
    	String cert_c_path= "demoqs/"+extension+"/demoqs_c."+extension;
    	String cert_c_password="<keystore-password>";
    	
    	String blob=new String(getBytesFromFile(new File("demoqs/zzen1-DEMO-CARTES-2010.5.25_16.15.18-1.txt")));
    	try (FileOutputStream fos = new FileOutputStream("demoqs/out/zzen1-DEMO-CARTES-2010.5.25_16.15.18-1.pdf")) {
    		ResponseTransId rti= new ResponseTransId();
    	
    		rti.setB64Blob(blob);
    		rti.setCipherCertFilePath(cert_c_path,cert_c_password);
			rti.setSignCertFilePath("demoqs/certQSkeyninteg.cer");
				
			// extractData writes the attached file to this stream when one is set, and then leaves
			// filePath null. No delivery report stream is set, so the report is written under
			// extractDir and named after the transNum with an .xml suffix.
			rti.setOutputStream(fos);
			rti.setExtractDir(extractDir); 
		
			String transNum = rti.getTransNum();
			// getStatus deciphers, verifies and extracts only when data are not already set; a
			// status of zero makes extraction throw ParseBlobException.
			int status = rti.getStatus();
			System.out.println("ResponseTransId transnum: " + transNum);
			System.out.println("ResponseTransId status: " + status);
    	}
    }

    public static void main( String[] args ) throws Exception {

    	Test test=new Test();
    	String extension ="p12";

    	test.requete(extension);
    	// reponse reads a fixed blob file and does not use the blob that requete returns.
    	test.reponse(extension);
    	
    	extension ="jks";
    	
    	test.requete(extension);
    	test.reponse(extension);
    }

}
