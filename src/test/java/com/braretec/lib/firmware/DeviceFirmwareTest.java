package com.braretec.lib.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UsbConnection;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.DeviceStandIn;
import standin.DeviceStandIn.Kind;

public class DeviceFirmwareTest {
	
	private DeviceStandIn device;
	private ICommConnection connection;
	
	@After
	public void tearDown() throws Exception {
		connection.disconnect();
		device.close();
	}
	
	/**
	 * Port 0 lets the server socket pick a free port, which getPort hands to the connection.
	 */
	private DeviceFirmware start(Kind kind, boolean bootloader) throws Exception {
		device = new DeviceStandIn(kind, 0, bootloader);
		connection = new TcpConnection("127.0.0.1", device.getPort());
		return new DeviceFirmware(connection);
	}
	
	@Test
	public void getInfoTellsRunningFirmwareAndEachBootloader() throws Exception {
		for (Kind kind : Kind.values()) {
			for (boolean bootloader : new boolean[] {false, true}) {
				DeviceInfo info = start(kind, bootloader).getInfo();
				tearDown();
				String state = kind + (bootloader ? " bootloader" : " firmware");
				boolean atmelBootloader = kind == Kind.ATMEL && bootloader;
				assertEquals(state, bootloader ? DeviceInfo.State.BOOTLOADER : DeviceInfo.State.FIRMWARE, info.state);
				assertEquals(state, "DEMO-READER", info.hardwareName);
				assertEquals(state, "0120", info.hardwareRevision);
				assertEquals(state, atmelBootloader ? "DEMO-READER F01" : "DEMO-FW", info.firmwareName);
				assertEquals(state, "0315", info.firmwareRevision);
				assertEquals(state, atmelBootloader ? null : "SN00000000004711", info.serialNumber);
			}
		}
	}
	
	@Test
	public void getInfoLeavesUnsetOrUnansweredFieldsNull() throws Exception {
		DeviceFirmware fw = start(Kind.CC253X, false);
		Arrays.fill(device.serialNumber, (byte) 0xff);
		assertNull(fw.getInfo().serialNumber);
		tearDown();
		
		// RHW answered with an error line
		fw = start(Kind.MKU, false);
		device.hardwareName = "ERR".getBytes();
		// RHW concatenates name and revision, so an empty revision makes the reply exactly ERR.
		device.hardwareRevision = new byte[0];
		DeviceInfo info = fw.getInfo();
		assertEquals("DEMO-FW", info.firmwareName);
		assertNull(info.hardwareName);
		assertNull(info.hardwareRevision);
	}
	
	@Test
	public void evaluatesPlainAndInCrcModeAfterInitialize() throws Exception {
		DeviceFirmware fw = start(Kind.MKU, false);
		fw.initialize();
		assertEquals("SN00000000004711", fw.evaluate("RSN"));
		assertEquals("DEMO-FW         0315", fw.evaluate("RFW", true));
	}
	
	@Test
	public void guessBaudrateProbesUsbAndFailsWhenNothingAnswers() throws Exception {
		device = new DeviceStandIn(Kind.CC253X, 0, false);
		System.setProperty("jd2xx.port", String.valueOf(device.getPort()));
		UsbConnection usb = new UsbConnection("FT000001", 9600);
		connection = usb;
		new DeviceFirmware(usb).guessBaudrate(19200);
		assertEquals(19200, usb.getBaudrate());
		usb.disconnect();
		
		// This socket is never accepted, so connects succeed but nothing answers and every probe
		// read times out.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("jd2xx.port", String.valueOf(silent.getLocalPort()));
			assertEquals("Unable to guess baudrate",
					assertThrows(DeviceFirmwareException.class, () -> new DeviceFirmware(usb).guessBaudrate(19200)).getMessage());
		}
	}
}
