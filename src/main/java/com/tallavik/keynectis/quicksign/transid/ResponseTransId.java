package com.tallavik.keynectis.quicksign.transid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class allows to generate and interpret the transaction identifier (transId) returned in the response.
 */
public class ResponseTransId extends TransId {
	/**
	 * Record type tags. Each record in the plain blob is one tag byte, a 4-byte big-endian length,
	 * then that many value bytes.
	 */
	protected final byte BLOB_DATA_TYPE_TRANSNUM		=	1;
	protected final byte BLOB_DATA_TYPE_FILE		=	2;
	protected final byte BLOB_DATA_TYPE_FILENAME	=	3;
	protected final byte BLOB_DATA_TYPE_STATUS		=	61;
	protected final byte BLOB_DATA_TYPE_DELIVERYREPORT	=	62;
	
	/**
	 * 0 means "not set": makeBlob and extractData both reject a status of 0, so 0 can never be
	 * carried in a blob.
	 */
	private int status = 0;
	protected String deliveryReportFilePath = null;
	protected InputStream deliveryReportInputStream = null;
	protected OutputStream deliveryReportOutputStream = null;
	
	/**
	 * Empty constructor.
	 */
	public ResponseTransId(){
		super();
	}
	
	/**
	 * Constructor
	 * @param propertiesFilePath path of the file that contains configuration
	 * @throws FileNotFoundException exception occured when configuration file is not found
	 * @throws IOException exception occured during file reading
	 */
	public ResponseTransId(String propertiesFilePath) throws FileNotFoundException, IOException {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(propertiesFilePath)) {
			prop.load(in);
		}
		
