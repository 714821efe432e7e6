package com.tallavik.keynectis.quicksign.transid;

/**
 * Exception indiquant que la tentative de chiffrement ou de déchiffrement a
 * échoué.
 */
public class CipherBlobException extends QuickSignException {

    /**
     * Signals that ciphering or deciphering the blob failed; callers can catch it through
     * QuickSignException.
     */
    public CipherBlobException() {
        super();
    }

    public CipherBlobException(String message) {
        super(message);
    }

    public CipherBlobException(Throwable cause) {
        super(cause);
    }

    public CipherBlobException(String message, Throwable cause) {
        super(message, cause);
    }
}
