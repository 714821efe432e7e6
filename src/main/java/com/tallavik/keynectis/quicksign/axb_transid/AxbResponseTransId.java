package com.tallavik.keynectis.quicksign.axb_transid;

import com.tallavik.keynectis.quicksign.transid.ResponseTransId;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * Bean wrapper around ResponseTransId. No method lets an exception escape: every Throwable is
 * printed to stderr, kept in error, and the getter returns null (or 0 for getStatus).
 */
public class AxbResponseTransId implements java.io.Serializable
{
	private static final long			serialVersionUID	= -1841436029071111650L;
	private PropertyChangeSupport		propertySupport;
	/**
	 * Created in the constructor and never reassigned, so every method can use rti without a null
	 * check.
	 */
	private ResponseTransId				rti							= null;
	private String						cipherCertFilepath			= null;
	private String						cipherPassword				= null;
	private String						signCertFilepath			= null;
	private String						signPassword				= null;
	/**
	 * Only failures assign this, and nothing clears it. One failed call leaves its message visible
	 * after later calls succeed, so fresh state needs a new instance.
	 */
	private String						error						= null;
	private ByteArrayInputStream		xmlSignedContentIS			= null;
	private ByteArrayOutputStream		xmlSignedContentOS			= null;
	private String						xmlSignedFilename			= null;
	private ByteArrayInputStream		xmlDeliveryReportIS			= null;
	private ByteArrayOutputStream		xmlDeliveryReportOS			= null;

	/**
	 * Constructor
	 */
	public AxbResponseTransId()
	{
		// Default mode is in-memory: both output buffers are handed to rti before any setter runs.
		// setExtractDir(String) is the only way to leave this mode.
		this.propertySupport = new PropertyChangeSupport(this);
		this.rti = new ResponseTransId();
		this.xmlSignedContentOS = new SerializableByteArrayOutputStream();
		this.rti.setOutputStream(this.xmlSignedContentOS);
		this.xmlDeliveryReportOS= new SerializableByteArrayOutputStream();
		this.rti.setDeliveryReportOutputStream(this.xmlDeliveryReportOS);
	}

	/**
	 *  Supports for all Property Change Listeners
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertySupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertySupport.removePropertyChangeListener(listener);
	}

	/**
	 * Last error caught by any method.
	 */
	public String getError()
	{
		return this.error;
	}

