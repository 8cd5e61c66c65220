/*
 * Reverses Shuffler.encodeShuffled: a second shuffle restores the Base64 text, which is then
 * decoded as UTF-8.
 */
package com.calletro.ocvpnaio;

public class ScrambledText {

	public static String shuffleText(String text) {
		return Shuffler.shuffle(text);
	}

	public static String decodeText(String text) {
		return new String(org.apache.commons.codec.binary.Base64.decodeBase64(shuffleText(text)), org.apache.commons.io.Charsets.UTF_8);
	}
}
