/*
 * Serves one loopback connection at a time on a daemon thread, passing each received byte to
 * receive, which holds the object's lock and picks a path by the bootloader flag. In firmware
 * mode, bytes gather into a line up to CR; a trailing hex CRC-16 of the text before it switches on
 * CRC mode for the reply, and BTL turns the bootloader on. In bootloader mode, binary frames are
 * checked by CRC-16 and answered as command|0x80, a return code, any payload and the CRC low byte
 * first; WRITE appends to flash, while 0x41, or ATMEL 'g', goes back to firmware.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a reader device, so that the library's own code runs without one. It is not the
 * device: it answers on 127.0.0.1, one connection at a time, as the running firmware (text
 * commands, plain and in CRC mode) and as the MKU, CC253X or ATMEL bootloader, in the byte formats
 * that the library sends and expects. WRITE frames ([0x02][n][n bytes][CRC]) append to its flash.
 * Usage: DeviceStandIn KIND PORT [--bootloader]
 */
public class DeviceStandIn {
	
	public static final String HARDWARE_NAME = "DEMO-READER";
	public static final String HARDWARE_REVISION = "0120";
	public static final String FIRMWARE_NAME = "DEMO-FW";
	public static final String FIRMWARE_REVISION = "0315";
	public static final String SERIAL_NUMBER = "SN00000000004711";
	public static final String BOOTLOADER_REVISION = "0207";
	
	public enum Kind { MKU, CC253X, ATMEL }
	
	private static final int SUCCESS = 0x00, FAILURE = 0x01, INVALID_COMMAND = 0x02, CRC_ERROR = 0x03, HW_MATCH = 0x06;
	private static final int WRITE = 0x02;
	
	private final Kind kind;
	private final ServerSocket server;
	private boolean bootloader;
	/** Stored identity of the unified bootloaders; all 0xFF while unset. */
	public byte[] serialNumber = text(SERIAL_NUMBER, 16);
	public byte[] hardwareName = text(HARDWARE_NAME, 16);
	public byte[] hardwareRevision = text(HARDWARE_REVISION, 4);
	private final ByteArrayOutputStream flash = new ByteArrayOutputStream();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final StringBuilder line = new StringBuilder();
	private OutputStream out;
	
	public DeviceStandIn(Kind kind, int port, boolean bootloader) throws IOException {
		this.kind = kind;
		this.bootloader = bootloader;
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		log("listening on 127.0.0.1:" + getPort());
		Thread thread = new Thread(this::serve, "device stand-in");
		thread.setDaemon(true);
		thread.start();
	}
	
	public static void main(String[] args) throws Exception {
		new DeviceStandIn(Kind.valueOf(args[0]), Integer.parseInt(args[1]), args.length > 2 && args[2].equals("--bootloader"));
		Thread.currentThread().join();
	}
	
	public int getPort() {
		return server.getLocalPort();
	}
	
	public synchronized byte[] getFlash() {
		return flash.toByteArray();
	}
	
	public synchronized boolean isBootloader() {
		return bootloader;
	}
	
