package com.braretec.lib.connection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A byte link to a device. recv() is the only primitive read: it gives the next byte (0..255) or a
 * negative value once the receive timeout has passed without data. The other reads are built on
 * it and throw a CommConnectionException with TIMEOUT (8) instead.
 */
public interface ICommConnection {
	
	public void connect() throws CommConnectionException;
	
	public void disconnect() throws CommConnectionException;
	
	public boolean isConnected();
	
	/**
	 * @return receive timeout in milliseconds
	 */
	public int getRecvTimeout();
	
	public void setRecvTimeout(int recvTimeout) throws CommConnectionException;
	
	public void send(byte[] data) throws CommConnectionException;
	
	/**
	 * Sends the string's bytes in the platform default charset.
	 */
	public default void send(String data) throws CommConnectionException {
		send(data.getBytes());
	}
	
	/**
	 * @return the next byte (0..255), or a negative value when the receive timeout passes
	 */
	public int recv() throws CommConnectionException;
	
	/**
	 * Fills the whole buffer.
	 */
	public default void recv(byte[] buffer) throws CommConnectionException {
		recv(buffer, 0, buffer.length);
	}
	
	/**
	 * Reads exactly len bytes into buffer from off on.
	 */
	public default void recv(byte[] buffer, int off, int len) throws CommConnectionException {
		for (int i = 0; i < len; i++) {
			int c = recv();
			if (c < 0)
				throw new CommConnectionException(CommConnectionException.TIMEOUT, "Receive timeout");
			buffer[off + i] = (byte) c;
		}
	}
	
	/**
	 * Reads up to and including the first of the terminators.
	 * @return the text read, terminator included, one character a byte (ISO-8859-1)
	 */
	public default String recv(int[] terminators) throws CommConnectionException {
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		while (true) {
			int c = recv();
			if (c < 0)
				throw new CommConnectionException(CommConnectionException.TIMEOUT, "Receive timeout");
			ret.write(c);
			for (int t : terminators) {
				if (c == t)
					return new String(ret.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		}
	}
	
	public default String recv(int terminator) throws CommConnectionException {
		return recv(new int[]{terminator});
	}
}
