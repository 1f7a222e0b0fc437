/*
 * Puts a device that is running firmware into its bootloader, then talks to that bootloader in
 * text commands: "V" for version data and "g" to start the firmware. initialize uses a single-pass
 * path on MpsTunnelConnection links and a retrying path on any other link. Both paths first let
 * DeviceFirmware settle the baud rate and probe with getInfo, and they only send BTL when that
 * probe times out. The retrying path then polls with "i" until a line "L\r" comes back. Along the
 * way it switches read timeouts and the TCP no-delay flag through the base-class helpers.
 */
package com.braretec.lib.bootloader;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.MpsTunnelConnection;
import com.braretec.lib.connection.SerialConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceFirmwareException;
import com.braretec.lib.firmware.DeviceInfo;

import java.util.Arrays;

public class ATMELBootloader extends Bootloader {

	public ATMELBootloader(ICommConnection connection) {
		super(connection);
	}
	
	private void initializeSimple(int firmwareBaudrate, int 
			bootloaderBaudrate) throws CommConnectionException, BootloaderException {
		DeviceFirmware fw = new DeviceFirmware(this.connection);
		// Four bytes is the length of the "OK!\r" and "OK! " replies compared below.
		byte[] buffer = new byte[4];
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		try {
			fw.guessBaudrate(firmwareBaudrate, bootloaderBaudrate);
		} catch (DeviceFirmwareException e) {
			throw new BootloaderException(e.getMessage());
		}
		try {
			/* try to detect the bootloader */
			if (this.getInfo() != null) {
				return;
			}
		} catch (CommConnectionException e) {
			// Only a TIMEOUT lets detection fall through to BTL; any other connection error is
			// rethrown.
			if (e.getErrorCode() != CommConnectionException.TIMEOUT) {
				throw e;
			}
			/* in case of timeout we continue */
		}
		// The plain BTL dispatch must be answered with "OK!\r". If it is not, a second dispatch
		// with the flag set must be answered with "OK! ", or the method fails.
		fw.dispatch("BTL", false);
		this.connection.recv(buffer);
		// Drains anything after the four reply bytes so that the next read starts on a fresh
		// reply.
		this.flushRecvBuffer();
		if (Arrays.equals(buffer, "OK!\r".getBytes())) {
			return;
		}
		fw.dispatch("BTL", true);
		this.connection.recv(buffer);
		this.flushRecvBuffer();
		if (Arrays.equals(buffer, "OK! ".getBytes())) {
			return;
		}
		throw new BootloaderException("Unexpected firmware responses!");
	}

	private void initializeCompatible(int firmwareBaudrate, int 
			bootloaderBaudrate) throws CommConnectionException, BootloaderException {
		// Allows up to 10 full attempts, each with up to 160 "i" polls.
		int attempts = 0;
		DeviceFirmware fw = new DeviceFirmware(this.connection);
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		while (attempts < 10) {
			int count = 0;
			this.setTcpNoDelay(false);
			try {
				fw.guessBaudrate(firmwareBaudrate, bootloaderBaudrate);
			} catch (DeviceFirmwareException e) {
				throw new BootloaderException(e.getMessage());
			}
			try {
				/* try to detect the bootloader */
				if (this.getInfo() != null) {
					return;
				}
			} catch (CommConnectionException e) {
				if (e.getErrorCode() != CommConnectionException.TIMEOUT) {
					throw e;
				}
				/* in case of timeout we continue */
			}
			this.setTcpNoDelay(true);
			// With no-delay on and a read timeout of 5, each short poll goes out at once and a
			// silent device fails fast.
			this.setTimeouts(5, 300);
			fw.dispatch("BTL", false);
			// Both BTL variants go out without their replies being read, and the polling loop
			// below skips any line that is not "L\r".
			fw.dispatch("BTL", true);
			// Only serial links change their baud rate; other links keep the rate the probe
			// settled on.
			if (this.connection instanceof SerialConnection && 
					((SerialConnection) this.connection).getBaudrate() != bootloaderBaudrate) {
				/* switch the serial connection to the bootloader baudrate */
				try {
					/* short pause before switching the baudrate */
					Thread.sleep(20);
				} catch (InterruptedException e) {
					/* ignore */
				}
				fw.setBaudrate(bootloaderBaudrate);
			}
			while (count < 160) {
				String resp;
				this.connection.send("i");
				try {
					resp = this.connection.recv(new int[]{0x0d});
				} catch (CommConnectionException e) {
					if (e.getErrorCode() != CommConnectionException.TIMEOUT) {
						this.setTcpNoDelay(false);
						throw e;
					}
				// A timed-out poll also uses up one of the 160 tries, so a device that stays
				// silent ends this attempt.
				count += 1;
				continue;
				}
				if (resp.equals("L\r")) {
					this.setTcpNoDelay(false);
					this.setTimeouts(500, 300);
					this.flushRecvBuffer();
					return;
				}
				count += 1;
			}
			// After a failed attempt the normal read timeout is restored and input drained, so the
			// next pass restarts from baud detection.
			this.setTimeouts(500, 300);
			this.flushRecvBuffer();
			attempts += 1;
		}
		throw new BootloaderException("Too many unsuccessful attempts to enter bootloader!");
	}
	
