package com.tallavik.keynectis.quicksign.transid;

/**
 * Exception indiquant que le TransID ne contient pas toutes les informations
 * requises.
 */
public class DataNotSetException extends QuickSignException {

    /**
     * Thrown when a required field is null in makeBlob, or when neither setters nor a blob
     * supplied data.
     */
    public DataNotSetException() {
        super();
    }

    public DataNotSetException(String message) {
        super(message);
    }

    public DataNotSetException(Throwable cause) {
        super(cause);
    }

    public DataNotSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
