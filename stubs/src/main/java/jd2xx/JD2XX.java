package jd2xx;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Stand-in for jd2xx, the Java binding of FTDI's D2XX driver, which needs the driver and a USB
 * device. It keeps the members of the real API that the library calls. "Opening" a device
 * connects to 127.0.0.1 at the port named by the system property jd2xx.port, where the device
 * stand-in listens. Bytes are read and written as the driver does, honouring the read timeout;
 * baud rate and data characteristics are only recorded.
 */
public class JD2XX {
	
	public static final int BITS_8 = 8;
	public static final int STOP_BITS_1 = 0;
	public static final int PARITY_NONE = 0;
	
	private Socket socket = null;
	private int readTimeout = 0;
	private int baudRate;
	private int wordLength, stopBits, parity;
	
	public void openBySerialNumber(String name) throws IOException {
		Integer port = Integer.getInteger("jd2xx.port");
		if (port == null)
			throw new IOException("No device with serial number " + name + " (jd2xx.port is not set)");
		socket = new Socket("127.0.0.1", port);
		socket.setTcpNoDelay(true);
	}
	
	public void close() throws IOException {
		if (socket != null)
			socket.close();
		socket = null;
	}
	
	public void setBaudRate(int baudRate) throws IOException {
		this.baudRate = baudRate;
	}
	
	public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws IOException {
		this.wordLength = wordLength;
		this.stopBits = stopBits;
		this.parity = parity;
	}
	
	/**
	 * @param readTimeout read timeout in ms, 0 waits forever
	 * @param writeTimeout write timeout in ms (a socket write does not time out)
	 */
	public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
		this.readTimeout = readTimeout;
	}
	
	/**
	 * Reads until length bytes have come or the read timeout has passed.
	 * @return number of bytes actually read
	 */
	public int read(byte[] bytes, int offset, int length) throws IOException {
		InputStream in = open().getInputStream();
		long deadline = System.currentTimeMillis() + readTimeout;
		int n = 0;
		while (n < length) {
			long left = deadline - System.currentTimeMillis();
			if (readTimeout > 0 && left <= 0)
				break;
			socket.setSoTimeout(readTimeout > 0 ? (int) left : 0);
			int r;
			try {
				r = in.read(bytes, offset + n, length - n);
			} catch (SocketTimeoutException e) {
				break;
			}
			if (r < 0)
				throw new IOException("Device disconnected");
			n += r;
		}
		return n;
	}
	
	/**
	 * @return number of bytes actually written
	 */
	public int write(byte[] bytes, int offset, int length) throws IOException {
		open().getOutputStream().write(bytes, offset, length);
		return length;
	}
	
	private Socket open() throws IOException {
		if (socket == null)
			throw new IOException("Device not opened");
		return socket;
	}
}
