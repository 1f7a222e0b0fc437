package com.braretec.lib.bootloader;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.firmware.CRC;
import com.braretec.lib.firmware.DeviceInfo;

import java.util.Arrays;

/**
 * Base class for bootloaders with unified protocol
 */
public abstract class UnifiedBootloader extends Bootloader {
	
	/**
	 * Command byte values sent as the first byte of every request frame; the char entries send
	 * their ASCII code.
	 */
	protected enum CommandCode {
		HANDSHAKE (0x01),
		WRITE (0x02),
		READ_SN (0x03),
		READ_HW_NAME (0x04),
		READ_HW_REV (0x05),
		READ_FW_NAME (0x06),
		READ_FW_REV (0x07),
		READ_FLASH_SIZE (0x08),
		ERASE (0x0A),
		READ_BTL_REV (0x0C),
		READ_BTL_NAME (0x0D),
		VALIDATE (0x0B),
		RESET (0x41),
		WRITE_FORCE (0x42),
		WRITE_SN (0x43),
		WRITE_HW_NAME (0x44),
		WRITE_HW_REV (0x45),
		HANDSHAKE_FORCE ('O'),
		I ('i'),
		;
		
		private int code;
		
		private CommandCode(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Status byte in the second position of every response frame; getFromCode maps it back and
	 * yields null for any value not listed here.
	 */
	protected enum ReturnCode {
		SUCCESS (0x00, "Success"),
		FAILURE (0x01, "Failure"),
		INVALID_COMMAND (0x02, "Invalid command"),
		CRC (0x03, "CRC error"),
		BLOCK_ID (0x04, "Invalid block number"),
		INVALID_CODE (0x05, "Invalid code"),
		HW_MATCH (0x06, "Invalid hardware"),
		FLASH_NOT_ERASED (0x07, "Flash not erased"),
		FLASH_TOO_SMALL (0x08, "Flash too small"),
		INVALID_CHAR (0x09, "Invalid character"),
		UART_TIMEOUT (0x0A, "UART timeout"),
		INVALID_CHIP (0x0B, "Invalid chip ID"),
		;
		
		private int code;
		private String description;
		
		private ReturnCode(int code, String description) {
			this.code = code;
			this.description = description;
		}
		
		@Override
		public String toString() {
			return String.format("%s (0x%02X)", description, code);
		}
		
		public static ReturnCode getFromCode(int code) {
			for (ReturnCode rc : ReturnCode.values()) {
				if (rc.code == code)
					return rc;
			}
			return null;
		}
	}
	
	protected UnifiedBootloader(ICommConnection connection) {
		super(connection);
	}
	
	/**
	 * Builds a request frame: [command][payload...][CRC low][CRC high]. The CRC covers the command
	 * byte and payload, so an empty payload gives a 3-byte frame.
	 */
	protected byte[] encodeCommand(CommandCode cmd, byte[] payload) {
		byte ret[] = new byte[1 + payload.length + 2];
		
		ret[0] = (byte) cmd.getCode();
		
		for (int i = 0; i < payload.length; i++)
			ret[1+i] = payload[i];
		
		// The CRC is stored little-endian, and decodeResponse checks replies the same way.
		int crc = CRC.get(ret, 0, ret.length-2);
		ret[ret.length-2] = (byte) (crc & 0xff);
		ret[ret.length-1] = (byte) (crc >> 8);
		
		return ret;
	}
	
	protected byte[] encodeCommand(CommandCode cmd, String payload) {
		// Uses the platform default charset, so one character maps to one byte only for ASCII
		// input.
		return encodeCommand(cmd, payload.getBytes());
	}
	
	protected byte[] encodeCommand(CommandCode cmd) {
		return encodeCommand(cmd, new byte[0]);
	}
	
	/**
	 * Decoded reply; command has the 0x80 bit cleared, and payload excludes the status byte and
	 * CRC.
	 */
	protected class Response {
		int command;
		ReturnCode rc;
		byte[] payload;
	}
	
	/**
	 * The frame must exactly fill data, because the CRC is taken from its last two bytes. Reply
	 * layout: [command][status][payload...][CRC low][CRC high]. Any CRC or status mismatch yields
	 * null rather than an exception.
	 */
	protected Response decodeResponse(byte[] data) {
		Response ret = new Response();
		
		// check CRC
		int crc = CRC.get(data, 0, data.length-2);
		if (data[data.length-2] != (byte) (crc & 0xff) || data[data.length-1] != (byte) (crc >> 8))
			return null; // invalid CRC -> ignore response
		
		// get command
		ret.command = (data[0] & 0xff) & ~0x80;
		
		// get return code
		ret.rc = ReturnCode.getFromCode(data[1]);
		if (ret.rc == null)
			return null; // invalid return code -> ignore response
		
		// get payload
		ret.payload = Arrays.copyOfRange(data, 2, data.length-2);
		
		return ret;
	}

	@Override
	public DeviceInfo getInfo() throws CommConnectionException {
		// Any failed or invalid reply below returns null rather than partly filled info.
		DeviceInfo info = new DeviceInfo(DeviceInfo.State.BOOTLOADER);
		
		if (!connection.isConnected())
			connection.connect();
		
		this.setTimeouts(1000, 300);
		
		// 20 bytes = 2 header + 16 payload + 2 CRC, fitting the 16-character name fields.
		byte buffer[] = new byte[20];
		Response response = null;
		
		// get hardware name from bootloader (macro: READ_HW_NAME)
		connection.send(encodeCommand(CommandCode.READ_HW_NAME));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null || response.rc != ReturnCode.SUCCESS)
			return null;
		
		if (isInfoValid(response.payload))
			info.hardwareName = new String(response.payload).trim();
		
		// get firmware name from bootloader (macro: READ_FW_NAME)
		connection.send(encodeCommand(CommandCode.READ_FW_NAME));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null || response.rc != ReturnCode.SUCCESS)
			return null;
		