	/**
	 * Set the file path.
	 * 
	 * @param	filepath							String for filepath
	 */
	public void setFilepath(String filepath)
	{
		try
		{
			this.rti.setFilePath(filepath);
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Get the file path.
	 * 
	 * @return	      					String for filepath
	 */
	public String getFilepath()
	{
		try
		{
			// rti gets the cipher certificate and password only at read time.
			// setCipherCertFilepath and setCipherCertPassword must therefore be called before this
			// getter. Calling them afterwards has no effect on a value already read.
			this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
			this.rti.setSignCertFilePath(this.signCertFilepath);
			return this.rti.getFilePath();
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return null;
		}
	}
	
	/**
	 * Set the delivery report file path.
	 * 
	 * @param	filepath							String for filepath
	 */
	public void setDeliveryReportFilepath(String filepath)
	{
		try
		{
			this.rti.setDeliveryReportFilePath(filepath);
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Get the delivery report file path.
	 * 
	 * @return	      					String for filepath
	 */
	public String getDeliveryReportFilepath()
	{
		try
		{
			// Same ordering rule as getFilepath: cipher certificate setters come before this
			// getter.
			this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
			this.rti.setSignCertFilePath(this.signCertFilepath);
			return this.rti.getDeliveryReportFilePath();
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return null;
		}
	}
	
	/**
	 * Set the cipher certificate's file path.
	 * Warning: no control/indication on what you provide
	 *
	 * @param		cipherCertFilepath					String for cipher cert (P12 file)
	 */
	public void setCipherCertFilepath(String cipherCertFilepath)
	{
		try
		{
			// Only stores the value; rti receives it later, in every getter that reads the blob
			// and in getB64Blob, together with the signer's certificate.
			this.cipherCertFilepath = cipherCertFilepath;
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Set the cipher certificate's password
	 * 
	 * @param		cipherCertPassword					String for cipher cert
	 */
	public void setCipherCertPassword(String cipherCertPassword)
	{
		try
		{
			this.cipherPassword = cipherCertPassword;
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Set the signing certificate's file path.
	 * Warning: no control/indication on what you provide
	 * 
	 * @param		signCertFilepath					String for signing cert (P12 file)
	 */
	public void setSignCertFilepath(String signCertFilepath)
	{
		try
		{
			this.signCertFilepath = signCertFilepath;
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Set the signing certificate's password
	 * 
	 * @param		signCertPassword					String for signing cert
	 */
	public void setSignCertPassword(String signCertPassword)
	{
		try
		{
			this.signPassword = signCertPassword;
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Choose if you want the SDK to place the signed content and the delivery 
	 * report into your file system.
	 * By default, the SDK works in memory, and never extract any information into
	 * your temporary folder directory.
	 * If you want to store the information into your temporary folder directory,
	 * set this property to any non-null value.
	 * 
	 * @param		extractDir		        			String path for temp folder where the doc will be extracted.
	 */
	public void setExtractDir(String extractDir)
	{
		try
		{
			// A non-null directory detaches both output streams from rti. The buffers held in this
			// object are kept.
			if (null != extractDir)
			{
				this.rti.setOutputStream(null);
				this.rti.setDeliveryReportOutputStream(null);
				this.rti.setExtractDir(extractDir);
			}
			else
			{
				// The null branch swaps in fresh, empty buffers for both outputs. Any content
				// written earlier by setXmlSignedContent or setXmlDeliveryReportContent is
				// dropped.
				this.xmlDeliveryReportOS = new SerializableByteArrayOutputStream();
				this.rti.setDeliveryReportOutputStream(this.xmlDeliveryReportOS);
				this.xmlSignedContentOS = new SerializableByteArrayOutputStream();
				this.rti.setOutputStream(this.xmlSignedContentOS);
				this.rti.setExtractDir(null);
			}
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Set the transaction number
	 * 
	 * @param		transNum 							String for the transaction number
	 */
	public void setTransNum(String transNum)
	{
		try
		{
			this.rti.setTransNum(transNum);
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Get transaction number
	 * 
	 * @return	      								String for the transaction number
	 */
	public String getTransNum()
	{
		try
		{
			// Same ordering rule as getFilepath: cipher certificate setters come before this
			// getter.
			this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
			this.rti.setSignCertFilePath(this.signCertFilepath);
			return this.rti.getTransNum();
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return null;
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @return	      								always 0
	 */
	public byte getBlob(int index)
	{
		// NOT RETURNING ANYTHING
		return 0;
	}

	/**
	 * Not implemented.
	 * 
	 * @return	      								always an empty array
	 */
	public byte[] getBlob()
	{
		try
		{
			// NOT RETURNING ANYTHING
			return new byte[0];
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return new byte[0];
		}
	}

	/**
	 * Not implemented; does nothing.
	 * 
	 */
	public void setBlob(int index, byte blob)
	{
		// NOT DOING ANYTHING
	}

	/**
	 * Not implemented; does nothing.
	 * 
	 * @param		blob	    						byte array from the blob to decode
	 */
	public void setBlob(byte[] blob)
	{
		// NOT DOING ANYTHING
	}

	/**
	 * Set binary data of the blob in Base 64 format
	 * 
	 * @param		b64blob	    							string to decode
	 */
	public void setB64Blob(String b64blob)
	{
		try
		{
			this.rti.setB64Blob(b64blob);
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Get binary data of the blob in Base 64 format
	 * 
	 * @return	      								String for the binary data
	 */
	public String getB64Blob()
	{
		try
		{
			// Building the blob needs both pairs: the cipher certificate and the signing
			// certificate with their passwords, all taken from the current fields.
			this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
			this.rti.setSignCertFilePath(this.signCertFilepath, this.signPassword);
			return this.rti.getB64Blob();
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return null;
		}
	}

	/**
	 * Set status code for this transaction. 
	 *  
	 * @param	status    									status code.
	 */
	public void setStatus(int status)
	{
		try
		{
			this.rti.setStatus(status);
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Get status for this transaction. 
	 * 
	 * @return	      								The transaction's status code.
	 */
	public int getStatus()
	{
		try
		{
			this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
			this.rti.setSignCertFilePath(this.signCertFilepath);
			return this.rti.getStatus();
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			// 0 is returned on failure, so a real status of 0 can only be told apart through
			// getError.
			return 0;
		}
	}

	/**
	 * Set signed file name. 
	 * 
	 * @param	fileName    								File name.
	 */
	public void setXmlSignedFilename(String fileName)
	{
		try
		{
			this.xmlSignedFilename = fileName;
			// The signed input reaches rti only once both the file name and the content are set.
			// setXmlSignedFilename and setXmlSignedContent may be called in either order, and
			// whichever comes second does the hand-off.
			if (null != this.xmlSignedFilename && null != this.xmlSignedContentIS)
				this.rti.setInputStream(this.xmlSignedFilename, this.xmlSignedContentIS);
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Set signed content. 
	 * 
	 * @param		fileContent	  							File content.
	 */
	public void setXmlSignedContent(String fileContent)
	{
		// The content is encoded with the platform default charset. The same bytes replace what the
		// output buffer held, so getXmlSignedContent returns what was last set.
		try
		{
			// Feed the Input Stream
			this.xmlSignedContentIS = new SerializableByteArrayInputStream(fileContent.getBytes());
			if (null != this.xmlSignedFilename && null != this.xmlSignedContentIS)
				this.rti.setInputStream(this.xmlSignedFilename, this.xmlSignedContentIS);
			
			// Feed the Output Stream
			this.xmlSignedContentOS.reset();
			this.xmlSignedContentOS.write(fileContent.getBytes());
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Set the Delivery Report XML. 
	 * 
	 * @param		deliveryReport			  			signed delivery xml buffer.
	 */
	public void setXmlDeliveryReportContent(String deliveryReport)
	{
		try
		{
			// Feed the Input Stream
			this.xmlDeliveryReportIS = new SerializableByteArrayInputStream(deliveryReport.getBytes());
			// Unlike the signed content, the delivery report is handed to rti at once; it needs no
			// file name.
			this.rti.setDeliveryReportInputStream(this.xmlDeliveryReportIS);

			// Feed the Output Stream
			this.xmlDeliveryReportOS.reset();
			this.xmlDeliveryReportOS.write(deliveryReport.getBytes());
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
		}
	}

	/**
	 * Get signed file name.
	 * 
	 * @return		   				String containing file name.
	 */
	public String getXmlSignedFilename()
	{
		try
		{
			this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
			this.rti.setSignCertFilePath(this.signCertFilepath);
			// Reads the name from rti, not the field set by setXmlSignedFilename. Before rti has a
			// name, this may differ from what was set.
			return this.rti.getFileName();
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return null;
		}
	}

	/**
	 * Get signed XML Document. 
	 * 
	 * @return		  String containing signed XML
	 */
	public String getXmlSignedContent()
	{
		try
		{
			if (null == this.xmlSignedContentOS)
			{
				// No where to get the info from
				return null;
			}
			else
			{
				this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
				this.rti.setSignCertFilePath(this.signCertFilepath);
				// Is there something into the stream ??
				this.rti.getFileName();
				
				// The getFileName result above is discarded; that call stays ahead of toByteArray
				// so its effect on rti happens before the buffer is read. Bytes are decoded with
				// the platform default charset.
				return new String (this.xmlSignedContentOS.toByteArray());
			}
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return null;
		}
	}

	/**
	 * Get the DeliveryReport XML. 
	 * 
	 * @return		  String containing the sDeliveryReport XML
	 */
	public String getXmlDeliveryReportContent()
	{
		try
		{
			if (null == this.xmlDeliveryReportOS)
			{
				// No where to get the info from
				return null;
			}
			else
			{
				this.rti.setCipherCertFilePath(this.cipherCertFilepath, this.cipherPassword);
				this.rti.setSignCertFilePath(this.signCertFilepath);
				// Is there something into the stream ??
				this.rti.getFileName();
				
				// Same pattern as getXmlSignedContent, including the getFileName call made before
				// the buffer is read.
				return new String (this.xmlDeliveryReportOS.toByteArray());
			}
		}
		catch (Throwable t)
		{
			System.err.println(t.toString());
			this.error = t.toString();
			return null;
		}
	}
	
  /**
   * Main method. For test only.
   * 
   * @param args the arguments
   */
	public static void main(String[] args)
	{
		// Common variables
		String cipherCertFilepath		= args[0];
		// args[0] to args[7] are always read, so fewer than eight arguments throw here. Exactly
		// nine selects the file-based mode; any other count uses streams.
		String signCertFilepath 		= args[1];
		String cipherP12Filepath		= args[2];
		String signP12Filepath			= args[3];
		String cipherP12Password 		= args[4];
		String signP12Password 			= args[5];
		String plainTextFilepath 		= args[6];
		String deliveryReportFilepath	= args[7];

		String b64blob 			= null;
		String transNum			= null;
		int status				= 13;
		String error			= null;
		
		if (9 == args.length)
		{
			// Informations are sent using files, and the blob is
			// extracted into the given extraction directory.
			
			String extractDir = args[8];

			System.out.println("Creation du blob de retour a partir d'un fichier.");

			AxbResponseTransId arti1 = new AxbResponseTransId();
			arti1.setTransNum(transNum = "AppId001-SrvId002-SprId003-2005.9.19_11.34.21.752-15");
			arti1.setStatus(status);
			arti1.setDeliveryReportFilepath(deliveryReportFilepath);
			arti1.setFilepath(plainTextFilepath);
			// The creating side gets the cipher certificate without a password and the signing P12
			// with its password.
			arti1.setCipherCertFilepath(cipherCertFilepath);
			arti1.setSignCertFilepath(signP12Filepath);
			arti1.setSignCertPassword(signP12Password);

			b64blob = arti1.getB64Blob();
			error = arti1.getError();

			if (null != b64blob)
				System.out.println("Blob = " + b64blob.substring(0,  30) + "..." + b64blob.substring(b64blob.length() - 30, b64blob.length()));
			else
				System.out.println("Blob = <null>");

			System.out.println("Error = " + error);

			System.out.println("");

			System.out.println("Extraction du blob de retour vers un fichier.");

			// Extraire les parties
			AxbResponseTransId arti2 = new AxbResponseTransId();
			arti2.setB64Blob(b64blob);
			// Extraction runs in file mode: files go to extractDir, and the getters below return
			// paths, not content.
			arti2.setExtractDir(extractDir);
			// The reading side uses the reverse pairing: signing certificate without a password,
			// cipher P12 with its password.
			arti2.setSignCertFilepath(signCertFilepath);
			arti2.setCipherCertFilepath(cipherP12Filepath);
			arti2.setCipherCertPassword(cipherP12Password);

			transNum = arti2.getTransNum();
			String pjFilepath = arti2.getFilepath ();
			String drFilepath = arti2.getDeliveryReportFilepath ();

			error = arti2.getError();

			System.out.println("TransNum = " + transNum);
			System.out.println("PJ Filepath = " + pjFilepath);
			System.out.println("DR Filepath = " + drFilepath);
			System.out.println("Error = " + error);

			System.out.println("");
		}
		else
		{
			// The Xml's are already available as String contents.
			String xmlDeliveryReport = null; // Delivery Report
			String xmlSignedContent = null;  // Attached signed file
			String xmlSignedFilename = null; // The name of the attached file

			System.out.println("Creation du blob de retour a partir d'un stream.");

			transNum = "AppId001-SrvId002-SprId003-2005.9.19_11.34.21.752-15";
			status = 13;

			try
			{
				FileInputStream fis = new FileInputStream(deliveryReportFilepath);
				int fisAvailable = fis.available();
				byte ba[] = new byte[fisAvailable];
				fis.read(ba);
				fis.close();
				xmlDeliveryReport = new String (ba);
			}
			catch (java.io.IOException e)
			{
				System.out.println("Error = " + e.getMessage());
				return;
			}
			
			try
			{
				FileInputStream fis = new FileInputStream(plainTextFilepath);
				int fisAvailable = fis.available();
				byte ba[] = new byte[fisAvailable];
				fis.read(ba);
				fis.close();
				xmlSignedContent = new String (ba);
			}
			catch (java.io.IOException e)
			{
				System.out.println("Error = " + e.getMessage());
				return;
			}

			// The name of the attached file
			int iFileNameIdx = Math.max(plainTextFilepath.lastIndexOf('/'), plainTextFilepath.lastIndexOf('\\'));
			xmlSignedFilename = plainTextFilepath.substring(iFileNameIdx + 1);

			// Creer le Blob
			AxbResponseTransId arti1 = new AxbResponseTransId();
			arti1.setTransNum(transNum);
			arti1.setStatus(status);
			arti1.setXmlDeliveryReportContent(xmlDeliveryReport);
			arti1.setXmlSignedContent(xmlSignedContent);
			arti1.setXmlSignedFilename(xmlSignedFilename);
			arti1.setCipherCertFilepath(cipherCertFilepath);
			arti1.setSignCertFilepath(signP12Filepath);
			arti1.setSignCertPassword(signP12Password);

			b64blob = arti1.getB64Blob();
			String filename = arti1.getXmlSignedFilename();
			String fileContent = arti1.getXmlSignedContent();
			String deliveryReportContent = arti1.getXmlDeliveryReportContent();
			error = arti1.getError();

			if (null != b64blob)
				System.out.println("Blob = " + b64blob.substring(0,  30) + "..." + b64blob.substring(b64blob.length() - 30, b64blob.length()));
			else
				System.out.println("Blob = <null>");

			System.out.println("PJ Name = " + filename);
			System.out.println("PJ Content = " + fileContent);
			System.out.println("DR Content = " + deliveryReportContent);
			System.out.println("Error = " + error);

			System.out.println("");

			System.out.println("Extraction du blob de retour vers un stream.");

			// Extraire les parties
			AxbResponseTransId arti2 = new AxbResponseTransId();
			// No setExtractDir call, so the default in-memory buffers receive the extracted
			// content.
			arti2.setB64Blob(b64blob);
			arti2.setSignCertFilepath(signCertFilepath);
			arti2.setCipherCertFilepath(cipherP12Filepath);
			arti2.setCipherCertPassword(cipherP12Password);

			transNum = arti2.getTransNum();
			filename = arti2.getXmlSignedFilename();
			fileContent = arti2.getXmlSignedContent();
			String drContent = arti2.getXmlDeliveryReportContent();

			error = arti2.getError();

			System.out.println("TransNum = " + transNum);
			System.out.println("PJ Name = " + filename);
			System.out.println("PJ Content = " + fileContent);
			System.out.println("DR Content = " + drContent);
			System.out.println("Error = " + error);

			System.out.println("");
		}

		return;
	}
}
