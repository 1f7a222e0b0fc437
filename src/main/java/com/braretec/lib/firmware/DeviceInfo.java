/*
 * Mutable holder for a device's state and identity strings, filled in by firmware or bootloader
 * queries.
 */
package com.braretec.lib.firmware;

public class DeviceInfo {
	public enum State {
		BOOTLOADER,
		FIRMWARE,
	}
	
	public State state;
	/**
	 * These fields stay null when a reply is missing, malformed or marked undefined.
	 */
	public String firmwareName;
	public String firmwareRevision;
	public String hardwareName;
	public String hardwareRevision;
	public String serialNumber;
	
	public DeviceInfo(State state) {
		this.state = state;
	}
}
