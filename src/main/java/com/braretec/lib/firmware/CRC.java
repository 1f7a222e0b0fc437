package com.braretec.lib.firmware;

public class CRC {
	/**
	 * Compute CRC16
	 * @param data Data for CRC computation
	 * @param off Offset
	 * @param len Length
	 * @return Computed CRC
	 */
	public static int get(byte[] data, int off, int len) {
	    // Reflected CRC-16: 0x8408 is 0x1021 bit-reversed, the shifts run LSB-first, there is no
	    // final XOR, and the result always stays within 16 bits.
	    int crc16 = 0xFFFF; /* Init value for crc16 */
	    int polynom = 0x8408; /* x25 polynom */
	
	    for (int Byte_Counter = 0; Byte_Counter < len; Byte_Counter++)
	    {
			crc16 = crc16 ^ (data[off+Byte_Counter] & 0xFF);
			for (int Bit_Counter = 0; Bit_Counter < 8; Bit_Counter++)
			{
			    if (0 == (crc16 & 0x1))
			    {
					crc16 = crc16 >> 1;
			    }
			    else
			    {
					crc16 = (crc16 >> 1) ^ polynom;
			    }
			}
	    }
	
	    return crc16;
	}
	
	/**
	 * Compute CRC16
	 * @param data Data for CRC computation
	 * @return Computed CRC
	 */
	public static int get(byte[] data) {
		return get(data, 0, data.length);
	}
	
	/**
	 * Compute CRC16
	 * @param data Data for CRC computation
	 * @return Computed CRC
	 */
	public static int get(String data) {
		return get(data.getBytes());
	}
}
