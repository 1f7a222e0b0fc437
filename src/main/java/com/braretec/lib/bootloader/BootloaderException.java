/*
 * Checked error for bootloader failures, constructible only within this package.
 */
package com.braretec.lib.bootloader;

public class BootloaderException extends Exception {
	BootloaderException(String message) {
		super(message);
	}
}
