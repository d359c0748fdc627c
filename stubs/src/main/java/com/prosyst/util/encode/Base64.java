package com.prosyst.util.encode;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the device platform's API: Base64, handed on to java.util.Base64. Encoded text
 * comes in lines of 64 characters, each ending in a line break.
 */
public class Base64 {

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}

	public static byte[] encode(byte[] data) {
		String text = java.util.Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(data);
		return (text + "\n").getBytes(StandardCharsets.US_ASCII);
	}
}
