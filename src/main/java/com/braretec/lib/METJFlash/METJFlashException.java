/*
 * Checked failure with a message; only code in this package can construct it.
 */
package com.braretec.lib.METJFlash;

public class METJFlashException extends Exception {
	METJFlashException(String message) {
		super(message);
	}

}
