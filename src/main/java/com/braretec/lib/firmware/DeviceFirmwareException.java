/*
 * Checked exception thrown when no tried baudrate draws a plausible device reply.
 */
package com.braretec.lib.firmware;

public class DeviceFirmwareException extends Exception {
	DeviceFirmwareException(String message) {
		super(message);
	}
}