	public void initialize(int firmwareBaudrate, int 
			bootloaderBaudrate) throws CommConnectionException, BootloaderException {
		if (this.connection instanceof MpsTunnelConnection) {
			this.initializeSimple(firmwareBaudrate, bootloaderBaudrate);
		} else {
			this.initializeCompatible(firmwareBaudrate, bootloaderBaudrate);
		}
	}
	
	public void initializeNormallyAfterReset(int firmwareBaudrate, int 
			bootloaderBaudrate) throws CommConnectionException, BootloaderException {
		// This override waits with 200 rather than the base class's 500 before initialize.
		this.setTimeouts(200, 300);
		this.flushRecvBuffer(200);
		this.initialize(firmwareBaudrate, bootloaderBaudrate);
	}
	
	public DeviceInfo getInfo() throws CommConnectionException {
		DeviceInfo info = new DeviceInfo(DeviceInfo.State.BOOTLOADER);
		// The 31-byte reply holds the name in bytes 0-14, the hardware revision in 16-19 and the
		// firmware revision in 20-23. getBootloaderRevision reads its revision from bytes 25-26
		// and 28-29.
		byte[] buffer = new byte[31];
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		this.setTimeouts(1000, 300);
		this.connection.send("V\r");
		this.connection.recv(buffer);
		// A field containing any 0xff byte is taken as absent and leaves that DeviceInfo field
		// unset.
		if (this.isInfoValid(buffer, 0, 15)) {
			info.hardwareName = new String(buffer, 0, 15);
			// For example, a 15-character name ending in "F12" keeps only its first 12 characters,
			// while firmwareName below keeps all 15 characters trimmed.
			if (info.hardwareName.matches(".*F[0-9]{2}$")) {
				// strip the trailing firmware type (Fxx) from the hardware name
				info.hardwareName = info.hardwareName.substring(0, 12);
			}
			info.hardwareName = info.hardwareName.trim();
			info.firmwareName = new String(buffer, 0, 15).trim();	
		}
		if (this.isInfoValid(buffer, 16, 4)) {
			info.hardwareRevision = new String(buffer, 16, 4);
		}
		if (this.isInfoValid(buffer, 20, 4)) {
			info.firmwareRevision = new String(buffer, 20, 4);
		}
		return info;
	}

	public String getBootloaderRevision() throws CommConnectionException {
		byte[] buffer = new byte[31];
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		this.setTimeouts(1000, 300);
		this.connection.send("V\r");
		this.connection.recv(buffer);
		// Joins two 2-character pieces and skips byte 27; no 0xff check is done here.
		return new String(buffer, 25, 2) + new String(buffer, 28, 2);
	}

	public void startFirmware() throws CommConnectionException, BootloaderException {
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		this.setTimeouts(1000, 300);
		this.connection.send("g");
		// The bootloader must echo 'g' (0x67); any other value, including a negative one, raises
		// BootloaderException.
		if (this.connection.recv() != 0x67) {
			throw new BootloaderException("Unexpected bootloader response or timeout");
		}
	}
}
