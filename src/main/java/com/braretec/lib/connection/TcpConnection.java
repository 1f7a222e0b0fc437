/*
 * Keeps the host and port, and opens a socket on connect with the stored receive timeout as its
 * read timeout. Calling setRecvTimeout before connect only records the value. recv maps a socket
 * read timeout to -1, the signal the ICommConnection read helpers turn into a TIMEOUT error. End
 * of stream and other I/O errors raise CommConnectionException with the TCP code. A non-null
 * socket is the connected state, and MpsTunnelConnection uses all of this unchanged.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Connection to a device over TCP.
 */
public class TcpConnection implements ICommConnection {
	
	private String host;
	private int port;
	private int recvTimeout = 1000;
	private Socket socket = null;
	private InputStream in;
	private OutputStream out;
	
	public TcpConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	@Override
	public void connect() throws CommConnectionException {
		try {
			socket = new Socket(host, port);
			socket.setSoTimeout(recvTimeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			// Reset so that isConnected is false when any step after socket creation fails.
			socket = null;
			throw new CommConnectionException(CommConnectionException.TCP, "Could not connect to " + host + ":" + port + ": " + e.getMessage());
		}
	}
	
	@Override
	public void disconnect() throws CommConnectionException {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.TCP, e.getMessage());
		} finally {
			// Cleared in finally, so the connection counts as closed even when close throws.
			socket = null;
		}
	}
	
	@Override
	public boolean isConnected() {
		return socket != null;
	}
	
	@Override
	public int getRecvTimeout() {
		return recvTimeout;
	}
	
	@Override
	public void setRecvTimeout(int recvTimeout) throws CommConnectionException {
		this.recvTimeout = recvTimeout;
		if (socket == null)
			return;
		try {
			socket.setSoTimeout(recvTimeout);
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.TCP, e.getMessage());
		}
	}
	
	@Override
	public void send(byte[] data) throws CommConnectionException {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.TCP, e.getMessage());
		}
	}
	
	@Override
	public int recv() throws CommConnectionException {
		int c;
		try {
			c = in.read();
		} catch (SocketTimeoutException e) {
			// A timeout is not an error here. ICommConnection.recv(byte[], int, int) and
			// recv(int[]) turn this -1 into a TIMEOUT exception.
			return -1;
		} catch (IOException e) {
			throw new CommConnectionException(CommConnectionException.TCP, e.getMessage());
		}
		// read gives -1 only at end of stream. It is raised as a TCP error so a closed peer is
		// never mistaken for a timeout.
		if (c < 0)
			throw new CommConnectionException(CommConnectionException.TCP, "Connection closed by peer");
		return c;
	}
	
	/**
	 * @return the socket, or null until connected
	 */
	public Socket getSocket() {
		return socket;
	}
}
