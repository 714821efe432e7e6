/*
 * Checked root of the blob, data and cipher exceptions, so one catch covers them; each constructor
 * passes its message and cause straight to Exception.
 */
package com.tallavik.keynectis.quicksign.transid;

/**
 * Exception sous-classée par les autres exceptions
 */
public class QuickSignException extends Exception {

    public QuickSignException() {
        super();
    }

    public QuickSignException(String message) {
        super(message);
    }

    public QuickSignException(Throwable cause) {
        super(cause);
    }

    public QuickSignException(String message, Throwable cause) {
        super(message, cause);
    }
}