		this.signCertFilePath = prop.getProperty("SignCertFilePath");
		this.signPassword = prop.getProperty("SignCertPwd");
		this.cipherCertFilePath = prop.getProperty("CipherCertFilePath");
		this.cipherPassword = prop.getProperty("CipherCertPwd");
		this.extractDir = prop.getProperty("ExtractDir");
	}

	/**
	 * Method that allows to set status code
	 * @param status status code
	 */
	public void setStatus(int status){
		this.status = status;
		// Clearing isBlobSet makes getBlob rebuild the blob instead of returning one ciphered
		// before this change.
		this.isBlobSet = false;
		this.areDataSet = true;
	}

	/**
	 * Method that allows to produce transId from status code and file name (files are contained in a directory)
	 * @param deliveryReportFilePath full file name 
	 */
	public void setDeliveryReportFilePath(String deliveryReportFilePath){
		this.deliveryReportFilePath = deliveryReportFilePath;
		this.isBlobSet = false;
		this.areDataSet = true;
	}

	/**
	 * Method that allows to produce transId from status code and inputStream (files are not contained in a directory)
	 * @param is the input stream
	 */
	public void setDeliveryReportInputStream(InputStream is){
		this.deliveryReportInputStream = is;
		this.areDataSet = true;
		this.isBlobSet = false;
	}
	
	/**
	 * Method that allows to set an outputStream where the deliveryReport is written
	 * @param os the output stream receiving the deliveryReport
	 */
	public void setDeliveryReportOutputStream(OutputStream os){
		// Sets no flags; only extractData reads this stream, so it must be set before the first
		// getter decodes a blob.
		this.deliveryReportOutputStream = os;
	}
	
	/**
	 * Method that allows to obtain status contained in transId in int format
	 * @return status present in the transId (int format)
	 * @throws DataNotSetException exception occured because data are missing
	 * @throws ParseBlobException exception occured while blob decoding (bad blob)
	 * @throws SignBlobException bad blob signature
	 * @throws CipherBlobException exception occured while blob decipher (bad credential or blob)
	 */
	public int getStatus() throws DataNotSetException, ParseBlobException, SignBlobException, CipherBlobException{
		// Locally set data wins over a blob. The blob path unciphers, checks the signature, then
		// extracts, so no field is read before verification.
		if (this.areDataSet) {
			return this.status;
		} else {
			if (this.isBlobSet) {
				// extractData sets areDataSet, so each later getter returns the cached field
				// without decoding or writing files again.
				this.uncipherBlob();
				this.verifyBlobSign();
				this.extractData();
				return this.status;
			} else throw new DataNotSetException("Blob not found");
		}
	}

	/**
	 * Method that allows to obtain the path of the deliveryReport file
	 * @return path of the deliveryReport file (null when the deliveryReport was written to an output stream)
	 * @throws DataNotSetException exception occured because data are missing
	 * @throws ParseBlobException exception occured while blob decoding (bad blob)
	 * @throws SignBlobException bad blob signature
	 * @throws CipherBlobException exception occured while blob decipher (bad credential or blob)
	 */
	public String getDeliveryReportFilePath() throws DataNotSetException, ParseBlobException, SignBlobException, CipherBlobException{
		if (this.areDataSet) {
			return this.deliveryReportFilePath;
		} else {
			if (this.isBlobSet) {
				this.uncipherBlob();
				this.verifyBlobSign();
				this.extractData();
				return this.deliveryReportFilePath;
			} else throw new DataNotSetException("Blob not found");
		}
	}	

	// methods marked "protected" are intended to be used inside class tree 
	
	// @see com.tallavik.keynectis.quicksign.transid.TransId#makeBlob()
	protected void makeBlob() throws DataNotSetException{
		// Records are written as transNum, status, delivery report, then file name and file
		// content when present.
		if (null == this.transNum) throw new DataNotSetException("TransNum not found");
		if (0 == this.status) throw new DataNotSetException("Status not found");
		if (null == this.deliveryReportFilePath && null == this.deliveryReportInputStream) throw new DataNotSetException("DeliveryReportFilepath, DeliveryReportFilename or DeliveryReportInputStream not found");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int lg = -1;

		// write transNum
		baos.write(BLOB_DATA_TYPE_TRANSNUM);
		
		byte [] bTransNum = this.transNum.getBytes();
		lg = bTransNum.length;
		// Big-endian length, e.g. a 10-byte transNum gives 00 00 00 0A.
		baos.write((lg & 0xff000000) >> 24);
    	baos.write((lg & 0x00ff0000) >> 16);
    	baos.write((lg & 0x0000ff00) >> 8);
    	baos.write((lg & 0x000000ff) >> 0);
    	
		baos.write(bTransNum,0,lg);

		// write status
		baos.write(BLOB_DATA_TYPE_STATUS);
		
		// Status is always a 4-byte value, e.g. 100 gives 00 00 00 64.
		lg=4;
		baos.write((lg & 0xff000000) >> 24);
		baos.write((lg & 0x00ff0000) >> 16);
		baos.write((lg & 0x0000ff00) >> 8);
		baos.write((lg & 0x000000ff) >> 0);
		
		baos.write((this.status  & 0xff000000) >> 24);
		baos.write((this.status  & 0x00ff0000) >> 16);
		baos.write((this.status  & 0x0000ff00) >> 8);
		baos.write((this.status  & 0x000000ff) >> 0);
		
		// write deliveryReport
		baos.write(BLOB_DATA_TYPE_DELIVERYREPORT);
		
		byte [] b = null;
		
		// take AR from a file
		if (null == this.deliveryReportInputStream) {
			try (InputStream is = new FileInputStream(deliveryReportFilePath)) {
				lg = is.available();
				b = new byte[lg];
				is.read(b,0,lg);

				lg = b.length;
				baos.write((lg & 0xff000000) >> 24);
		    	baos.write((lg & 0x00ff0000) >> 16);
		    	baos.write((lg & 0x0000ff00) >> 8);
		    	baos.write((lg & 0x000000ff) >> 0);
		    	
				baos.write(b,0,lg);
			}catch(Exception e){
				throw new DataNotSetException("Error DeliveryReportFilePath", e);
			}
		}
		// take AR from an inputStream
		else{
			try{
				b = deliveryReportInputStream.readAllBytes();

				lg = b.length;
				baos.write((lg & 0xff000000) >> 24);
		    	baos.write((lg & 0x00ff0000) >> 16);
		    	baos.write((lg & 0x0000ff00) >> 8);
		    	baos.write((lg & 0x000000ff) >> 0);
				
				baos.write(b,0,lg);
			}catch(Exception e){
				throw new DataNotSetException("Error DeliveryReportInputStream", e);
			}
		}
		
		// write file name and content
		if (null != this.filePath) { // the filename is extract from the filepath
			
			String fileName;
			// Either separator is accepted, e.g. "a/b\\c.pdf" gives "c.pdf"; with no separator the
			// index is -1 and the whole path is kept.
			int iFileNameIdx = Math.max(filePath.lastIndexOf('/'),filePath.lastIndexOf('\\'));
			fileName	= filePath.substring(iFileNameIdx+1);
			
			// write filename
			baos.write(BLOB_DATA_TYPE_FILENAME);
			
			byte [] bFileName = fileName.getBytes();
			lg = bFileName.length;
			baos.write((lg & 0xff000000) >> 24);
	    	baos.write((lg & 0x00ff0000) >> 16);
	    	baos.write((lg & 0x0000ff00) >> 8);
	    	baos.write((lg & 0x000000ff) >> 0);
	    	
			baos.write(bFileName,0,lg);

			// write file
			try (InputStream is = new FileInputStream(filePath)) {
				baos.write(BLOB_DATA_TYPE_FILE);
				
				lg = is.available();
				b = new byte[lg];
				is.read(b,0,lg);
				
				lg = b.length;
				baos.write((lg & 0xff000000) >> 24);
		    	baos.write((lg & 0x00ff0000) >> 16);
		    	baos.write((lg & 0x0000ff00) >> 8);
		    	baos.write((lg & 0x000000ff) >> 0);
		    	
				baos.write(b,0,lg);
			}catch(IOException ioe){ // the filepath must be valid
				throw new DataNotSetException("Error FilePath", ioe);
			}
		}
		else if (null != this.fileName && null != this.inputStream) { // the filename must be provided
		
			// write filename
			baos.write(BLOB_DATA_TYPE_FILENAME);
			
			byte [] bFileName = this.fileName.getBytes();
			lg = bFileName.length;
			baos.write((lg & 0xff000000) >> 24);
	    	baos.write((lg & 0x00ff0000) >> 16);
	    	baos.write((lg & 0x0000ff00) >> 8);
	    	baos.write((lg & 0x000000ff) >> 0);
	    	
			baos.write(bFileName,0,lg);

			// write file
			try{
				baos.write(BLOB_DATA_TYPE_FILE);
				
				b = this.inputStream.readAllBytes();
				
				lg = b.length;
				baos.write((lg & 0xff000000) >> 24);
		    	baos.write((lg & 0x00ff0000) >> 16);
		    	baos.write((lg & 0x0000ff00) >> 8);
		    	baos.write((lg & 0x000000ff) >> 0);
		    	
				baos.write(b,0,lg);
			}catch(IOException ioe){ // the input stream must be readable
				throw new DataNotSetException("Error FilePath", ioe);
			}
		}
		
		// This is the unsigned, unciphered blob; signBlob and cipherBlob in getBlob work from it.
		this.plainBlob = baos.toByteArray();
	}

	// @see com.tallavik.keynectis.quicksign.transid.TransId#extractData()
	protected void extractData() throws ParseBlobException{
		if (this.plainBlob == null) throw new ParseBlobException("PlainBlob not found");
		
		ByteArrayInputStream bais = new ByteArrayInputStream(plainBlob);

		int iType;
		int iLg;
		byte [] pjBuffer = null;
		byte [] arBuffer = null;
		
		// Records are read until the blob is consumed; an unknown tag is skipped by its length, so
		// extra record types do not stop parsing.
		while(bais.available()>0) {
			// read type
			iType = bais.read();
			if (-1 == iType) throw new ParseBlobException("Unpredictable end of blob while reading type");
			
			// read length
			byte [] tLg = new byte[4];
			try{
				bais.read(tLg);	
			}catch(IOException ioe){
				throw new ParseBlobException("Unpredictable end of blob while reading length", ioe);
			}
			// Adding 256 turns signed Java bytes into 0..255, e.g. 00 00 01 2C gives 300.
			iLg = tLg[0]+(tLg[0]<0?256:0);iLg<<=8;
			iLg+= tLg[1]+(tLg[1]<0?256:0);iLg<<=8;
			iLg+= tLg[2]+(tLg[2]<0?256:0);iLg<<=8;
			iLg+= tLg[3]+(tLg[3]<0?256:0);
			
			// read value
			byte [] bValue = new byte[iLg];
			try{
				bais.read(bValue);	
			}catch(IOException ioe){
				throw new ParseBlobException("Unpredictable end of blob while reading value", ioe);
			}
			
			switch(iType) {
				case BLOB_DATA_TYPE_TRANSNUM				: 
					this.transNum 	= new String(bValue);
					break;
				case BLOB_DATA_TYPE_FILENAME				: 
					this.fileName 	= new String(bValue);
					break;
				case BLOB_DATA_TYPE_FILE					: 
					pjBuffer 		= bValue.clone();
					break;
				case BLOB_DATA_TYPE_DELIVERYREPORT			: 
					arBuffer 		= bValue.clone();
					break;
				case BLOB_DATA_TYPE_STATUS					:
					// Folds the value bytes big-endian, each mapped to 0..255 as for the length,
					// e.g. 00 00 00 C8 gives 200. It expects at least one value byte.
					this.status  = 0;
					for (int i=0;i<(iLg-1);i++) {
						this.status  = this.status+bValue[i]+(bValue[i]<0?256:0);
						this.status  = this.status<<8;
					}
					this.status  = this.status+bValue[iLg-1]+(bValue[iLg-1]<0?256:0);
					break;
				default:
					break;
			}
		}
		
		// A decoded status of 0 is reported as missing, the same as an absent status record.
		if (null == this.transNum) throw new ParseBlobException("TransNum not found");
		if (0 == this.status) throw new ParseBlobException("Status not found");
		if (null == arBuffer) throw new ParseBlobException("DeliveryReport not found");
		
		// the file name and its content are present in the blob
		if (null != this.fileName && null != arBuffer) {
			try{
				// outputStream takes precedence over extractDir; filePath is nulled so the getter
				// shows that the file went to the stream.
				if (null != this.outputStream) {
					// write file to the output stream
					this.filePath = null;	
					this.outputStream.write(pjBuffer);
				}else{
					// write file to the extract dir or the temp dir
					String outFileName = baseName(this.fileName);
					if (null != this.extractDir) {
						this.filePath = this.extractDir+System.getProperty("file.separator")+outFileName;
					}else{
						// Avoids a doubled separator when java.io.tmpdir already ends with one.
						if (System.getProperty("java.io.tmpdir").endsWith(System.getProperty("file.separator"))) 
							this.filePath = System.getProperty("java.io.tmpdir")+outFileName;
						else this.filePath = System.getProperty("java.io.tmpdir")+System.getProperty("file.separator")+outFileName;
					}
					try (FileOutputStream fos = new FileOutputStream(this.filePath)) {
						fos.write(pjBuffer);
					}
				}
			}catch(IOException ioe){
				throw new ParseBlobException("I/O error", ioe);
			}
		}
		// write deliveryReport
		try{
			if (null != this.deliveryReportOutputStream) {
				// write deliveryReport to the output stream
				this.deliveryReportFilePath = null;	
				this.deliveryReportOutputStream.write(arBuffer);
			}else{
				// write deliveryReport to the extract dir or the temp dir
				String reportName = baseName(this.transNum);
				if (null != this.extractDir) {
					this.deliveryReportFilePath = this.extractDir+System.getProperty("file.separator")+reportName+".xml";
				}else{
					if (System.getProperty("java.io.tmpdir").endsWith(System.getProperty("file.separator"))) 
						this.deliveryReportFilePath = System.getProperty("java.io.tmpdir")+reportName+".xml";
					else this.deliveryReportFilePath = System.getProperty("java.io.tmpdir")+System.getProperty("file.separator")+reportName+".xml";
				}
				try (FileOutputStream fos = new FileOutputStream(this.deliveryReportFilePath)) {
					fos.write(arBuffer);
				}
			}
		}catch(IOException ioe){
			throw new ParseBlobException("I/O error", ioe);
		}
		
		// Set only after both writes succeed; on an I/O error the flag stays false, and the next
		// getter decodes again.
		this.areDataSet = true;
	}

	// keeps only the last path element of a name
	private static String baseName(String name) {
		// lastIndexOf gives -1 when there is no separator, so substring(0) returns the whole name,
		// e.g. "x.pdf" stays "x.pdf".
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx+1);
	}

	/**
	 * Method that allows to produce the blob (produce the blob that will be used by other methods)
	 * @return produced ciphered blob under byte array
	 * @throws DataNotSetException exception occured because data are missing
	 * @throws SignBlobException exception occured during blob signature
	 * @throws CipherBlobException exception occured during blob ciphering
	 */
	public byte[] getBlob() throws DataNotSetException, SignBlobException, CipherBlobException{
		// The ciphered blob is reused until a setter clears isBlobSet. Building runs make, sign,
		// cipher, the reverse of the uncipher, verify, extract order in getStatus.
		if (this.isBlobSet) return this.cipheredBlob;
		else{
			if (this.areDataSet) {
				this.makeBlob();
				this.signBlob();
				this.cipherBlob();
				
				return this.cipheredBlob;
			} else throw new DataNotSetException("Blob not found");
		}
	}

}
