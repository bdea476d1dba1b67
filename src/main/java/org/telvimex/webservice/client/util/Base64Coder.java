package org.telvimex.webservice.client.util;

import java.util.Base64;

/**
 * Base64 encoding for the HTTP Basic credentials that WSClient sends.
 */
public class Base64Coder {

	/**
	 * Encodes the bytes of a string in standard Base64.
	 * 
	 * @param s the string to encode
	 * @return the Base64 text
	 */
	public static String encodeString(String s) {
		// getBytes uses the platform default charset, so non-ASCII credentials encode differently
		// per platform.
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

}
