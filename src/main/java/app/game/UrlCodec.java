/*
 * Turns the text into bytes of the given charset, then builds the percent-encoded form byte by
 * byte.
 */
package app.game;

import java.io.UnsupportedEncodingException;

/** Percent-encodes a query's text: letters, digits, '-', '_', '.', '*' and '=' stay. */
public final class UrlCodec {
	public static String encode(String text, String charset) {
		byte[] bytes;
		try {
			bytes = text.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF keeps bytes above 127 positive, so b >> 4 stays within the sixteen
			// hex digits: 0xE4 gives %E4.
			int b = bytes[i] & 0xFF;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*=".indexOf(b) >= 0) {
				out.append((char)b);
			} else {
				out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return out.toString();
	}
}
