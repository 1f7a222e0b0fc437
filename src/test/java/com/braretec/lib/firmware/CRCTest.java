/*
 * Checks CRC.get's value for "123456789", and that a byte slice equals its substring.
 */
package com.braretec.lib.firmware;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRCTest {
	
	@Test
	public void isReflectedCcittWithoutFinalXor() {
		assertEquals(0x6F91, CRC.get("123456789"));
		assertEquals(CRC.get("3456"), CRC.get("123456".getBytes(), 2, 4));
	}
}