	public void close() throws IOException {
		server.close();
	}
	
	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				log("connected, " + (bootloader ? "bootloader" : "firmware") + " running");
				socket.setTcpNoDelay(true);
				// a frame that stalls for longer than this is dropped, as on a UART timeout
				socket.setSoTimeout(100);
				InputStream in = socket.getInputStream();
				out = socket.getOutputStream();
				while (true) {
					int b;
					try {
						b = in.read();
					} catch (SocketTimeoutException e) {
						frame.reset();
						continue;
					}
					if (b < 0)
						break;
					receive(b);
				}
			} catch (IOException e) {
				// connection or server closed
			}
			frame.reset();
			line.setLength(0);
		}
	}
	
	private synchronized void receive(int b) throws IOException {
		if (!bootloader)
			firmware(b);
		else if (frame.size() > 0 || payloadLength(b) >= 0)
			frameByte(b);
		else if (kind == Kind.MKU)
			reply(b, INVALID_COMMAND);
		else if (b == 'i')
			send("L\r");
		else if (kind == Kind.CC253X && b == 'k')
			send("IPS_BTL\r");
		else if (kind == Kind.ATMEL && b == 'V')
			send(String.format("%-12sF01\r%s%s %s.%s\r", HARDWARE_NAME, HARDWARE_REVISION, FIRMWARE_REVISION,
					BOOTLOADER_REVISION.substring(0, 2), BOOTLOADER_REVISION.substring(2)));
		else if (kind == Kind.ATMEL && b == 'g') {
			send("g");
			enterFirmware();
		}
	}
	
	/* ============================== firmware ============================== */
	
	private void firmware(int b) throws IOException {
		if (b != '\r') {
			line.append((char) b);
			return;
		}
		String command = line.toString();
		line.setLength(0);
		int space = command.lastIndexOf(' ');
		boolean crcMode = space >= 0 && command.substring(space + 1).equals(hex(command.substring(0, space + 1)));
		if (crcMode)
			command = command.substring(0, space);
		String reply = answer(command);
		if (crcMode)
			reply += " " + hex(reply + " ");
		send(reply + "\r");
		if (command.equals("BTL")) {
			bootloader = true;
			log("BTL: bootloader running");
		}
	}
	
	private String answer(String command) {
		String fw = String.format("%-16s%s", FIRMWARE_NAME, FIRMWARE_REVISION);
		String hw = new String(hardwareName, StandardCharsets.ISO_8859_1) + new String(hardwareRevision, StandardCharsets.ISO_8859_1);
		switch (command) {
			case "BTL": return "OK!";
			case "RSN": return new String(serialNumber, StandardCharsets.ISO_8859_1);
			case "RFW": return fw;
			case "RHW": return hw;
		}
		if (kind != Kind.CC253X)
			return "UCO";
		switch (command) {
			case "REV": return fw;
			case "HWR": return hw;
			default: return "ERR";
		}
	}
	
	/* ============================= bootloader ============================= */
	
	/**
	 * @return payload length of a frame that starts with this command byte, WRITE's being
	 *         variable, or -1 for a byte that starts no frame
	 */
	private int payloadLength(int command) {
		if (kind == Kind.ATMEL)
			return command == WRITE ? 0 : -1;
		switch (command) {
			case 0x01: case 0x43: case 0x44: return 16;
			case 0x45: return 4;
			case WRITE: case 0x03: case 0x04: case 0x05: case 0x06: case 0x07: case 0x0C: case 0x41: return 0;
			case 'i': return kind == Kind.MKU ? 0 : -1;
			default: return -1;
		}
	}
	
	private void frameByte(int b) throws IOException {
		frame.write(b);
		byte[] f = frame.toByteArray();
		int command = f[0] & 0xff;
		int length = command != WRITE ? 3 + payloadLength(command) : f.length < 2 ? -1 : 4 + (f[1] & 0xff);
		if (f.length != length)
			return;
		frame.reset();
		byte[] payload = Arrays.copyOfRange(f, 1, f.length - 2);
		if (crc(f, f.length - 2) != ((f[f.length - 2] & 0xff) | (f[f.length - 1] & 0xff) << 8)) {
			reply(command, CRC_ERROR);
			return;
		}
		switch (command) {
			case 0x01:
				reply(command, Arrays.equals(payload, hardwareName) ? SUCCESS : HW_MATCH);
				break;
			case WRITE:
				flash.write(payload, 1, payload.length - 1);
				log("WRITE: " + (payload.length - 1) + " bytes, flash now " + flash.size());
				reply(command, SUCCESS);
				break;
			case 0x03: reply(command, SUCCESS, serialNumber); break;
			case 0x04: reply(command, SUCCESS, hardwareName); break;
			case 0x05: reply(command, SUCCESS, hardwareRevision); break;
			case 0x06: reply(command, SUCCESS, text(FIRMWARE_NAME, 16)); break;
			case 0x07: reply(command, SUCCESS, text(FIRMWARE_REVISION, 4)); break;
			case 0x0C: reply(command, SUCCESS, text(BOOTLOADER_REVISION, 4)); break;
			case 0x43:
				serialNumber = payload;
				log("WRITE_SN: " + new String(payload, StandardCharsets.ISO_8859_1));
				reply(command, SUCCESS);
				break;
			case 0x44:
				// a stored value is written once
				boolean unset = isUnset(hardwareName);
				if (unset)
					hardwareName = payload;
				reply(command, unset ? SUCCESS : FAILURE);
				break;
			case 0x45:
				unset = isUnset(hardwareRevision);
				if (unset)
					hardwareRevision = payload;
				reply(command, unset ? SUCCESS : FAILURE);
				break;
			case 0x41:
				reply(command, SUCCESS);
				enterFirmware();
				break;
			default: /* 'i' */
				reply(command, SUCCESS);
		}
	}
	
	private void enterFirmware() {
		bootloader = false;
		log(String.format("firmware running, flash %d bytes, CRC %04X", flash.size(), crc(flash.toByteArray(), flash.size())));
	}
	
	private void reply(int command, int returnCode, byte... payload) throws IOException {
		byte[] r = new byte[payload.length + 4];
		r[0] = (byte) (command | 0x80);
		r[1] = (byte) returnCode;
		System.arraycopy(payload, 0, r, 2, payload.length);
		int crc = crc(r, r.length - 2);
		r[r.length - 2] = (byte) crc;
		r[r.length - 1] = (byte) (crc >> 8);
		out.write(r);
	}
	
	/* =============================== helpers ============================== */
	
	private void send(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}
	
	private void log(String message) {
		System.out.println("[" + kind + " stand-in] " + message);
	}
	
	private static boolean isUnset(byte[] value) {
		for (byte b : value) {
			if (b != (byte) 0xff)
				return false;
		}
		return true;
	}
	
	private static byte[] text(String value, int length) {
		return String.format("%-" + length + "s", value).getBytes(StandardCharsets.ISO_8859_1);
	}
	
	private static String hex(String text) {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		return String.format("%04X", crc(b, b.length));
	}
	
	/** CRC-16 as the device computes it: reflected polynomial 0x8408, start 0xFFFF. */
	private static int crc(byte[] data, int length) {
		int crc = 0xffff;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		}
		return crc;
	}
}
