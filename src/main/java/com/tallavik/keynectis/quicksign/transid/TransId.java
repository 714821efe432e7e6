/*
 * Builds and reads a signed, encrypted transaction blob. To produce one, signBlob wraps plainBlob
 * in a CMS SignedData with SHA-1, using the first key entry of a keystore, and cipherBlob then
 * envelopes the resulting signedBlob with AES-128-CBC for a recipient certificate. To read one,
 * setBlob stores the enveloped bytes, and the getters run uncipherBlob (which can fall back to a
 * second keystore), verifyBlobSign and the subclass's extractData to refill the fields. Two flags
 * record where the state came from: areDataSet means the fields were filled by setters, and
 * isBlobSet means enveloped bytes are present. The data setters and setBlob each clear the other
 * flag.
 */
package com.tallavik.keynectis.quicksign.transid;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Subclasses define the blob's inner layout: makeBlob turns the fields into bytes, extractData
 * parses plainBlob back into fields, and getBlob returns the finished bytes.
 */
public abstract class TransId implements java.io.Serializable {
	
	protected String filePath = null;
	protected String fileName = null;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	protected String extractDir = null;
	protected String transNum = null;
	
	protected String cipherCertFilePath = null;
	protected String cipherPassword = null;
	
	protected String cipherCert2FilePath = null;
	protected String cipher2Password = null;
	
	protected String signCertFilePath = null;
	protected String signPassword = null;
	
	/**
	 * plainBlob is the unsigned payload, signedBlob its DER-encoded CMS SignedData, and
	 * cipheredBlob the CMS EnvelopedData around signedBlob; each stage reads the one before it.
	 */
	protected byte[] plainBlob = null;
	protected byte[] signedBlob = null;
	
	protected byte[] cipheredBlob = null;
	
	/**
	 * isBlobSet selects the decode path in the getters and areDataSet the direct path; areDataSet
	 * is checked first whenever both are true.
	 */
	protected boolean isBlobSet = false;
	protected boolean areDataSet = false;
	
