package com.braretec.lib.firmware;

import com.braretec.lib.bootloader.ATMELBootloader;
import com.braretec.lib.bootloader.Bootloader;
import com.braretec.lib.bootloader.CC253XBootloader;
import com.braretec.lib.bootloader.MKUBootloader;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.Rs232Connection;
import com.braretec.lib.connection.UsbConnection;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jd2xx.JD2XX;

/**
 * Class for firmware based device handling
 *
 */
public class DeviceFirmware {
	
	private ICommConnection connection;
	
	/**
	 * Create a new DeviceFirmware object
	 * @param connection Connection to use for communication
	 */
	public DeviceFirmware(ICommConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Get current communication connection.
	 * @return communication connection
	 */
	public ICommConnection getConnection() {
		return connection;
	}
	
	/**
	 * Set baudrate of the underlying communication connection.
	 * @param baudrate baudrate
	 * @throws CommConnectionException
	 */
	public void setBaudrate(int baudrate) throws CommConnectionException {
		if (connection instanceof Rs232Connection) {
			Rs232Connection c = (Rs232Connection)connection;
			SerialPort port = c.getSerialPort();
			
			c.setBaudrate(baudrate);
			if (port == null)
				return;
			
			try {
				port.setSerialPortParams(c.getBaudrate(), c.getDataBit(), c.getStopBit(), c.getParity());
			} catch (UnsupportedCommOperationException e) {
				throw new CommConnectionException(CommConnectionException.RS232, "Could not set baudrate: " + e.getMessage());
			}
			return;
		}
		
		if (connection instanceof UsbConnection) {
			UsbConnection c = (UsbConnection)connection;
			JD2XX jd = c.getJD2XX();
			
			c.setBaudrate(baudrate);
			if (jd == null)
				return;
			
			try {
				jd.setBaudRate(c.getBaudrate());
			} catch (IOException e) {
				throw new CommConnectionException(CommConnectionException.USB, e.getMessage());
			}
			return;
		}
	}
	
	/**
	 * Flush receive buffer by reading all available data from the connection.
	 * The reading will stop at the first timeout or not later than the hard timeout.<br/>
	 * This method is used to discard data that has been received but could not be decoded successfully.
	 */
	private void flushRecvBuffer(int hardTimeout) throws CommConnectionException {
		long startTime = System.nanoTime();
		
		while (true) {
			// A negative value means the receive timeout expired with no data.
			int c = connection.recv();
			if (c < 0)
				break;
			if ((System.nanoTime() - startTime)/1000000 >= hardTimeout)
				break;
		}
	}
	
	private void flushRecvBuffer() throws CommConnectionException {
		flushRecvBuffer(1000);
	}
	
	/**
	 * Check if the given (8 bit) value can be a part of a device response.
	 * @param c value to check
	 * @return true if the value can be a part of a response, otherwise false
	 */
	private static boolean isValidData(int c) {
		return c == ' ' || c == '!' || c == '_' || c == '-' || c == '.'
			|| (c >= '0' && c <= '9')
			|| (c >= 'A' && c <= 'Z')
			|| (c >= 'a' && c <= 'z')
			|| c == 0xff;
	}
	
	/**
	 * Check if the entire given array is made up of (individually) valid values.
	 * @param data values to check
	 * @return true if the entire array consists of valid values, otherwise false
	 */
	private static boolean isValidData(byte[] data) {
		for (byte b : data) {
			// Masking turns a byte such as (byte)0xFF into 255 instead of -1.
			if (!isValidData(b & 0xff))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Convert "undefined"/"invalid" field to null value.
	 * @param field received value from RFID device
	 * @return the received value or null if undefined/invalid
	 */
	private static String normalizeField(String field) {
		// undefined -> first character is 0xff
		if (!field.isEmpty() && (field.charAt(0) & 0xff) == 0xff)
			return null;
		
		return field;
	}
	
	/**
	 * Dispatch a user command to the RFID device.
	 * @param command command for the device
	 * @param crcMode use CRC mode
	 * @throws CommConnectionException
	 */
	public void dispatch(String command, boolean crcMode) throws CommConnectionException {
		if (crcMode) {
			// The CRC covers the command plus the separating space and is appended as 4 uppercase
			// hex digits, e.g. "RSN " followed by the CRC, then CR.
			command += " ";
			command += String.format("%04X", CRC.get(command));
		}
		
		connection.send(command + "\r");
	}
	
	/**
	 * Dispatch a user command to the RFID device.
	 * @param command command for the device
	 * @throws CommConnectionException
	 */
	public void dispatch(String command) throws CommConnectionException {
		dispatch(command, false);
	}
	
	/**
	 * Evaluate a user command to the RFID device.<br/>
	 * This method dispatches a command to the RFID device and waits for a response terminated by CR.
	 * @param command command for the device
	 * @param crcMode use CRC mode
	 * @return the response, minus the trailing CR and, in CRC mode, minus the appended CRC data
	 * @throws CommConnectionException
	 */
	public String evaluate(String command, boolean crcMode) throws CommConnectionException {
		dispatch(command, crcMode);
		
		String ret = connection.recv('\r');
		// recv('\r') includes the CR, which is removed here.
		ret = ret.substring(0, ret.length()-1);
		if (crcMode) {
			// In CRC mode everything from the last space on, the appended CRC, is cut off.
			ret = ret.substring(0, ret.lastIndexOf(' '));
		}
		
		return ret;
	}
	
	/**
	 * Evaluate a user command to the RFID device.<br/>
	 * This method dispatches a command to the RFID device and waits for a response terminated by CR.
	 * @param command command for the device
	 * @return the response, minus the trailing CR
	 * @throws CommConnectionException
	 */
	public String evaluate(String command) throws CommConnectionException {
		return evaluate(command, false);
	}
	
	/**
	 * Check if a given baudrate is the correct one for communication with the device.
	 * @param baudrate baudrate to check
	 * @return true if the given baudrate seems valid
	 * @throws CommConnectionException
	 */
	private boolean checkBaudrate(int baudrate) throws CommConnectionException {
		int c;
		
		// set baudrate to test
		setBaudrate(baudrate);
		
		// try N times
		for (int n = 0; n < 2; n++) {
			connection.send("k\rV\r");
			
			// bring the device out of special modes, plain and in CRC mode
			dispatch("WAK");
			dispatch("WAK", true);
			
			dispatch("BRK");
			dispatch("BRK", true);
			
			dispatch("#C0#");
			dispatch("#C0#", true);
			
			dispatch("#P#");
			dispatch("#P#", true);
			
			// 0xEB as first character -> baudrate found
			if ((c = connection.recv()) == 0xEB) {
				flushRecvBuffer();
				return true;
			}
			
			long startTime = System.nanoTime();
			
			// read plausible characters until CR, timeout or time limit
			while (true) {
				// A garbage character suggests a wrong baudrate, so leftover data is flushed
				// before the next attempt.
				if (!isValidData(c)) {
					// not valid, discard and loop to next test
					flushRecvBuffer();
					break;
				}
				
				c = connection.recv();
				
				if (c < 0)
					// Timeout
					break;
				
				if (c == '\r') {
					// we are sure about the baudrate
					flushRecvBuffer();
					return true;
				}
				
				// Limits one attempt to 1000 ms even while plausible data keeps arriving.
				if ((System.nanoTime() - startTime) / 1000000 >= 1000)
					break;
			}
		}
		
		return false;
	}
	
	/**
	 * Try to guess baudrate for communication with the configured connection.
	 * @param hintBaudrates apriori guesses which will be tried
	 * @throws CommConnectionException
	 * @throws DeviceFirmwareException
	 */
	public void guessBaudrate(int... hintBaudrates) throws CommConnectionException, DeviceFirmwareException {
		// default baudrates to check after the hints
		final int[] defaultBaudrates = {
			115200,
			19200,
			57600,
			460800,
			9600,
		};
		
		if (!connection.isConnected())
			connection.connect();
		
		// only native RFID devices need baudrate detection
		if (!(connection instanceof Rs232Connection) && !(connection instanceof UsbConnection)) {
			// ensure device is in known state
			initialize();
			return;
		}
		
		// set fixed receive timeout
		connection.setRecvTimeout(300);
		
		// list of baudrate candidates, fill with hints and default baudrates
		List<Integer> candidateBaudrates = new ArrayList<Integer>(hintBaudrates.length + defaultBaudrates.length);
		
		// add apriori guesses
		for (int baudrate : hintBaudrates) {
			if (!candidateBaudrates.contains(baudrate))
				candidateBaudrates.add(baudrate);
		}
		
		// add default baudrates
		for (int baudrate : defaultBaudrates) {
			if (!candidateBaudrates.contains(baudrate))
				candidateBaudrates.add(baudrate);
		}
		
		// try baudrates and stop after first matching baudrate
		for (int baudrate : candidateBaudrates) {
			if (checkBaudrate(baudrate))
				return;
		}
		
		throw new DeviceFirmwareException("Unable to guess baudrate");
	}
	
	/**
	 * Ensure the RFID device is in a known default state.
	 * @throws CommConnectionException
	 */
	public void initialize() throws CommConnectionException {
		if (!connection.isConnected())
			connection.connect();
		
		// set fixed receive timeout
		connection.setRecvTimeout(1000);
		
		// bring the device out of special modes, plain and in CRC mode
		dispatch("WAK");
		dispatch("WAK", true);
		
		dispatch("BRK");
		dispatch("BRK", true);
		
		dispatch("#C0#");
		dispatch("#C0#", true);
		
		dispatch("#P#");
		dispatch("#P#", true);
		
		dispatch("k");
		
		// discard all responses
		flushRecvBuffer();
	}
	
	/**
	 * Get device info. The device must have firmware loaded.
	 * @return the device infos
	 * @throws CommConnectionException
	 */
	public DeviceInfo getInfo() throws CommConnectionException {
		byte[] buffer = new byte[1];
		
		if (!connection.isConnected())
			connection.connect();
		
		// set fixed receive timeout
		connection.setRecvTimeout(1000);
		
		// send command to query if we are in bootloader-mode [ (k) and (V) ]
		connection.send("k\rV\r");
		connection.recv(buffer);
		
		// 0xEB as the first reply byte identifies the MKU bootloader.
		if (buffer[0] == (byte)0xeb) {
			flushRecvBuffer();
			
			// bootloader state
			Bootloader btl = new MKUBootloader(connection);
			return btl.getInfo();
		}
		
		// read first line from receive buffer to detect device state
		String resp = new String(buffer) + connection.recv('\r');
		
		// device response "ERR" or "CONFIG MODE": device has firmware loaded
		// device response "IPS_BTL": CC253X bootloader
		// 16 character response: ATMEL bootloader
		// timeout: try to read info from firmware

		// Reads up to 100 lines looking for a known state line. A CC253X query that returns null
		// only leaves the switch, and the loop goes on with the next line. A TIMEOUT
		// ends the loop; other errors propagate.
		for (int i = 0; i < 100; i++) {
			switch (resp) {
				case "ERR\r":
				case "CONFIG MODE\r":
				{
					// we're in FW loaded state
					DeviceInfo info = new DeviceInfo(DeviceInfo.State.FIRMWARE);
					
					// REV reply: 16-character padded name plus 4-character revision = 20.
					resp = evaluateCC253X("REV", 20);
					if (resp == null)
						break;
					info.firmwareName = resp.substring(0, 16).trim();
					info.firmwareRevision = resp.substring(16, 20);
					
					resp = evaluateCC253X("HWR", 20);
					if (resp == null)
						break;
					info.hardwareName = normalizeField(resp.substring(0, 16).trim());
					info.hardwareRevision = normalizeField(resp.substring(16, 20));
					
					resp = evaluateCC253X("RSN", 16);
					if (resp == null)
						break;
					info.serialNumber = normalizeField(resp);
					
					// everything ok -> state and version determined
					return info;
				}
				
				case "IPS_BTL\r":
				{
					// yes, we are in bootloader state for CC253X hardware
					Bootloader btl = new CC253XBootloader(connection);
					return btl.getInfo();
				}
			}
			
			if (resp != null)
			{
				// A bare 16-character line identifies the ATMEL bootloader.
				if (resp.length() == 16)
				{
					// set shorter receive timeout
					connection.setRecvTimeout(300);
					flushRecvBuffer();
					
					// ATMEL bootloader
					Bootloader btl = new ATMELBootloader(connection);
					return btl.getInfo();
				}
			}
			
			try {
				resp = connection.recv('\r');
			} catch (CommConnectionException e) {
				if (e.getErrorCode() == CommConnectionException.TIMEOUT) {
					// timeout
					break;
				}
				throw e;
			}
		}
		
		// set shorter receive timeout
		connection.setRecvTimeout(300);
		
		// try to read data from device
		DeviceInfo info = getInfoFirmware(false);
		if (info == null) {
			// try crc mode
			info = getInfoFirmware(true);
		}
		
		return info;
	}
	
	/**
	 * Evaluate CC253X based command. Lines are read until one with the expected length arrives.
	 * @param command CC253X command code
	 * @param expectedLength expected length of the response
	 * @return the response, minus the trailing CR and an optional command prefix, or null on timeout
	 * @throws CommConnectionException
	 */
	private String evaluateCC253X(String command, int expectedLength) throws CommConnectionException {
		// send evaluation command
		dispatch(command);
		
		// read device response
		String resp;
		// Unrelated lines are skipped until one of the expected length arrives. An echoed "command
		// " prefix is removed first, e.g. "REV " before the 20 characters.
		do {
			// read until CR
			try {
				resp = connection.recv('\r');
			} catch (CommConnectionException e) {
				if (e.getErrorCode() == CommConnectionException.TIMEOUT) {
					// timeout -> stop and indicate error to caller (null)
					return null;
				}
				throw e;
			}
			
			// remove CR
			resp = resp.substring(0, resp.length()-1);
			
			// maybe remove 'command ' prefix
			if (resp.startsWith(command + " "))
				resp = resp.substring(command.length() + 1);
		
		} while (resp.length() != expectedLength);
		
		// return (validated) response
		return resp;
	}
	
	private DeviceInfo getInfoFirmware(boolean crcMode) throws CommConnectionException {
		// we're in FW loaded state
		
		DeviceInfo info = new DeviceInfo(DeviceInfo.State.FIRMWARE);
		
		String resp = evaluate("RSN", crcMode);
		// Discards any further reply lines so they are not read as the next answer.
		flushRecvBuffer();
		
		if (resp.length() == 16) {
			info.serialNumber = normalizeField(resp);
		}
		
		resp = evaluate("RFW", crcMode);
		flushRecvBuffer();
		
		// RFW: 16-character name, then the revision in the last 4 characters. A 21-character reply
		// has one extra character in between.
		if (resp.length() == 20 || resp.length() == 21) {
			// firmware name and revision from RFW
			info.firmwareName = resp.substring(0, 16).trim();
			info.firmwareRevision = resp.substring(resp.length() - 4);
			
			resp = evaluate("RHW", crcMode);
			flushRecvBuffer();
			
			// RHW: 16-character name and 4-character revision; a shorter reply, such as an error
			// line, leaves both unset.
			if (resp.length() >= 20) {
				info.hardwareName = normalizeField(resp.substring(0, 16).trim());
				info.hardwareRevision = normalizeField(resp.substring(resp.length() - 4));
			}
			
			// everything ok -> state and version determined
			return info;
		}
		
		resp = evaluate("REV", crcMode);
		flushRecvBuffer();
		
		// 23 characters: 15-character name, 4-character hardware revision, 4-character firmware
		// revision.
		if (resp.length() == 23) {
			// single response of REV with name, hardware revision and firmware revision
			info.hardwareName = resp.substring(0, 15);
			// A name ending in "F" plus two digits loses those last 3 characters, so 15 becomes
			// 12.
			if (info.hardwareName.matches(".*F[0-9]{2}$"))
				info.hardwareName = info.hardwareName.substring(0, 12);
			info.hardwareName = info.hardwareName.trim();
			info.hardwareRevision = resp.substring(15, 19);
			info.firmwareName = resp.substring(0, 15).trim();
			info.firmwareRevision = resp.substring(19, 23);
			
			return info;
		}
		
		// 24 characters: 16-character firmware name (hardware name taken from its first 13), then
		// hardware revision at 16..19 and firmware revision at 20..23.
		if (resp.length() == 24) {
			// single response of REV with hardware+firmware name and revision
			info.hardwareName = normalizeField(resp.substring(0, 13).trim());
			info.hardwareRevision = normalizeField(resp.substring(16, 20));
			info.firmwareName = resp.substring(0, 16).trim();
			info.firmwareRevision = resp.substring(20, 24);
			
			return info;
		}
		
		// response could not be interpreted
		return null;
	}
}
