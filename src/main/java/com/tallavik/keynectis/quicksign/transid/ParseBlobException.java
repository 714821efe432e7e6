/*
 * Checked exception raised when a plain blob cannot be read back into fields: no blob, a missing
 * required TLV, an invalid file name or failed output.
 */
package com.tallavik.keynectis.quicksign.transid;

/**
 * Exception indiquant que l'analyse du Blob a échoué.
 */
public class ParseBlobException extends QuickSignException {

    public ParseBlobException() {
        super();
    }

    public ParseBlobException(String message) {
        super(message);
    }

    public ParseBlobException(Throwable cause) {
        super(cause);
    }

    public ParseBlobException(String message, Throwable cause) {
        super(message, cause);
    }
}
