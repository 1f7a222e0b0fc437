package com.braretec.lib.connection;

/**
 * Common base of the serial links. setBaudrate only records the rate; it is applied on connect,
 * or by DeviceFirmware.setBaudrate to an open port.
 */
public abstract class SerialConnection implements ICommConnection {
	
	private int baudrate;
	protected int recvTimeout = 1000;
	
	protected SerialConnection(int baudrate) {
		this.baudrate = baudrate;
	}
	
	public int getBaudrate() {
		return baudrate;
	}
	
	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}
	
	@Override
	public int getRecvTimeout() {
		return recvTimeout;
	}
}
