/*
 * Reversible XOR masks that cycle through the four bytes of an int key; the advanced form also
 * mixes in each byte's position.
 */
package net.talletor.iceplayer;

public class NumberUtil {

	/** 用整数的四个字节(高位在前)依次异或字节数组，再做一次即还原 */
	public static void xorBytes(byte[] bytes, int code) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= (byte) (code >>> (24 - 8 * (i % 4)));
		}
	}

	/** 同xorBytes，但每个字节的密码再加上它的序号 */
	public static void advXorBytes(byte[] bytes, int code) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= (byte) ((code >>> (24 - 8 * (i % 4))) + i);
		}
	}
}