	static {
		// Registering the Bouncy Castle provider once per class load is required because every CMS
		// and CertStore call below asks for the provider "BC" by name and would otherwise fail
		// with NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public abstract byte[] getBlob() throws DataNotSetException, SignBlobException, CipherBlobException;
	protected abstract void makeBlob() throws DataNotSetException;
	protected abstract void extractData() throws ParseBlobException;
	
	public void setExtractDir(String extractDir) {
		this.extractDir = extractDir;
	}
	
	/**
	 * Switches the object to data mode, so getFilePath returns this value directly instead of
	 * decoding a stored blob.
	 */
	public void setFilePath(String filePath) throws BufferOverflowException {
		this.filePath = filePath;
		this.isBlobSet = false;
		this.areDataSet = true;
	}
	/**
	 * The stream is only stored here, and reading it is left to subclasses; like the other data
	 * setters, this discards blob mode.
	 */
	public void setInputStream(String fileName, InputStream is) {
		this.fileName = fileName;
		this.inputStream = is;
		areDataSet = true;
		isBlobSet = false;
	}
	public void setOutputStream(OutputStream os) {
		this.outputStream = os;
	}
	
	public void setCipherCertFilePath(String cipherCertFilePath) {
		this.cipherCertFilePath = cipherCertFilePath;
	}
	/**
	 * The same path is read as an X.509 certificate file by cipherBlob but as a keystore by
	 * uncipherBlob. uncipherBlob also calls toCharArray on the password, so the decoding side
	 * needs this two-argument form.
	 */
	public void setCipherCertFilePath(String cipherCertFilePath, String cipherPassword) {
		this.cipherCertFilePath = cipherCertFilePath;
		this.cipherPassword = cipherPassword;
	}
	/**
	 * The second keystore is used only by uncipherBlob2, when decryption with the first key fails.
	 */
	public void setCipherCert2FilePath(String cipherCert2FilePath, String cipher2Password) {
		this.cipherCert2FilePath = cipherCert2FilePath;
		this.cipher2Password = cipher2Password;
	}
	public void setSignCertFilePath(String signCertFilePath) {
		this.signCertFilePath = signCertFilePath;
	}
	/**
	 * signBlob opens this path as a keystore and uses the password for both the store and the key,
	 * while verifyBlobSign reads the same path as a plain certificate file to pin the signer.
	 */
	public void setSignCertFilePath(String signCertFilePath, String signPassword) {
		this.signCertFilePath = signCertFilePath;
		this.signPassword = signPassword;
	}
	
	public void setTransNum(String transNum) {
		this.transNum = transNum;
		this.areDataSet = true;
		isBlobSet = false;
	}
	
	/**
	 * Enters blob mode: later getters decrypt and verify these bytes on demand instead of trusting
	 * the fields.
	 */
	public void setBlob(byte[] blob) {
		this.cipheredBlob = blob;
		this.isBlobSet = true;
		this.areDataSet = false;
	}
	public void setB64Blob(String b64Blob) {
		this.setBlob(Base64.decode(b64Blob));
	}
	
	/**
	 * In blob mode every call repeats decryption, signature check and parsing, in that order,
	 * because extractData reads the plainBlob that verifyBlobSign produces.
	 */
	public String getFilePath() throws DataNotSetException, ParseBlobException, SignBlobException, CipherBlobException {
		if (areDataSet) {
			return this.filePath;
		} else if (isBlobSet) {
			this.uncipherBlob();
			this.verifyBlobSign();
			this.extractData();
			return this.filePath;
		} else {
			throw new DataNotSetException ("Blob not found");
		}
	}
	public String getFileName() throws DataNotSetException, ParseBlobException, SignBlobException, CipherBlobException {
		if (areDataSet) {
			return this.fileName;
		} else if (isBlobSet) {
			this.uncipherBlob();
			this.verifyBlobSign();
			this.extractData();
			return this.fileName;
		} else {
			throw new DataNotSetException ("Blob not found");
		}
	}
	/**
	 * Unlike the other getters, this one treats a null result as an error in both modes, so a blob
	 * with no transaction number fails here, not at the caller.
	 */
	public String getTransNum() throws DataNotSetException, ParseBlobException, SignBlobException, CipherBlobException {
		if (areDataSet) {
			if (this.transNum != null) {
				return this.transNum;
			} else {
				throw new DataNotSetException ("no or bad transNum");
			}
		} else if (isBlobSet) {
			this.uncipherBlob();
			this.verifyBlobSign();
			this.extractData();
			if (this.transNum != null) {
				return this.transNum;
			} else {
				throw new DataNotSetException ("no or bad transNum");
			}
		} else {
			throw new DataNotSetException ("Blob not found");
		}
	}
	/**
	 * Decrypts only and never checks the signature. In data mode it returns whatever signBlob last
	 * stored, which is null if signing has not run.
	 */
	public byte[] getSignedData() throws DataNotSetException, CipherBlobException {
		if (areDataSet) {
			return this.signedBlob;
		}
		else if (isBlobSet) {
			this.uncipherBlob();
			return this.signedBlob;
		}
		else {
			throw new DataNotSetException ("Blob not found");
		}
	}
	public String getB64Blob() throws DataNotSetException, SignBlobException, CipherBlobException {
		return new String(Base64.encode(this.getBlob()));
	}
	
	/**
	 * Requires signPassword to be set, since it is used as both the keystore and the key password.
	 * The missing-path case is reported as a SignBlobException rather than skipped.
	 */
	protected void signBlob() throws SignBlobException {
		if (this.signCertFilePath != null) {
			KeyStore ks = null;
			try {
				ks = Util.loadKeystore(this.signCertFilePath, this.signPassword);
			} catch (Exception e) {
				throw new SignBlobException("unable to load keystore " + this.signCertFilePath, e);
			}
			X509Certificate cert = null;
			PrivateKey privatekey = null;
			try {
				Enumeration en = ks.aliases();
				String alias = "";
				// The aliases are copied into an array so the loop can stop at the first key entry
				// in the keystore's enumeration order; certificate-only entries are skipped.
				Vector vectaliases = new Vector();
				while (en.hasMoreElements())
					vectaliases.add(en.nextElement());
				String[] aliases = (String[]) vectaliases.toArray(new String[0]);

				for (int i = 0; i < aliases.length; i++) {
					if (ks.isKeyEntry(aliases[i])) {
						alias = aliases[i];
						break;
					}
				}
				privatekey = (PrivateKey) ks.getKey(alias, this.signPassword.toCharArray());
				cert = (X509Certificate) ks.getCertificate(alias);

			} catch (UnrecoverableKeyException uke) {
				throw new SignBlobException("the key cannot be recovered", uke);
			} catch (NoSuchAlgorithmException nsae) {
				throw new SignBlobException("the algorithm for recovering the key cannot be found", nsae);
			} catch (KeyStoreException kse) {
				throw new SignBlobException("the keystore has not been initialized ", kse);
			}
			
			try {
				// Putting the signer certificate into the CertStore embeds it in the output, and
				// verifyBlobSign depends on that embedded copy to find the certificate that
				// matches the signer.
				ArrayList certList = new ArrayList();
				certList.add(cert);
				CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
				
				CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
				signGen.addSigner(privatekey, cert, CMSSignedDataGenerator.DIGEST_SHA1);
				signGen.addCertificatesAndCRLs(certs);

				CMSProcessable content = new CMSProcessableByteArray(this.plainBlob);
				// Passing true encapsulates plainBlob inside the SignedData, which is how
				// verifyBlobSign later recovers the payload through getSignedContent.
				CMSSignedData signedData = signGen.generate(content, true, "BC");
				this.signedBlob = signedData.getEncoded();
			} catch (NoSuchAlgorithmException nsae) {
				throw new SignBlobException("algorithm used to check the integrity of the keystore cannot be found ", nsae);
			} catch (NoSuchProviderException nspe) {
				throw new SignBlobException("", nspe);
			} catch (CMSException cmse) {
				throw new SignBlobException("", cmse);
			} catch (IOException ioe) {
				throw new SignBlobException("", ioe);
			} catch (InvalidAlgorithmParameterException iape) {
				throw new SignBlobException("the specified initialization parameters are inappropriate for this CertStore ", iape);
			} catch (CertStoreException cse) {
				throw new SignBlobException("", cse);
			}
		} else {
			throw new SignBlobException ("signCertFilePath not found");
		}
	}
	
	/**
	 * Encrypts signedBlob, so signBlob must have run first. It sets isBlobSet but leaves
	 * areDataSet alone, so the getters keep returning the fields rather than decoding.
	 */
	protected void cipherBlob() throws CipherBlobException {
		if(this.cipherCertFilePath != null) {
			try {
				X509Certificate cert;
				// CertificateFactory reads one certificate from the file, DER or PEM, and
				// try-with-resources closes the stream even if parsing throws.
				try (InputStream inStream = new FileInputStream(this.cipherCertFilePath)) {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					cert = (X509Certificate)cf.generateCertificate(inStream);
				}
				CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
				// A key-transport recipient has the random AES key encrypted under the
				// certificate's public key, and uncipherBlob casts the recipient back to this same
				// type.
				gen.addKeyTransRecipient(cert);
				String algorithm = CMSEnvelopedDataGenerator.AES128_CBC;
				CMSEnvelopedData envData = gen.generate(new CMSProcessableByteArray(this.signedBlob), algorithm,"BC");
				this.cipheredBlob = envData.getEncoded();
				this.isBlobSet = true;
			} catch (IOException ioe) {
				throw new CipherBlobException("", ioe);
			} catch (CertificateException ce) {
				throw new CipherBlobException ("Certificate cannot be loaded",ce);
			} catch (NoSuchAlgorithmException nsae) {
				throw new CipherBlobException ("no transformation was specified or the specified transformation is not available from the specified provider" ,nsae);
			} catch (NoSuchProviderException nspe) {
				throw new CipherBlobException ("", nspe);
			} catch (CMSException cmse) {
				throw new CipherBlobException ("", cmse);
			}
		} else {
			throw new CipherBlobException ("cipherCertFilePath not found");
		}
	}
	
	/**
	 * Checks the first signer only, against the certificate embedded in the blob that matches its
	 * signer ID. On success it overwrites plainBlob with the encapsulated content. If
	 * signCertFilePath is set, the embedded certificate must also equal the one read from that
	 * file.
	 */
	protected void verifyBlobSign() throws SignBlobException {
		try {
			CMSSignedData signature = new CMSSignedData( this.signedBlob );
			
			// An empty signer list or no matching certificate makes next() throw
			// NoSuchElementException, which ends up in the final catch-all clause.
			SignerInformation signer = (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
			CertStore cs = signature.getCertificatesAndCRLs("Collection", "BC");
			Iterator iter = cs.getCertificates( signer.getSID() ).iterator();
			X509Certificate certificate = (X509Certificate) iter.next();
			
			if ( signer.verify( certificate, "BC" ) ) {
				CMSProcessable sc = signature.getSignedContent();
				// plainBlob is replaced before the pinned-certificate comparison, so a mismatch
				// throws but leaves the new content already stored.
				this.plainBlob = (byte[])sc.getContent();
				if (this.signCertFilePath != null) {
					X509Certificate cert;
					try (InputStream inStream = new FileInputStream(this.signCertFilePath)) {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						cert = (X509Certificate)cf.generateCertificate(inStream);
					}
					if (!cert.equals(certificate)) {
						throw new SignBlobException("not signed with the awaited certificate !");
					}
				}
			} else {
				throw new SignBlobException("Signature not verified !");
			}
		} catch (NoSuchAlgorithmException nsae) {
			throw new SignBlobException("algorithm used to check the integrity of the keystore cannot be found ", nsae);
		} catch (CMSException cmse) {
			throw new SignBlobException("", cmse);
		} catch (NoSuchProviderException nspe) {
			throw new SignBlobException("provider is not available in the environment", nspe);
		} catch (CertStoreException cse) {
			throw new SignBlobException("", cse);
		} catch(CertificateExpiredException cee) {
			throw new SignBlobException("Certificate expired", cee);
		} catch(CertificateNotYetValidException cnyve) {
			throw new SignBlobException("Certificate not yet valid", cnyve);
		} catch(FileNotFoundException fnfe) {
			throw new SignBlobException("file .p12 not found", fnfe);
		} catch (CertificateException ce) {
			throw new SignBlobException ("Certificate cannot be loaded",ce);
		} catch (IOException ioe) {
			throw new SignBlobException("data format error", ioe);
		} catch (Exception e) {
			throw new SignBlobException ("", e);
		}
	}
	
	/**
	 * Decrypts cipheredBlob into signedBlob with the first key entry of the cipher keystore. Only
	 * the first recipient in the envelope is tried. If that decryption alone fails with
	 * CMSException or DataLengthException, it prints a notice to standard output and delegates to
	 * uncipherBlob2.
	 */
	protected void uncipherBlob() throws CipherBlobException {
		if(this.cipherCertFilePath != null) {
			try {
				KeyStore ks = null;
				try {
					ks = Util.loadKeystore(this.cipherCertFilePath, this.cipherPassword);
				} catch (Exception e) {
					throw new CipherBlobException("unable to load keystore " + this.cipherCertFilePath, e);
				}
				PrivateKey privatekey = null;
				// The alias stays null when the keystore holds no key entry, because only key
				// entries are taken by the loop below.
				Enumeration en = ks.aliases();
				String alias=null;
				Vector vectaliases = new Vector();
				while (en.hasMoreElements())
					vectaliases.add(en.nextElement());
				String[] aliases = (String[]) vectaliases.toArray(new String[0]);

				for (int i=0; i<aliases.length; i++) {
					if (ks.isKeyEntry(aliases[i])) {
						alias = aliases[i];
						break;
					}
				}
				privatekey = (PrivateKey) ks.getKey(alias, this.cipherPassword.toCharArray());
				CMSEnvelopedData ced = new CMSEnvelopedData(this.cipheredBlob);
				Collection recip = ced.getRecipientInfos().getRecipients();
				KeyTransRecipientInformation rinfo=(KeyTransRecipientInformation)recip.iterator().next();
				// Only the decryption step is guarded for the fallback. Keystore or parsing errors
				// above skip the second keystore and go straight to the outer handlers, as does
				// any exception from uncipherBlob2, which the final clause wraps again.
				try {
					this.signedBlob = rinfo.getContent(privatekey, "BC");
				} catch (CMSException | DataLengthException cmse) {
					System.out.println("uncipherBlob : impossible de dechiffrer le blob, tentative de dechiffrement avec le second certificat.");
					uncipherBlob2();
				}
			} catch (NoSuchAlgorithmException nsae) {
				throw new CipherBlobException ("no transformation was specified or the specified transformation is not available from the specified provider" ,nsae);
			} catch (NoSuchProviderException nspe) {
				throw new CipherBlobException ("error provider",nspe);
			} catch (CMSException cmse) {
				throw new CipherBlobException ("", cmse);
			} catch (KeyStoreException kse) {
				throw new CipherBlobException ("the keystore has not been initialized or the keystore type is not available in the default provider package",kse);
			} catch (UnrecoverableKeyException uke) {
				throw new CipherBlobException ("Key cannot be recovered",uke);
			} catch (Exception e) {
				throw new CipherBlobException ("blob d'entree incorrect ", e);
			}
		} else {
			throw new CipherBlobException ("No certificate specified");
		}
	}
	/**
	 * Repeats the decryption with the second keystore and its own password, with no further
	 * fallback. It fails with "No certificate specified" when no second path was configured.
	 */
	protected void uncipherBlob2() throws CipherBlobException {
		if(this.cipherCert2FilePath != null) {
			try {
				KeyStore ks = null;
				try {
					ks = Util.loadKeystore(this.cipherCert2FilePath, this.cipher2Password);
				} catch (Exception e) {
					throw new CipherBlobException("unable to load keystore " + this.cipherCert2FilePath, e);
				}
				PrivateKey privatekey = null;
				Enumeration en = ks.aliases();
				String alias=null;
				Vector vectaliases = new Vector();
				while (en.hasMoreElements())
					vectaliases.add(en.nextElement());
				String[] aliases = (String[]) vectaliases.toArray(new String[0]);
				for (int i=0; i<aliases.length; i++) {
					if (ks.isKeyEntry(aliases[i])) {
						alias = aliases[i];
						break;
					}
				}
				privatekey = (PrivateKey) ks.getKey(alias, this.cipher2Password.toCharArray());
				CMSEnvelopedData ced = new CMSEnvelopedData(this.cipheredBlob);
				Collection recip = ced.getRecipientInfos().getRecipients();
				KeyTransRecipientInformation rinfo=(KeyTransRecipientInformation)recip.iterator().next();
				this.signedBlob = rinfo.getContent(privatekey, "BC");
			} catch (NoSuchAlgorithmException nsae) {
				throw new CipherBlobException ("no transformation was specified or the specified transformation is not available from the specified provider" ,nsae);
			} catch (NoSuchProviderException nspe) {
				throw new CipherBlobException ("error provider",nspe);
			} catch (CMSException cmse) {
				throw new CipherBlobException ("", cmse);
			} catch (KeyStoreException kse) {
				throw new CipherBlobException ("the keystore has not been initialized or the keystore type is not available in the default provider package",kse);
			} catch (UnrecoverableKeyException uke) {
				throw new CipherBlobException ("Key cannot be recovered",uke);
			} catch (Exception e) {
				throw new CipherBlobException ("blob d'entree incorrect ", e);
			}
		} else {
			throw new CipherBlobException ("No certificate specified");
		}
	}
	
	
}
