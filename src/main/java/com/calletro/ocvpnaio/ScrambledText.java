package com.calletro.ocvpnaio;

public class ScrambledText {

	public static String shuffleText(String text) {
		return Shuffler.shuffle(text);
	}

	public static String decodeText(String text) {
		return new String(org.apache.commons.c.a.a_2.b(shuffleText(text)), org.apache.commons.b.a_2.f);
	}
}
