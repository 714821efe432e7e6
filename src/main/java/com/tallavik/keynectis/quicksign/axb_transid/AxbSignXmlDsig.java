package com.tallavik.keynectis.quicksign.axb_transid;

import com.tallavik.keynectis.quicksign.transid.Util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Bean that signs an XML string from a P12 file. The result is cached until an input changes.
 */
public class AxbSignXmlDsig implements java.io.Serializable
{
	private static final long serialVersionUID = -4578578068837275276L;
	private PropertyChangeSupport	propertySupport;
	/**
	 * Only a failure assigns this, and a later success does not clear it.
	 */
	private String error							= null;
	private String plainXml;
	private String signingCertFilePath;
	private String password;
	private String signedXml;
	
	/**
	 * Constructor
	 */
	public AxbSignXmlDsig()
	{
		this.propertySupport = new PropertyChangeSupport(this);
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
	 * Last error (after getSignedXml)
	 */
	 public String getError()
	 {
	 	return this.error;
	 }

	 /**
		 * Set plain part (XML) of the signature.
		 * 
		 * @param	plainXml String for the plain XML
		 */
		 public void setPlainXml(String plainXml)
		 {
		 	this.plainXml = plainXml;
        // Each setter clears the cached result, so the next getSignedXml signs again with the new
        // inputs.
        this.signedXml = null;
		 }
		
   /**
		 * Set the certificate's file path.
		 * 
		 * @param	signingCertFilePath							String for certificate's filepath (the certificate is expected to be in
		 *                                        P12 format).
		 */
		 public void setSigningCertFilePath(String signingCertFilePath)
		 {
		 	this.signingCertFilePath = signingCertFilePath;
        this.signedXml = null;
		 }		
		
		 /**
		 	* Set the signing certificate's password.
		 	* 
		 	* @param		password	String for the P12 password
		  */
		 public void setPassword(String password)
		 {
		 	this.password = password;
        this.signedXml = null;
		 }
		
		 /**
		  * Get the signed XML (signed once, then kept until a setter is called).
		  * 
		  * @return		the signed XML, or null on error
		  */
		 public String getSignedXml()
		 {
		 	try
		 	{
        // Signing runs only when nothing is cached. After a failure, signedXml stays null, so the
        // next call retries.
        if (null == this.signedXml) {
    		 	this.signedXml = Util.signXmlBufferDsig(this.plainXml, this.signingCertFilePath, this.password);
        }
        return this.signedXml;
		 	}
		 	catch (Throwable t)
		 	{
		 		System.err.println(t.toString());
		 		this.error = t.toString();
		 		return null;
		 	}
		 }

	/**
 * The method that will be called by the main method to test the API
*/
	public static void main(String[] args)
	{
		// Parametres de test
		String plainXml						= args[0];
		String signingCertFilePath	= args[1];
		String password 					  = args[2];
		
		System.out.println("Signature d'une chaine XML");
		System.out.println("-> Plain Xml: " + plainXml);
		System.out.println("-> CertFilePath: " + signingCertFilePath);
		// The password is masked in the output; it is only passed to setPassword.
		System.out.println("-> Password: ********");
		
		AxbSignXmlDsig asxd = new AxbSignXmlDsig();
		asxd.setPlainXml(plainXml);
		asxd.setSigningCertFilePath(signingCertFilePath);
		asxd.setPassword(password);
		
		String signedXml = asxd.getSignedXml();
		String error     = asxd.getError();
		
		System.out.println("<- Signed Xml: " + signedXml);
		System.out.println("<- Error: " + error);
		
		return;
	}
}