		if (isInfoValid(response.payload))
			info.firmwareName = new String(response.payload).trim();
		
		// Revisions are 4 characters: 2 header + 4 payload + 2 CRC = 8 bytes.
		buffer = new byte[8];
		
		// get hardware revision from bootloader (macro: READ_HW_REV)
		connection.send(encodeCommand(CommandCode.READ_HW_REV));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null || response.rc != ReturnCode.SUCCESS)
			return null;
		
		if (isInfoValid(response.payload))
			info.hardwareRevision = new String(response.payload);
		
		// get firmware revision from bootloader (macro: READ_FW_REV)
		connection.send(encodeCommand(CommandCode.READ_FW_REV));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null || response.rc != ReturnCode.SUCCESS)
			return null;
		
		if (isInfoValid(response.payload))
			info.firmwareRevision = new String(response.payload);
		
		// get serial number from bootloader (macro: READ_SN)
		try {
			info.serialNumber = getSerialNumber();
		} catch (BootloaderException e) {
			return null;
		}
		
		return info;
	}
	
	@Override
	public String getBootloaderRevision() throws CommConnectionException {
		if (!connection.isConnected())
			connection.connect();
		
		this.setTimeouts(1000, 300);
		
		// 8 bytes = 2 header + 4-character revision + 2 CRC.
		byte buffer[] = new byte[8];
		Response response = null;
		
		// get bootloader revision from bootloader (macro: READ_BTL_REV)
		connection.send(encodeCommand(CommandCode.READ_BTL_REV));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null || response.rc != ReturnCode.SUCCESS)
			return null;
		
		return new String(response.payload);
	}
	
	/**
	 * Get the serial number from bootloader.
	 * @return the serial number or null if not set
	 * @throws CommConnectionException
	 * @throws BootloaderException
	 */
	public String getSerialNumber() throws CommConnectionException, BootloaderException {
		if (!connection.isConnected())
			connection.connect();
		
		this.setTimeouts(1000, 300);
		
		byte buffer[] = new byte[20];
		Response response = null;
		
		// send READ_SN command
		connection.send(encodeCommand(CommandCode.READ_SN));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null) {
			// invalid response from bootloader
			throw new BootloaderException("Invalid bootloader response");
		}
		
		if (response.rc != ReturnCode.SUCCESS) {
			// invalid return code from bootloader
			throw new BootloaderException("Invalid bootloader response: " + response.rc);
		}
		
		// A first byte of 0xFF marks an unset serial number.
		return (response.payload[0] & 0xff) == 0xff ? null : new String(response.payload);
	}
	
	/**
	 * Set the serial number in the bootloader.
	 * @param serialNumber new serial number
	 * @throws CommConnectionException
	 * @throws BootloaderException
	 * @throws IllegalArgumentException
	 */
	public void setSerialNumber(String serialNumber) throws CommConnectionException, BootloaderException, IllegalArgumentException {
		// sanity checks
		if (serialNumber.length() != 16)
			throw new IllegalArgumentException("Serial number must be 16 characters");
		
		if (!connection.isConnected())
			connection.connect();
		
		this.setTimeouts(1000, 300);
		
		// A write is acknowledged with an empty payload: 2 header + 2 CRC = 4 bytes.
		byte buffer[] = new byte[4];
		Response response = null;
		
		// send WRITE_SN command
		connection.send(encodeCommand(CommandCode.WRITE_SN, serialNumber));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null) {
			// invalid response from bootloader
			throw new BootloaderException("Invalid bootloader response");
		}
		
		if (response.rc != ReturnCode.SUCCESS) {
			// invalid return code from bootloader
			throw new BootloaderException("Invalid bootloader response: " + response.rc);
		}
	}
	
	/**
	 * Set the hardware name in the bootloader.
	 * @param hardwareName new hardware name
	 * @throws CommConnectionException
	 * @throws BootloaderException
	 * @throws IllegalArgumentException
	 */
	public void setHardwareName(String hardwareName) throws CommConnectionException, BootloaderException, IllegalArgumentException {
		// sanity checks
		if (hardwareName.length() > 16)
			throw new IllegalArgumentException("Hardware name too long");
		
		if (!connection.isConnected())
			connection.connect();
		
		this.setTimeouts(1000, 300);
		
		// expand string to fixed length of 16 characters
		hardwareName = String.format("%-16s", hardwareName);
		
		byte buffer[];
		Response response = null;
		
		// send WRITE_HW_NAME command
		connection.send(encodeCommand(CommandCode.WRITE_HW_NAME, hardwareName));
		buffer = new byte[4];
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		// A failed write is accepted silently when the stored value already equals the requested
		// one; only a different stored value raises an exception.
		if (response == null || response.rc != ReturnCode.SUCCESS)
		{
			// error setting the hardware name
			// check if hardware name is already set to the desired value
			connection.send(encodeCommand(CommandCode.READ_HW_NAME));
			buffer = new byte[20];
			connection.recv(buffer);
			response = decodeResponse(buffer);
			
			if (response == null) {
				// invalid response from bootloader
				throw new BootloaderException("Invalid bootloader response");
			}
			
			if (response.rc != ReturnCode.SUCCESS) {
				// invalid return code from bootloader
				throw new BootloaderException("Invalid bootloader response: " + response.rc);
			}
			
			if (!hardwareName.equals(new String(response.payload))) {
				// hardware name already set to a different value
				// -> raise exception
				throw new BootloaderException("Hardware name already set to a different value");
			}
		}
	}
	
	/**
	 * Set the hardware revision in the bootloader.
	 * @param hardwareRevision new hardware revision
	 * @throws CommConnectionException
	 * @throws BootloaderException
	 * @throws IllegalArgumentException
	 */
	public void setHardwareRevision(String hardwareRevision) throws CommConnectionException, BootloaderException, IllegalArgumentException {
		// sanity checks
		if (hardwareRevision.length() != 4)
			throw new IllegalArgumentException("Hardware revision must be 4 characters");
		
		if (!connection.isConnected())
			connection.connect();
		
		this.setTimeouts(1000, 300);
		
		byte buffer[];
		Response response = null;
		
		// send WRITE_HW_REV command
		connection.send(encodeCommand(CommandCode.WRITE_HW_REV, hardwareRevision));
		buffer = new byte[4];
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		// As with the hardware name, a rejected write passes if the stored revision already
		// matches.
		if (response == null || response.rc != ReturnCode.SUCCESS)
		{
			// error setting the hardware revision
			// check if hardware revision is already set to the desired value
			connection.send(encodeCommand(CommandCode.READ_HW_REV));
			buffer = new byte[8];
			connection.recv(buffer);
			response = decodeResponse(buffer);
			
			if (response == null) {
				// invalid response from bootloader
				throw new BootloaderException("Invalid bootloader response");
			}
			
			if (response.rc != ReturnCode.SUCCESS) {
				// invalid return code from bootloader
				throw new BootloaderException("Invalid bootloader response: " + response.rc);
			}
			
			if (!hardwareRevision.equals(new String(response.payload))) {
				// hardware revision already set to a different value
				// -> raise exception
				throw new BootloaderException("Hardware revision already set to a different value");
			}
		}
	}
	
	@Override
	public void startFirmware() throws CommConnectionException, BootloaderException {
		if (!connection.isConnected())
			connection.connect();
		
		this.setTimeouts(1000, 300);
		
		byte buffer[] = new byte[4];
		Response response = null;
		
		// send RESET command
		connection.send(encodeCommand(CommandCode.RESET));
		connection.recv(buffer);
		response = decodeResponse(buffer);
		
		if (response == null) {
			// invalid response from bootloader
			throw new BootloaderException("Invalid bootloader response");
		}
		
		if (response.rc != ReturnCode.SUCCESS) {
			// invalid return code from bootloader
			throw new BootloaderException("Invalid bootloader response: " + response.rc);
		}
	}
}
