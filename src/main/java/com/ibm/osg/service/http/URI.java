package com.ibm.osg.service.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decoding of %XX escapes in request paths.
 */
public class URI {

	/**
	 * Decode s in the encoding enc, null for the default; a '+' stays.
	 */
	public static String decode(String s, String enc) {
		return decode(s, 0, s.length(), enc);
	}

	/**
	 * Decode the part of s from start to end.
	 */
	public static String decode(String s, int start, int end, String enc) {
		String part = s.substring(start, end).replace("+", "%2B");
		try {
			return (enc == null) ? URLDecoder.decode(part) : URLDecoder.decode(part, enc);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
