/*
 * Drives MKUBootloader and ATMELBootloader directly over TCP against a DeviceStandIn started in
 * its bootloader. The MKU test reads and writes the serial number, checks that hardware name and
 * revision accept one value only, and checks the lengths each field takes. The ATMEL test leaves
 * the bootloader, shows a second leave fails, and enters the bootloader again. tearDown relies on
 * start having run in every test.
 */
package com.braretec.lib.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braretec.lib.connection.TcpConnection;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.DeviceStandIn;
import standin.DeviceStandIn.Kind;

public class BootloaderTest {
	
	private DeviceStandIn device;
	private TcpConnection connection;
	
	@After
	public void tearDown() throws Exception {
		connection.disconnect();
		device.close();
	}
	
	private void start(Kind kind) throws Exception {
		// true starts the device in its bootloader, as the isBootloader checks after startFirmware
		// show.
		device = new DeviceStandIn(kind, 0, true);
		connection = new TcpConnection("127.0.0.1", device.getPort());
	}
	
	@Test
	public void unifiedBootloaderReadsAndWritesIdentity() throws Exception {
		start(Kind.MKU);
		UnifiedBootloader btl = new MKUBootloader(connection);
		btl.initializeAfterReset(115200);
		assertEquals("SN00000000004711", btl.getSerialNumber());
		btl.setSerialNumber("SN00000000000042");
		assertEquals("SN00000000000042", btl.getSerialNumber());
		assertEquals("0207", btl.getBootloaderRevision());
		
		// a stored value is written once; writing it again is accepted, another value is not
		btl.setHardwareName("DEMO-READER");
		btl.setHardwareRevision("0120");
		assertEquals("Hardware name already set to a different value",
				assertThrows(BootloaderException.class, () -> btl.setHardwareName("OTHER-READER")).getMessage());
		assertEquals("Hardware revision already set to a different value",
				assertThrows(BootloaderException.class, () -> btl.setHardwareRevision("0121")).getMessage());
		// A 16-character serial number was accepted above, and a 4-character one is rejected.
		assertThrows(IllegalArgumentException.class, () -> btl.setSerialNumber("SN42"));
		// A 17-character hardware name is rejected, while the 11-character DEMO-READER was
		// accepted.
		assertThrows(IllegalArgumentException.class, () -> btl.setHardwareName("A-NAME-OF-17-CHAR"));
		// A 2-character revision is rejected, while the 4-character 0120 was accepted.
		assertThrows(IllegalArgumentException.class, () -> btl.setHardwareRevision("01"));
		
		// With both fields filled with 0xff bytes, getSerialNumber returns null and a new hardware
		// name is taken, though a different one was set before.
		Arrays.fill(device.serialNumber, (byte) 0xff);
		Arrays.fill(device.hardwareName, (byte) 0xff);
		assertNull(btl.getSerialNumber());
		btl.setHardwareName("NEW-READER");
		assertEquals("NEW-READER", btl.getInfo().hardwareName);
		
		btl.startFirmware();
		assertFalse(device.isBootloader());
	}
	
	@Test
	public void atmelBootloaderServiceCalls() throws Exception {
		start(Kind.ATMEL);
		ATMELBootloader btl = new ATMELBootloader(connection);
		btl.initializeAfterReset(115200);
		assertEquals("0207", btl.getBootloaderRevision());
		btl.startFirmware();
		assertFalse(device.isBootloader());
		// The device is already running its firmware, so a second startFirmware gets no bootloader
		// reply.
		assertEquals("Unexpected bootloader response or timeout",
				assertThrows(BootloaderException.class, () -> btl.startFirmware()).getMessage());
		// Takes two baud rates and brings the device back into its bootloader.
		btl.initializeNormallyAfterReset(115200, 115200);
		assertTrue(device.isBootloader());
	}
}
