package com.tallavik.keynectis.quicksign.transid;

/**
 * Exception occured when blob cannot be signed
 *
 */
public class SignBlobException extends QuickSignException {

	/**
	 * Constructor
	 */
	public SignBlobException(){
		// getBlob in ResponseTransId declares this for signing, and its getters declare it for a
		// bad blob signature.
		super();
	}

	/**
	 * Constructor
	 * @param message message of the exception
	 */
	public SignBlobException(String message){
		super(message);
	}

	/**
	 * Constructor
	 * @param cause cause of the exception
	 */
	public SignBlobException(Throwable cause){
		super(cause);		
	}
	
	/**
	 * Constructor
	 * @param message message of the exception
	 * @param cause cause of the exception
	 */
	public SignBlobException(String message, Throwable cause){
		super(message, cause);
	}	

}
