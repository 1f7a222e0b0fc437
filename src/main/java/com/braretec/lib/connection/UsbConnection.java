/*
 * Opens a JD2XX device by serial number, sets the recorded baud rate, 8N1 framing and both
 * timeouts, and keeps it in jd once set up. The receive timeout (inherited, 1000 by default) and
 * the send timeout (300) are stored apart. applyTimeouts pushes them together whenever either
 * changes on an open device. Reads take one byte per call, and a short read is the timeout signal.
 */
package com.braretec.lib.connection;

import java.io.IOException;

import jd2xx.JD2XX;

/**
 * FTDI USB serial chip, chosen by its serial number, through the D2XX driver (jd2xx), 8 data bits,
 * 1 stop bit, no parity.
 */
public class UsbConnection extends SerialConnection {
	
	private String serialNumber;
	private int sendTimeout = 300;
	private JD2XX jd = null;
	
	public UsbConnection(String serialNumber, int baudrate) {
		super(baudrate);
		this.serialNumber = serialNumber;
	}
	
	@Override
	public void connect() throws CommConnectionException {
		JD2XX device = new JD2XX();
		try {
			device.openBySerialNumber(serialNumber);
			device.setBaudRate(getBaudrate());
			device.setDataCharacteristics(JD2XX.BITS_8, JD2XX.STOP_BITS_1, JD2XX.PARITY_NONE);
			// Both timeouts go in one call, so a later change to either must resend both, as
			// applyTimeouts does.
			device.setTimeouts(recvTimeout, sendTimeout);
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.USB, "Could not open USB device " + serialNumber + ": " + e.getMessage());
		}
		// Assigned only after every setup call succeeded, so after a failure isConnected stays
		// false.
		jd = device;
	}
	
	@Override
	public void disconnect() throws CommConnectionException {
		if (jd == null)
			return;
		try {
			jd.close();
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.USB, e.getMessage());
		} finally {
			// Cleared in finally, so the device counts as closed even when close throws.
			jd = null;
		}
	}
	
	@Override
	public boolean isConnected() {
		return jd != null;
	}
	
	@Override
	public void setRecvTimeout(int recvTimeout) throws CommConnectionException {
		this.recvTimeout = recvTimeout;
		applyTimeouts();
	}
	
	public void setSendTimeout(int sendTimeout) throws CommConnectionException {
		this.sendTimeout = sendTimeout;
		applyTimeouts();
	}
	
	/**
	 * While nothing is open the values are only stored, and connect applies them.
	 */
	private void applyTimeouts() throws CommConnectionException {
		if (jd == null)
			return;
		try {
			jd.setTimeouts(recvTimeout, sendTimeout);
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.USB, e.getMessage());
		}
	}
	
	@Override
	public void send(byte[] data) throws CommConnectionException {
		try {
			// A short write is raised with the USB code, not TIMEOUT, so callers never take it for
			// a receive timeout.
			if (jd.write(data, 0, data.length) != data.length)
				throw new CommConnectionException(CommConnectionException.USB, "Send timeout");
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.USB, e.getMessage());
		}
	}
	
	@Override
	public int recv() throws CommConnectionException {
		byte[] b = new byte[1];
		try {
			// Fewer than one byte means the receive timeout passed, reported as -1 per the recv
			// contract.
			if (jd.read(b, 0, 1) < 1)
				return -1;
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.USB, e.getMessage());
		}
		// Masks the signed byte into 0..255, e.g. stored -1 is returned as 255, so data never
		// looks like the negative timeout value.
		return b[0] & 0xff;
	}
	
	/**
	 * @return the open device, or null until connected
	 */
	public JD2XX getJD2XX() {
		return jd;
	}
}
