/*
 * Opens a named serial port through gnu.io with the recorded baud rate and fixed 8N1 framing, and
 * keeps its streams for sends and reads. The receive timeout lives in the inherited recvTimeout
 * field. It is pushed into the port at connect and again whenever it changes on an open port, so
 * it may be set before or after connecting. A non-null serialPort is the connected state.
 */
package com.braretec.lib.connection;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RS-232 port through gnu.io, 8 data bits, 1 stop bit, no parity.
 */
public class Rs232Connection extends SerialConnection {
	
	private String portName;
	private SerialPort serialPort = null;
	private InputStream in;
	private OutputStream out;
	
	public Rs232Connection(String portName, int baudrate) {
		super(baudrate);
		this.portName = portName;
	}
	
	@Override
	public void connect() throws CommConnectionException {
		try {
			// The owner name is the class name, and open waits up to 2000 ms for the port to
			// become free.
			SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open(getClass().getName(), 2000);
			port.setSerialPortParams(getBaudrate(), getDataBit(), getStopBit(), getParity());
			port.enableReceiveTimeout(recvTimeout);
			in = port.getInputStream();
			out = port.getOutputStream();
			// Assigned only after every setup step succeeded, so a failed connect leaves
			// isConnected false.
			serialPort = port;
		} catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException e) {
			// All four failure kinds collapse into the RS232 code, with the port name in the text.
			throw new CommConnectionException(CommConnectionException.RS232, "Could not open " + portName + ": " + e);
		}
	}
	
	@Override
	public void disconnect() {
		if (serialPort != null)
			serialPort.close();
		// Cleared so that a second disconnect, or isConnected, sees the port as closed.
		serialPort = null;
	}
	
	@Override
	public boolean isConnected() {
		return serialPort != null;
	}
	
	@Override
	public void setRecvTimeout(int recvTimeout) throws CommConnectionException {
		this.recvTimeout = recvTimeout;
		// Before connect the value is only stored; connect applies it.
		if (serialPort == null)
			return;
		try {
			serialPort.enableReceiveTimeout(recvTimeout);
		} catch (UnsupportedCommOperationException e) {
			throw new CommConnectionException(CommConnectionException.RS232, e.getMessage());
		}
	}
	
	@Override
	public void send(byte[] data) throws CommConnectionException {
		try {
			out.write(data);
			// Flushes so the bytes leave at once rather than waiting in a buffer.
			out.flush();
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.RS232, e.getMessage());
		}
	}
	
	@Override
	public int recv() throws CommConnectionException {
		try {
			// Returns read's result unchanged. Unlike TcpConnection, no end-of-stream check is
			// made here.
			return in.read();
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.RS232, e.getMessage());
		}
	}
	
	/**
	 * @return the open port, or null until connected
	 */
	public SerialPort getSerialPort() {
		return serialPort;
	}
	
	/**
	 * These three values are fed to setSerialPortParams in connect.
	 */
	public int getDataBit() {
		return SerialPort.DATABITS_8;
	}
	
	public int getStopBit() {
		return SerialPort.STOPBITS_1;
	}
	
	public int getParity() {
		return SerialPort.PARITY_NONE;
	}
}
