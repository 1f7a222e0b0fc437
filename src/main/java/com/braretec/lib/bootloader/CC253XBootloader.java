/*
 * Enters the bootloader for this device type. After DeviceFirmware settles the baud rate, it sends
 * "k" and reads carriage-return-terminated lines. An "IPS_BTL" line means the bootloader is
 * already active. An "ERR" or "CONFIG MODE" line leads to sending BTL, switching to the bootloader
 * baud rate and requiring "IPS_BTL" in reply to a fresh "k".
 */
package com.braretec.lib.bootloader;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceFirmwareException;

public class CC253XBootloader extends UnifiedBootloader {

	public CC253XBootloader(ICommConnection connection) {
		super(connection);
	}
	
	@Override
	public void initialize(int firmwareBaudrate, int bootloaderBaudrate) 
			throws CommConnectionException, BootloaderException {
		String resp;
		DeviceFirmware fw = new DeviceFirmware(this.connection);
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		try {
			/* first we try the current firmware baudrate */
			fw.guessBaudrate(firmwareBaudrate, bootloaderBaudrate);
		} catch (DeviceFirmwareException e) {
			throw new BootloaderException(e.getMessage());
		}
		this.setTimeouts(1000, 300);
		this.flushRecvBuffer();
        this.connection.send("k\r"); /* check if we are actually in firmware */
        // Reads up to 1000 lines and skips any that match no case. If none match, the method fails
        // below.
        for (int i = 0; i < 1000; i++) {
			resp = this.connection.recv(new int[]{0x0d});
			switch (resp) {
				case "IPS_BTL\r":
					/* already in bootloader */
					this.flushRecvBuffer();
					return;
				case "ERR\r":
				case "CONFIG MODE\r":
					/* enter bootloader */
					this.connection.send("BTL\r");
					// The short timeout of 20 makes the flush of the "OK!" reply end soon after it
					// arrives.
					this.setTimeouts(20, 300);
					/* flush 'OK!' */
					this.flushRecvBuffer();
					/* try to switch baudrate if needed */
					try {
						fw.guessBaudrate(bootloaderBaudrate);
					} catch (DeviceFirmwareException e) {
						throw new BootloaderException(e.getMessage());
					}
					this.connection.send("k\r");
					resp = this.connection.recv(new int[]{0x0d});
					// After the baud switch, only an exact "IPS_BTL\r" line is accepted.
					if (!resp.equals("IPS_BTL\r")) {
						throw new BootloaderException("Invalid bootloader response!");
					}
					return;
			}
		}
		throw new BootloaderException("Unexpected firmware/bootloader response!");
	}

}
