/*
 * Base for the device-specific bootloader drivers, holding the shared connection. It gives
 * subclasses helpers to set timeouts, toggle TCP no-delay, drain pending input and reject info
 * fields padded with 0xff. Subclasses supply initialize, getInfo, getBootloaderRevision and
 * startFirmware. initializeNormallyAfterReset drains input before calling initialize, and
 * initializeAfterReset polls with "i" at the bootloader baud rate.
 */
package com.braretec.lib.bootloader;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UsbConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceInfo;

import java.net.SocketException;

public abstract class Bootloader {
	
	protected ICommConnection connection;
	
	/* ============================ constructors ============================ */
	
	protected Bootloader(ICommConnection connection) {
		this.connection = connection;
	}
	
	/* ======================== protected methods =========================== */
	
	protected void setTimeouts(int readTimeout, int writeTimeout) throws CommConnectionException {
		this.connection.setRecvTimeout(readTimeout);
		// The write timeout only reaches UsbConnection; other connections ignore it.
		if (this.connection instanceof UsbConnection) {
			((UsbConnection) this.connection).setSendTimeout(writeTimeout);
		}
	}
	
	protected void setTcpNoDelay(boolean on) {
		if (this.connection instanceof TcpConnection) {
			TcpConnection c = (TcpConnection) this.connection;
			try {
				// No-delay is best effort: a missing socket is skipped and a SocketException is
				// swallowed.
				if (c.getSocket() != null) {
					c.getSocket().setTcpNoDelay(on);
				}
			} catch (SocketException e) {}
		}
	}
	
	protected void flushRecvBuffer(int hardTimeout) throws CommConnectionException {
		long startTime = System.nanoTime();
        // Reads one byte at a time until recv gives a negative value or hardTimeout milliseconds
        // have passed, so a device that keeps sending cannot hold the loop forever.
        while (this.connection.recv() >= 0 && 
        		((System.nanoTime() - startTime) / 1000000) < hardTimeout) {}
	}
	
	protected void flushRecvBuffer() throws CommConnectionException {
		this.flushRecvBuffer(1000);
	}
	
	protected boolean isInfoValid(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
		    // Any 0xff byte in the range makes the whole field invalid.
		    if (data[i] == (byte) 0xff) {
		        return false;
		    }
		}
		return true;
	}
	
	protected boolean isInfoValid(byte[] data) {
		return this.isInfoValid(data, 0, data.length);
	}

	/* ========================== public methods ============================ */

	public void initializeAfterReset(int bootloaderBaudrate) 
			throws CommConnectionException, BootloaderException {
		int c;
		DeviceFirmware fw = new DeviceFirmware(this.connection);
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		this.setTcpNoDelay(true);
		fw.setBaudrate(bootloaderBaudrate);
		// A read timeout of 5 lets each unanswered poll end quickly.
		this.setTimeouts(5, 300);
		// The loop ends only on the expected reply or on an exception from send or recv.
		do {
			this.connection.send("i");
			c = this.connection.recv();
			if (c >= 0 && c == 0x4c) { /* 'L' */
				c = this.connection.recv();
				// An 'L' followed by a carriage return, or by no further byte, counts as entering
				// the bootloader.
				if (c < 0 || c == 0x0d) { /* '\r' */
					this.setTcpNoDelay(false);
					return;
				}
			}
		} while (true);
	}
	
	public abstract void initialize(int firmwareBaudrate, int 
			bootloaderBaudrate) throws CommConnectionException, BootloaderException;
	
	public void initializeNormallyAfterReset(int firmwareBaudrate, int 
			bootloaderBaudrate) throws CommConnectionException, BootloaderException {
		this.setTimeouts(500, 300);
		this.flushRecvBuffer(500);
		this.initialize(firmwareBaudrate, bootloaderBaudrate);
	}
	
	public abstract DeviceInfo getInfo() throws CommConnectionException;

	public abstract String getBootloaderRevision() throws CommConnectionException;
	
	public abstract void startFirmware() 
			throws CommConnectionException, BootloaderException;

	/* ========================= getters & setters ========================== */
	
	public ICommConnection getConnection() {
		return connection;
	}

}
