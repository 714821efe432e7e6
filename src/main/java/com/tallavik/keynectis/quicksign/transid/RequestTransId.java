package com.tallavik.keynectis.quicksign.transid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * TransID d'une demande de signature.
 * <p>
 * Une instance de cette classe est configurée avec tous les paramètres
 * nécessaires, puis cette instance est utilisée directement, ou bien un blob
 * chiffré et signé est obtenu au moyen de la méthode
 * {@link #getB64Blob()}.
 * <p>
 * Après la réception d'un TransID sous forme de blob, une instance de cette
 * classe permet d'extraire et de récupérer les informations contenues dans le
 * blob au moyen des accesseurs, et les documents sont aussi extraits, soit dans
 * un fichier de répertoire donné, soit dans un flux de sortie donné.
 */
public class RequestTransId extends TransId {

    /**
     * Type du TLV "TransNum"
     */
    protected final byte BLOB_DATA_TYPE_TRANSNUM = 0x01;

    /**
     * Type du TLV "File"
     */
    protected final byte BLOB_DATA_TYPE_FILE = 0x02;

    /**
     * Type du TLV "FileName"
     */
    protected final byte BLOB_DATA_TYPE_FILENAME = 0x03;

    /**
     * Type du TLV "Authority"
     */
    protected final byte BLOB_DATA_TYPE_AUTHORITY = 0x1F;

    /**
     * Type du TLV "Email"
     */
    protected final byte BLOB_DATA_TYPE_EMAIL = 0x20;

    /**
     * Type du TLV "Name"
     */
    protected final byte BLOB_DATA_TYPE_NAME = 0x21;

    /**
     * Type du TLV "CUF"
     */
    protected final byte BLOB_DATA_TYPE_CUF = 0x22;

    /**
     * Type du TLV "ReturnURL"
     */
    protected final byte BLOB_DATA_TYPE_URL = 0x23;

    /**
     * Type du TLV "Tag"
     */
    protected final byte BLOB_DATA_TYPE_TAG = 0x24;

    /**
     * Nom(s) de famille et prénom(s) du signataire interroge.
     */
    protected String name = null;
    /**
     * Adresse e-mail du signataire interroge.
     */
    protected String email = null;
    /**
     * Identifiant de l'autorité de certification émettrices des certificats
     * de signature considérés valides pour la demande en cours.
     */
    protected String authority = null;
    /**
     * Conditions d'Utilisation Formulées du certificat de signature.
     */
    protected String cuf = null;
    /**
     * l'URL de redirection.
     */
    protected String returnUrl = null;
    /**
     * Information utile à l'application ; sera retournée dans la
     * réponse au token correspondant.
     */
    protected String tag = null;

    //============================================================
    // Méthodes
    //============================================================

    /**
     * Construction d'un transId de signature.
     */
    public RequestTransId() {
    }

    /**
     * Construction d'un transId de signature. Cette méthode permet de
     * construire un transId de signature, avec les informations d'identifiant,
     * nécessaires au calcul du numéro de transaction.
     *
     * @param appId Une chaîne de caractères, ou bien <code>null</code>.
     * @param serverId Une chaîne de caractères, ou bien <code>null</code>.
     * @param spareId Une chaîne de caractères, ou bien <code>null</code>.
     *
     * @throws QuickSignException si le TransId n'a pu être calculé.
     */
    public RequestTransId(String appId, String serverId, String spareId)
            throws QuickSignException {
        // Any failure of Util.transNumToString propagates here, whereas the properties constructor
        // swallows it.
        transNum = Util.transNumToString(appId, serverId, spareId);
    }

    /**
     * Construction d'un transId de signature. Cette méthode permet de
     * construire un transId de signature, avec les informations stockées dans
     * un fichier de propriétés.
     * <p>
     * Le fichier peut contenir les informations suivantes :
     * <ul>
     * <li>AppId=... [Facultatif]
     * <li>ServerId=... [Facultatif]
     * <li>SpareId=... [Facultatif]
     * <li>SignCertFilePath=... [Facultatif]
     * <li>SignCertPwd=... [Facultatif]
     * <li>CipherCertFilePath=... [Facultatif]
     * <li>CipherCertPwd=... [Facultatif]
     * <li>ExtractDir=... [Facultatif]
     * </ul>
     *
     * @param propertiesFilePath Chemin du fichier de propriétés.
     *
     * @throws FileNotFoundException si le fichier de propriétés est introuvable.
     * @throws IOException si lecture du fichier impossible.
     */
    public RequestTransId(String propertiesFilePath)
            throws FileNotFoundException, IOException {
        // Every key is optional: getProperty returns null for a missing key, so the matching field
        // stays null until a setter fills it.
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(propertiesFilePath)) {
            prop.load(in);
        }
        String appId = prop.getProperty("AppId");
        String serverId = prop.getProperty("ServerId");
        String spareId = prop.getProperty("SpareId");
        signCertFilePath = prop.getProperty("SignCertFilePath");
        signPassword = prop.getProperty("SignCertPwd");
        cipherCertFilePath = prop.getProperty("CipherCertFilePath");
        cipherPassword = prop.getProperty("CipherCertPwd");
        // extractDir decides where extractData writes the attachment when no outputStream is set;
        // null falls back to java.io.tmpdir.
        extractDir = prop.getProperty("ExtractDir");
        try {
            // If this fails, makeBlob later throws "TransNum not found" until setTransNum is
            // called.
            transNum = Util.transNumToString(appId, serverId, spareId);
        } catch (QuickSignException e) {
            // transNum reste non défini ; il peut être fixé avec setTransNum
        }
    }

    /**
     * Définition de l'e-mail du signataire.
     *
     * @param email L'e-mail du signataire
     */
    public void setEmail(final String email) {
        this.email = email;
        // Every setter discards the cached ciphered blob and marks the instance as data-driven, so
        // getBlob rebuilds it and the getters return the fields directly.
        this.isBlobSet = false;
        this.areDataSet = true;
    }

    /**
     * Définition du nom du signataire.
     *
     * @param name Le nom du signataire
     */
    public void setName(final String name) {
        this.name = name;
        // Same invalidation as setEmail.
        this.isBlobSet = false;
        this.areDataSet = true;
    }

    /**
     * Définition de l'Autorité parente.
     *
     * @param authority Autorité parente demandée pour la signature.
     */
    public void setAuthority(final String authority) {
        this.authority = authority;
        // Same invalidation as setEmail.
        this.isBlobSet = false;
        this.areDataSet = true;
    }

    /**
     * Définition des conditions d'utilisation du certificat du signataire.
     *
     * @param cuf Conditions d'utilisations formulées demandées pour
     *        la signature.
     */
    public void setCuf(final String cuf) {
        this.cuf = cuf;
        // Same invalidation as setEmail; a null cuf simply omits the CUF TLV.
        this.isBlobSet = false;
        this.areDataSet = true;
    }

    /**
     * Définition de l'URL de retour à la page de l'application vers laquelle le
     * signataire est renvoyé.
     *
     * @param url L'URL de retour de l'application
     */
    public void setReturnUrl(final String url) {
        this.returnUrl = url;
        // Same invalidation as setEmail.
        this.isBlobSet = false;
        this.areDataSet = true;
    }

    /**
     * Définition d'un "tag" associé à ce TransID.
     * Le tag (optionnel) permet de faire passer toute information utile
     * (par exemple identifiant interne du document, propriétés du document,
     * état de la demande de contre-signature, etc.).
     *
     * @param tag Le tag.
     */
    public void setTag(final String tag) {
        this.tag = tag;
        // Same invalidation as setEmail; a null tag simply omits the Tag TLV.
        this.isBlobSet = false;
        this.areDataSet = true;
    }

    /**
     * Récupération de l'e-mail du signataire.
     *
     * @return L'e-mail du signataire.
     *
     * @throws DataNotSetException si le Blob ou les donnée ne sont pas définis.
     * @throws ParseBlobException si l'analyse du blob a échoué.
     * @throws SignBlobException si la vérification de la signature du blob a échoué.
     * @throws CipherBlobException si le déchiffrement du blob a échoué.
     */
    public String getEmail()
            throws DataNotSetException, ParseBlobException,
                   SignBlobException, CipherBlobException {
        // Local fields win over the blob: once a setter has run or extractData has succeeded, the
        // blob is not decoded again.
        if (this.areDataSet) {
            return email;
        }
        if (this.isBlobSet) {
            // The order is fixed: decipher first, then verify the signature, and parse only if
            // neither step threw.
            this.uncipherBlob();
            this.verifyBlobSign();
            // extractData sets areDataSet, so later getters skip decoding; each run also writes
            // the attachment to the output stream or to disk.
            this.extractData();
            return email;
        }
        // Reached when neither a setter nor a received blob has supplied any data.
        throw new DataNotSetException("Blob not found");
    }

    /**
     * Récupération du nom du signataire.
     *
     * @return Le nom du signataire.
     *
     * @throws DataNotSetException si le Blob ou les donnée ne sont pas définis.
     * @throws ParseBlobException si l'analyse du blob a échoué.
     * @throws SignBlobException si la vérification de la signature du blob a échoué.
     * @throws CipherBlobException si le déchiffrement du blob a échoué.
     */
    public String getName()
            throws DataNotSetException, ParseBlobException,
                   SignBlobException, CipherBlobException {
        // Same lookup order as getEmail: fields first, then the blob.
        if (this.areDataSet) {
            return name;
        }
        if (this.isBlobSet) {
            this.uncipherBlob();
            this.verifyBlobSign();
            this.extractData();
            return name;
        }
        throw new DataNotSetException("Blob not found");
    }

    /**
     * Récupération de l'Autorité parente.
     *
     * @return Autorité parente demandée pour la signature.
     *
     * @throws DataNotSetException si le Blob ou les donnée ne sont pas définis.
     * @throws ParseBlobException si l'analyse du blob a échoué.
     * @throws SignBlobException si la vérification de la signature du blob a échoué.
     * @throws CipherBlobException si le déchiffrement du blob a échoué.
     */
    public String getAuthority()
            throws DataNotSetException, ParseBlobException,
                   SignBlobException, CipherBlobException {
        // Same lookup order as getEmail: fields first, then the blob.
        if (this.areDataSet) {
            return authority;
        }
        if (this.isBlobSet) {
            this.uncipherBlob();
            this.verifyBlobSign();
            this.extractData();
            return authority;
        }
        throw new DataNotSetException("Blob not found");
    }

    /**
     * Récupération des conditions d'utilisations formulées demandées pour
     * la signature.
     *
     * @return CUF demandées pour la signature.
     *
     * @throws DataNotSetException si le Blob ou les donnée ne sont pas définis.
     * @throws ParseBlobException si l'analyse du blob a échoué.
     * @throws SignBlobException si la vérification de la signature du blob a échoué.
     * @throws CipherBlobException si le déchiffrement du blob a échoué.
     */
    public String getCuf()
            throws DataNotSetException, ParseBlobException,
                   SignBlobException, CipherBlobException {
        // Same lookup order as getEmail: fields first, then the blob.
        if (this.areDataSet) {
            return cuf;
        }
        if (this.isBlobSet) {
            this.uncipherBlob();
            this.verifyBlobSign();
            this.extractData();
            return cuf;
        }
        throw new DataNotSetException("Blob not found");
    }

    /**
     * Récupération de l'URL de retour à la page de l'application vers laquelle
     * le signataire est renvoyé.
     *
     * @return L'URL de retour de l'application.
     *
     * @throws DataNotSetException si le Blob ou les donnée ne sont pas définis.
     * @throws ParseBlobException si l'analyse du blob a échoué.
     * @throws SignBlobException si la vérification de la signature du blob a échoué.
     * @throws CipherBlobException si le déchiffrement du blob a échoué.
     */
    public String getReturnUrl()
            throws DataNotSetException, ParseBlobException,
                   SignBlobException, CipherBlobException {
        // Same lookup order as getEmail: fields first, then the blob.
        if (this.areDataSet) {
            return returnUrl;
        }
        if (this.isBlobSet) {
            this.uncipherBlob();
            this.verifyBlobSign();
            this.extractData();
            return returnUrl;
        }
        throw new DataNotSetException("Blob not found");
    }

    /**
     * Récupération du "tag" associé à ce TransID.
     *
     * @return le tag associé à ce TransID.
     *
     * @throws DataNotSetException si le Blob ou les donnée ne sont pas définis.
     * @throws ParseBlobException si l'analyse du blob a échoué.
     * @throws SignBlobException si la vérification de la signature du blob a échoué.
     * @throws CipherBlobException si le déchiffrement du blob a échoué.
     */
    public String getTag()
            throws DataNotSetException, ParseBlobException,
                   SignBlobException, CipherBlobException {
        // Same lookup order as getEmail: fields first, then the blob.
        if (this.areDataSet) {
            return tag;
        }
        if (this.isBlobSet) {
            this.uncipherBlob();
            this.verifyBlobSign();
            this.extractData();
            return tag;
        }
        throw new DataNotSetException("Blob not found");
    }

    /**
     * Création du blob de requête : crée le blob à partir des données fournies
     * dans les paramètres de cette instance.
     *
     * @see #setName
     * @see #setAuthority
     * @see #setEmail
     * @see #setCuf
     * @see #setTransNum
     * @see #setReturnUrl
     * @see #setFilePath
     * @see #setTag
     *
     * @throws DataNotSetException si une donnée requise n'est pas renseignée
     *         ou si le fichier ne peut être lu.
     */
    @Override
    protected void makeBlob() throws DataNotSetException {
        // Vérification des données
        if (null == this.name) {
            throw new DataNotSetException("Name not found");
        }
        if (null == this.email) {
            throw new DataNotSetException("Email not found");
        }
        if (null == this.authority) {
            throw new DataNotSetException("Authority not found");
        }
        if (null == this.transNum) {
            throw new DataNotSetException("TransNum not found");
        }
        // The attachment comes either from filePath, which takes precedence, or from the fileName
        // and inputStream pair; a pair with only one half set fails here.
        if (null == this.filePath &&
                (null == this.fileName || null == this.inputStream)) {
            throw new DataNotSetException("FilePath, FileName or InputStream not found");
        }
        if (null == this.returnUrl) {
            throw new DataNotSetException("Return URL not found");
        }

        // Contruit le tableau d'octets contenant toutes les informations
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Each field is written as a TLV: one type byte, a 4-byte big-endian length, then the
        // value bytes. Example: a 5-byte name gives 0x21 00 00 00 05 followed by those 5 bytes.
        baos.write(BLOB_DATA_TYPE_NAME);
        byte[] bName = null;
        try {
            // Name, cuf and tag are encoded as UTF-8, and extractData decodes those three as
            // UTF-8; the other text fields use the platform default charset on both sides.
            bName = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new DataNotSetException("UTF-8 encoding not supported", e);
        }
        int lg = bName.length;
        // write(int) keeps only the low 8 bits, so these four calls emit the length most
        // significant byte first. Example: 300 gives 00 00 01 2C.
        baos.write((lg & 0xFF000000) >> 24);
        baos.write((lg & 0x00FF0000) >> 16);
        baos.write((lg & 0x0000FF00) >> 8);
        baos.write((lg & 0x000000FF) >> 0);
        baos.write(bName, 0, lg);

        baos.write(BLOB_DATA_TYPE_EMAIL);
        byte[] bEmail = this.email.getBytes();
        lg = bEmail.length;
        baos.write((lg & 0xFF000000) >> 24);
        baos.write((lg & 0x00FF0000) >> 16);
        baos.write((lg & 0x0000FF00) >> 8);
        baos.write((lg & 0x000000FF) >> 0);
        baos.write(bEmail, 0, lg);

        baos.write(BLOB_DATA_TYPE_AUTHORITY);
        byte[] bAuthority = this.authority.getBytes();
        lg = bAuthority.length;
        baos.write((lg & 0xFF000000) >> 24);
        baos.write((lg & 0x00FF0000) >> 16);
        baos.write((lg & 0x0000FF00) >> 8);
        baos.write((lg & 0x000000FF) >> 0);
        baos.write(bAuthority, 0, lg);

        // Optional: with cuf null no CUF TLV is written, and the decoder then never assigns cuf.
        if (null != this.cuf) {
            baos.write(BLOB_DATA_TYPE_CUF);
            byte[] bCuf = null;
            try {
                bCuf = cuf.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DataNotSetException("UTF-8 encoding not supported", e);
            }
            lg = bCuf.length;
            baos.write((lg & 0xFF000000) >> 24);
            baos.write((lg & 0x00FF0000) >> 16);
            baos.write((lg & 0x0000FF00) >> 8);
            baos.write((lg & 0x000000FF) >> 0);
            baos.write(bCuf, 0, lg);
        }

        // extractData dispatches on the type byte, so the order of TLVs inside the blob does not
        // matter to it.
        baos.write(BLOB_DATA_TYPE_TRANSNUM);
        byte[] bTransNum = this.transNum.getBytes();
        lg = bTransNum.length;
        baos.write((lg & 0xFF000000) >> 24);
        baos.write((lg & 0x00FF0000) >> 16);
        baos.write((lg & 0x0000FF00) >> 8);
        baos.write((lg & 0x000000FF) >> 0);
        baos.write(bTransNum, 0, lg);

        baos.write(BLOB_DATA_TYPE_URL);
        byte[] bReturnUrl = this.returnUrl.getBytes();
        lg = bReturnUrl.length;
        baos.write((lg & 0xFF000000) >> 24);
        baos.write((lg & 0x00FF0000) >> 16);
        baos.write((lg & 0x0000FF00) >> 8);
        baos.write((lg & 0x000000FF) >> 0);
        baos.write(bReturnUrl, 0, lg);

        // le TAG est facultatif
        if (null != this.tag) {
            baos.write(BLOB_DATA_TYPE_TAG);
            byte[] bTag = null;
            try {
                bTag = this.tag.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DataNotSetException("UTF-8 encoding not supported", e);
            }
            lg = bTag.length;
            baos.write((lg & 0xFF000000) >> 24);
            baos.write((lg & 0x00FF0000) >> 16);
            baos.write((lg & 0x0000FF00) >> 8);
            baos.write((lg & 0x000000FF) >> 0);
            baos.write(bTag, 0, lg);
        }

        // Récupération du nom du fichier
        if (null != filePath) {
            // Keeps only the part after the last '/' or '\'; with neither present, lastIndexOf
            // gives -1 and the whole path is kept. Example: "docs/a.pdf" gives "a.pdf".
            int iFileNameIdx =
                    Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
            String fileName = filePath.substring(iFileNameIdx + 1);

            baos.write(BLOB_DATA_TYPE_FILENAME);
            byte[] bFileName = fileName.getBytes();
            lg = bFileName.length;
            baos.write((lg & 0xFF000000) >> 24);
            baos.write((lg & 0x00FF0000) >> 16);
            baos.write((lg & 0x0000FF00) >> 8);
            baos.write((lg & 0x000000FF) >> 0);
            baos.write(bFileName, 0, lg);

            // Récupération du contenu du fichier
            try (InputStream is = new FileInputStream(filePath)) {
                // The file is opened before the type byte is written; an I/O failure aborts the
                // whole blob, so the partial buffer is never used.
                baos.write(BLOB_DATA_TYPE_FILE);
                lg = is.available();
                byte[] b = new byte[lg];
                is.read(b, 0, lg);

                lg = b.length;
                baos.write((lg & 0xFF000000) >> 24);
                baos.write((lg & 0x00FF0000) >> 16);
                baos.write((lg & 0x0000FF00) >> 8);
                baos.write((lg & 0x000000FF) >> 0);
                baos.write(b, 0, lg);
            } catch (IOException ioe) {
                throw new DataNotSetException("Error FilePath", ioe);
            }
        } else if (null != this.fileName && null != this.inputStream) {
            baos.write(BLOB_DATA_TYPE_FILENAME);
            byte[] bFileName = this.fileName.getBytes();
            lg = bFileName.length;
            baos.write((lg & 0xFF000000) >> 24);
            baos.write((lg & 0x00FF0000) >> 16);
            baos.write((lg & 0x0000FF00) >> 8);
            baos.write((lg & 0x000000FF) >> 0);
            baos.write(bFileName, 0, lg);

            // Récupération du contenu du fichier depuis un stream
            try {
                baos.write(BLOB_DATA_TYPE_FILE);
                // The stream is read from its current position to its end and is not closed here;
                // the caller keeps ownership of it.
                byte[] b = this.inputStream.readAllBytes();

                lg = b.length;
                baos.write((lg & 0xFF000000) >> 24);
                baos.write((lg & 0x00FF0000) >> 16);
                baos.write((lg & 0x0000FF00) >> 8);
                baos.write((lg & 0x000000FF) >> 0);
                baos.write(b, 0, lg);
            } catch (IOException ioe) {
                throw new DataNotSetException("Error FilePath", ioe);
            }
        }

        // Retourne le résultat
        plainBlob = baos.toByteArray();
    }

    /**
     * Récupération des données depuis le blob de requête : crée les paramètres
     * de cette instance à partir des données fournies dans le blob.
     *
     * @throws ParseBlobException si l'analyse du blob a échoué.
     */
    @Override
    protected void extractData() throws ParseBlobException {
        // plainBlob must hold the deciphered bytes; the getters fill it through uncipherBlob
        // before calling this.
        if (null == plainBlob) {
            throw new ParseBlobException("PlainBlob not found");
        }
        int iType;

        // Décoder chaque partie de l'objet (TLV)
        ByteArrayInputStream bais = new ByteArrayInputStream(plainBlob);
        byte[] pjBuffer = null;
        // Reads TLVs until the buffer is consumed; a later TLV of the same type overwrites the
        // earlier value.
        while (bais.available() > 0) {
            iType = bais.read(); // type
            if (-1 == iType) {
                throw new ParseBlobException("Unpredictable end of blob while reading type");
            }
            byte[] tLg = new byte[4];
            try {
                bais.read(tLg); // longueur
            } catch (IOException ioe) {
                throw new ParseBlobException("Unpredictable end of blob while reading length",
                                             ioe);
            }
            int iLg = 0;
            // Java bytes are signed, so adding 0x100 to negative ones maps them to 0..255 before
            // they are combined big-endian. Example: bytes 00 00 01 2C give 300.
            iLg = (tLg[0] + (tLg[0] < 0 ? 0x100 : 0));
            iLg <<= 8;
            iLg = iLg + (tLg[1] + (tLg[1] < 0 ? 0x100 : 0));
            iLg <<= 8;
            iLg = iLg + (tLg[2] + (tLg[2] < 0 ? 0x100 : 0));
            iLg <<= 8;
            iLg = iLg + (tLg[3] + (tLg[3] < 0 ? 0x100 : 0));
            byte[] bValue = new byte[iLg];
            try {
                bais.read(bValue); // valeur
            } catch (IOException ioe) {
                throw new ParseBlobException("Unpredictable end of blob while reading value",
                                             ioe);
            }
            switch (iType) {
                case BLOB_DATA_TYPE_TRANSNUM: {
                    this.transNum = new String(bValue);
                    break;
                }
                case BLOB_DATA_TYPE_FILENAME: {
                    this.fileName = new String(bValue);
                    break;
                }
                case BLOB_DATA_TYPE_FILE: {
                    // The content is only kept here and written out after every required field has
                    // been checked.
                    pjBuffer = bValue.clone();
                    break;
                }
                case BLOB_DATA_TYPE_NAME: {
                    try {
                        this.name = new String(bValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new ParseBlobException("UTF-8 encoding not supported", e);
                    }
                    break;
                }
                case BLOB_DATA_TYPE_AUTHORITY: {
                    this.authority = new String(bValue);
                    break;
                }
                case BLOB_DATA_TYPE_EMAIL: {
                    this.email = new String(bValue);
                    break;
                }
                case BLOB_DATA_TYPE_CUF: {
                    try {
                        this.cuf = new String(bValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new ParseBlobException("UTF-8 encoding not supported", e);
                    }
                    break;
                }
                case BLOB_DATA_TYPE_URL: {
                    this.returnUrl = new String(bValue);
                    break;
                }
                case BLOB_DATA_TYPE_TAG: {
                    try {
                        this.tag = new String(bValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new ParseBlobException("UTF-8 encoding not supported", e);
                    }
                    break;
                }

                default: {
                    // type inconnu : ignoré
                }
            } // end switch
        } // end while

        // Vérification des données
        if (null == this.name) {
            // These checks mirror makeBlob's requirements; cuf and tag stay optional.
            throw new ParseBlobException("Name not found");
        }
        if (null == this.email) {
            throw new ParseBlobException("Email not found");
        }
        if (null == this.authority) {
            throw new ParseBlobException("Authority not found");
        }
        if (null == this.transNum) {
            throw new ParseBlobException("TransNum not found");
        }

        if (null == this.returnUrl) {
            throw new ParseBlobException("Return URL not found");
        }

        // This checks for the File TLV content; the FileName TLV itself is not checked here.
        if (null == pjBuffer) {
            throw new ParseBlobException(" FileName not found");
        }

        try {
            // A caller-supplied outputStream takes precedence: the content goes there, filePath is
            // cleared and nothing is written to disk. The stream is left open.
            if (null != outputStream) {
                filePath = null;
                outputStream.write(pjBuffer);
            } else {
                // Only the base name from the blob is used, so a name sent as "a/b/c.pdf" is
                // written as c.pdf in the target directory.
                String outName = baseFileName(fileName);
                // Precedence is extractDir, then java.io.tmpdir; a separator is added to tmpdir
                // only when it does not already end with one. Example: "/tmp/" and "c.pdf" give
                // "/tmp/c.pdf".
                if (null != extractDir) {
                    filePath = extractDir + System.getProperty("file.separator")
                               + outName;
                } else if (System.getProperty("java.io.tmpdir").
                        endsWith(System.getProperty("file.separator"))) {
                    filePath = System.getProperty("java.io.tmpdir") + outName;
                } else {
                    filePath = System.getProperty("java.io.tmpdir") +
                               System.getProperty("file.separator") + outName;
                }
                // An existing file with the same name is overwritten.
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    fos.write(pjBuffer);
                }
            }
        } catch (IOException ioe) {
            throw new ParseBlobException("I/O error", ioe);
        }
        // Set only after the attachment has been written, so after a failed write the next getter
        // decodes the blob again.
        this.areDataSet = true;
    }

    /**
     * Extraction du nom de fichier seul, sans les éventuels répertoires.
     *
     * @param name Nom de fichier reçu dans le blob.
     * @return Le nom de fichier sans chemin.
     * @throws ParseBlobException si le nom de fichier n'est pas valide.
     */
    private static String baseFileName(String name) throws ParseBlobException {
        // A null name passes through as null instead of failing.
        if (null == name) {
            return null;
        }
        // Both separators are stripped whatever the platform, so names built on either system
        // reduce to their last segment.
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(idx + 1);
        // An empty base, "." and ".." would name the directory itself or its parent, so they are
        // rejected. Example: "dir/" leaves an empty base and fails.
        if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
            throw new ParseBlobException("Invalid file name");
        }
        return base;
    }

    /**
     * Récupération du blob de requête : si le blob n'a pas encore été construit,
     * le blob est crée à partir des données fournies dans les paramètres de cette
     * instance ; sinon le blob existant est renvoyé.
     *
     * @return le blob.
     *
     * @throws DataNotSetException si une donnée requise n'est pas renseignée
     *         ou si le fichier ne peut être lu.
     * @throws SignBlobException si la signature du blob a échoué.
     * @throws CipherBlobException si le chiffrement du blob a échoué.
     */
    @Override
    public byte[] getBlob()
            throws DataNotSetException, SignBlobException, CipherBlobException {
        // A cached ciphered blob is returned as is until a setter clears isBlobSet.
        if (this.isBlobSet) {
            return cipheredBlob;
        }
        if (this.areDataSet) {
            // Build, sign, then cipher: this mirrors the getters, which decipher first and verify
            // afterwards.
            this.makeBlob();
            this.signBlob();
            this.cipherBlob();
            return cipheredBlob;
        }
        throw new DataNotSetException("Blob not found");
    }

    /**
     * Ceci est une méthode de test qui s'utilise de la manière suivante :
     * <p>
     * <code>
     * <pre>
     * java com.tallavik.keynectis.quicksign.transid.RequestTransId
     *                                      appId
     *                                      svrId
     *                                      sprId
     *                                      nom
     *                                      email
     *                                      authority
     *                                      CUF
     *                                      returnUrl
     *                                      cipherCertFilepath
     *                                      signCertFilepath
     *                                      signCertFilepassword
     *                                      plainTextFilepath
     *                                      outputDir
     * </pre>
     * </code>
     *
     * @param args arguments de la ligne de commande : <code>AppId SvrId SprId
     *        Nom Email AC CUF ReturnUrl cipherCertFilePath signCertFilePath
     *        signCertFilePassword filepath res_dir</code>
     *        Pour avoir l'aide en ligne, ne mettre aucun paramètre.
     */
    public static void main(String[] args) {
        // With no arguments only the usage is printed; any other run reads 13 positional
        // arguments, at indices 0 to 12.
        if (0 == args.length) {
            System.out.println("Arguments:");
            System.out.println("\tAppId");
            System.out.println("\tSvrId");
            System.out.println("\tSprId");
            System.out.println("\tNom");
            System.out.println("\tEmail");
            System.out.println("\tAC");
            System.out.println("\tCUF");
            System.out.println("\tReturnUrl");
            System.out.println("\tChemin du certificat de chiffrement");
            System.out.println("\tChemin du p12 de signature");
            System.out.println("\tPassword du p12 de signature");
            System.out.println("\tChemin du fichier a signer");
            System.out.println("\trepertoire de sortie");
            System.out.println("\t");
            System.out.println("\t");
            return;
        }

        // With fewer than 13 arguments, indexing throws ArrayIndexOutOfBoundsException, which none
        // of the catch clauses below handle.
        String appId = args[0];
        String svrId = args[1];
        String sprId = args[2];
        String name = args[3];
        String email = args[4];
        String authority = args[5];
        String cuf = args[6];
        String returnUrl = args[7];
        String cipherCertFilepath = args[8];
        String signCertFilepath = args[9];
        String signCertFilePassword = args[10];
        String plainTextFilepath = args[11];
        String outputDir = args[12];

        try {
            String transNum = Util.transNumToString(appId, svrId, sprId);

            System.out.println("parametre utilise: TransNum = " + transNum);
            System.out.println("parametre utilise: Name = " + name);
            System.out.println("parametre utilise: Email = " + email);
            System.out.println("parametre utilise: Authority = " + authority);
            System.out.println("parametre utilise: Cuf = " + cuf);
            System.out.println("parametre utilise: ReturnUrl = " + returnUrl);
            System.out.println("parametre utilise: CipherCertFilepath = " +
                               cipherCertFilepath);
            System.out.println("parametre utilise: SignCertFilepath = " +
                               signCertFilepath);
            // The password value is never echoed.
            System.out.println("parametre utilise: SignCertFilepassword = ********");
            System.out.println("parametre utilise: PlainTextFilepath = " +
                               plainTextFilepath);
            System.out.println("parametre utilise: OutputDir = " + outputDir);

            RequestTransId rti = new RequestTransId();
            rti.setTransNum(transNum);
            rti.setName(name);
            rti.setEmail(email);
            rti.setAuthority(authority);
            // A command-line CUF is never null, so this run always writes the CUF TLV.
            rti.setCuf(cuf);
            rti.setReturnUrl(returnUrl);
            rti.setFilePath(plainTextFilepath);
            rti.setCipherCertFilePath(cipherCertFilepath);
            rti.setSignCertFilePath(signCertFilepath, signCertFilePassword);

            String b64blob = rti.getB64Blob();
            if (null != b64blob) {
                System.out.println("Blob = " + b64blob.substring(0, 30) + "..." +
                                   b64blob.substring(b64blob.length() - 30,
                                                     b64blob.length()));
            } else {
                System.out.println("Blob = <null>");
            }
            System.out.println();
            // Example: outputDir "out" and name "x" give out/Request_Blob_x.b64, holding the
            // Base64 text.
            FileOutputStream fos = new FileOutputStream(
                    outputDir + "/Request_Blob_" + name + ".b64");
            // Base64 text is ASCII, so its char count matches the number of bytes written.
            fos.write(b64blob.getBytes(), 0, b64blob.length());
            fos.close();
        } catch (QuickSignException e) {
            System.out.println("*** Exception inattendue: " + e.toString());
        } catch (FileNotFoundException e) {
            System.out.println("*** Exception inattendue: " + e.toString());
        } catch (IOException e) {
            System.out.println("*** Exception inattendue: " + e.toString());
        }
    }

}
