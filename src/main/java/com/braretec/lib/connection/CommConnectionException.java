package com.braretec.lib.connection;

/**
 * A failed connection operation. The error code tells the kind of failure; callers check for
 * TIMEOUT (8) to tell a receive timeout from a broken link.
 */
public class CommConnectionException extends Exception {
	
	public static final int TIMEOUT = 8;
	public static final int TCP = 10;
	public static final int RS232 = 18;
	public static final int USB = 34;
	
	private int errorCode;
	private String errorDescription;
	
	public CommConnectionException(int errorCode, String errorDescription) {
		super(errorDescription);
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorDescription() {
		return errorDescription;
	}
}
