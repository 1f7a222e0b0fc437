package com.braretec.lib.bootloader;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceFirmwareException;

import java.util.Arrays;

public class MKUBootloader extends UnifiedBootloader {
	
	public MKUBootloader(ICommConnection connection) {
		super(connection);
	}

	@Override
	public void initializeAfterReset(int bootloaderBaudrate) 
			throws CommConnectionException, BootloaderException {
		DeviceFirmware fw = new DeviceFirmware(this.connection);
		// Encoded once and resent on every poll.
		byte[] iCommand = this.encodeCommand(CommandCode.I);
		byte[] buffer = new byte[4];
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		this.setTcpNoDelay(true);
		fw.setBaudrate(bootloaderBaudrate);
		while (true) {
			this.setTimeouts(5, 300);
			this.connection.send(iCommand);
			/* the small timeout here leads to occasional timeouts being thrown */
			try {
				this.connection.recv(buffer);
			} catch (CommConnectionException e) {
				// Any connection error, not only a timeout, simply starts the next poll.
				continue;
			}
			Response resp = this.decodeResponse(buffer);
			if (resp != null && resp.command == CommandCode.I.getCode() &&
					resp.rc == ReturnCode.SUCCESS && resp.payload.length == 0) {
				this.setTcpNoDelay(false);
				this.setTimeouts(20, 300);
				this.flushRecvBuffer();
				return;
			} else {
				// Stray bytes are drained so that the next 4-byte read lines up with a fresh
				// reply.
				this.setTimeouts(20, 300);
				this.flushRecvBuffer();
			}
		}
	}

	@Override
	public void initialize(int firmwareBaudrate, int bootloaderBaudrate) 
			throws CommConnectionException, BootloaderException {
		byte[] buffer = new byte[4];
		DeviceFirmware fw = new DeviceFirmware(this.connection);
		if (!this.connection.isConnected()) {
			this.connection.connect();
		}
		try {
			/* we try the current firmware baudrate first */
			fw.guessBaudrate(firmwareBaudrate, bootloaderBaudrate);
		} catch (DeviceFirmwareException e) {
			throw new BootloaderException(e.getMessage());
		}
		this.setTimeouts(1000, 300);
		fw.dispatch("BTL", false);
		// These four bytes may hold either the text "OK!\r" or a framed reply.
		this.connection.recv(buffer);
		this.flushRecvBuffer();
		if (Arrays.equals(buffer, "OK!\r".getBytes())) {
			/* try to switch baudrate if needed */
			try {
				fw.guessBaudrate(bootloaderBaudrate);
			} catch (DeviceFirmwareException e) {
				throw new BootloaderException(e.getMessage());
			}
			return;
		}
		// The same bytes are tried as a frame. An INVALID_COMMAND frame for command 66 with no
		// payload is accepted without any baud switch.
		Response resp = this.decodeResponse(buffer);
		if (resp != null && resp.command == 66 && 
				resp.rc == ReturnCode.INVALID_COMMAND && resp.payload.length == 0) {
			return;
		}
		fw.dispatch("BTL", true);
		this.connection.recv(buffer);
		this.flushRecvBuffer();
		if (Arrays.equals(buffer, "OK! ".getBytes())) {
			/* try to switch baudrate if needed */
			try {
				fw.guessBaudrate(bootloaderBaudrate);
			} catch (DeviceFirmwareException e) {
				throw new BootloaderException(e.getMessage());
			}
			return;
		}
		throw new BootloaderException("Unexpected firmware/bootloader responses!");
	}
}
