/*
 * Converts between bytes and uppercase two-digit hex text, optionally with a single space between
 * bytes, and writes a two-byte checksum into a frame. The array and list overloads of byteToHex
 * share one scheme: each signed byte is mapped to 0..255, then split into high and low nibbles
 * through getHexChar. The length overloads cap the output at the collection size. Every public
 * method is static synchronized, so calls serialize on the class.
 */
package com.mitevan.communication.util;

import java.util.List;

public class HexToByte {
	/**
	 * 十六进制串转化为byte数组
	 * 
	 * @param hex
	 * @return
	 */
	public static synchronized byte[] hexToByte(String hex) {
		return hexToByte(hex, false);
	}

	/**
	 * 十六进制串转化为byte数组
	 * 
	 * @param hex
	 * @return
	 */
	public static synchronized byte[] hexToByte(String hex, boolean hasspace) {
		byte[] result;
		if (hasspace) {
			// Spaced text has three characters per byte, minus the last space. "0A 1F" is 5
			// characters, giving (5+1)/3 = 2 bytes read from offsets 0 and 3.
			result = new byte[(hex.length() + 1) / 3];
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.decode("0x" + hex.substring(i * 3, i * 3 + 2)).byteValue();
			}
			return result;
		}

		// Without spaces, an odd trailing character is ignored: "ABC" yields one byte, 0xAB.
		result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.decode("0x" + hex.substring(i * 2, i * 2 + 2)).byteValue();
		}

		return result;
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(byte[] bytes) {
		return byteToHex(bytes, false);
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(byte[] bytes, boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			if (hasspace && i > 0) {
				sb.append(" ");
			}

			// Maps the signed byte to 0..255: -1 becomes 255, printed as "FF", while 10 stays 10,
			// printed as "0A".
			int temp = (bytes[i] + 256) % 256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(List<Byte> bytes) {
		return byteToHex(bytes, false);
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(List<Byte> bytes, boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.size(); i++) {
			if (hasspace && i > 0) {
				sb.append(" ");
			}

			int temp = (bytes.get(i) + 256) % 256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(List<Byte> bytes, int length) {
		return byteToHex(bytes, Math.min(length, bytes.size()), false);
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(List<Byte> bytes, int length, boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (hasspace && i > 0) {
				sb.append(" ");
			}

			int temp = (bytes.get(i) + 256) % 256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(byte[] bytes, int length) {
		return byteToHex(bytes, Math.min(length, bytes.length), false);
	}

	/**
	 * byte转十六进制串
	 * 
	 * @param bytes
	 * @return
	 */
	public static synchronized String byteToHex(byte[] bytes, int length, boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (hasspace && i > 0) {
				sb.append(" ");
			}
			int temp = (bytes[i] + 256) % 256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}

	private static String getHexChar(int number) {
		String result;
		if (number < 10) {
			result = number + "";
		} else {
			result = (char) (number - 10 + 'A') + "";
		}
		return result;
	}

	/**
	 * 校验和码
	 */
	public static synchronized byte[] setVerify(byte[] bytes) {
		// Sums bytes 2 through length-3 as unsigned values and stores the sum low byte first in
		// the last two bytes, changing and returning the same array. Example: a 6-byte frame whose
		// middle bytes are 0xFF and 0x02 sums to 257, stored as 0x01 then 0x01. Sums above 65535
		// lose their high bits in the byte cast.
		int number = 0;
		for (int i = 2; i < bytes.length - 2; i++) {
			number = number + (bytes[i] + 256) % 256;
		}
		bytes[bytes.length - 2] = (byte)(number % 256);
		bytes[bytes.length - 1] = (byte)(number / 256);
		return bytes;
	}
}
