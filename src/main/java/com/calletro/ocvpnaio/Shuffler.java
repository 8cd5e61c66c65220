/*
 * Reorders a string by swapping neighbouring fixed-size blocks, and encodeShuffled combines this
 * with Base64. The block size depends only on the length, so shuffle is its own inverse.
 */
package com.calletro.ocvpnaio;

public class Shuffler {

	// Swaps neighbouring blocks of (length % 3 + 1) characters; the leftover tail is copied unchanged
	public static String shuffle(String text) {
		if (text == null) {
			return text;
		}
		int len = text.length();
		// Example: "abcdefg" has length 7, so step is 2. One pair of blocks is swapped, giving
		// "cdab", followed by the tail "efg".
		int step = len % 3 + 1;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length() / step / 2; i++) {
			for (int j = 0; j < step * 2; j++) {
				builder.append(text.charAt(i * step * 2 + j
						+ (j > step - 1 ? -1 : 1) * step));
			}
		}
		int tail = text.length() % (step * 2);
		for (int i = 0; i < tail; i++) {
			builder.append(text.charAt(text.length() + i - tail));
		}
		return builder.toString();
	}

	public static String encodeShuffled(String text) {
		return shuffle(org.apache.commons.codec.binary.Base64.encodeBase64String(
				text.getBytes(org.apache.commons.io.Charsets.UTF_8)));
	}
}
