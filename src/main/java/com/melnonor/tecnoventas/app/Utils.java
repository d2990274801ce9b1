package com.melnonor.tecnoventas.app;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * Number and name helpers for what the screens show.
 */
public class Utils {

	/**
	 * Money text with grouping and two decimals in the default locale, e.g. "1234.5" gives
	 * "1,234.50". Text that is not a number (null too) shows as 0.00.
	 */
	public String NumberFormat(String number) {
		double value = 0;
		try {
			value = Double.parseDouble(number);
		} catch (Exception e) {
		}
		return new DecimalFormat("#,##0.00").format(value);
	}

	/**
	 * True for digits with an optional decimal part and no sign ("12", "3.50"), so the
	 * text is safe for Double.parseDouble and, without a decimal part, for Integer.parseInt.
	 */
	public boolean isNumeric(String text) {
		return text != null && text.matches("\\d+(\\.\\d+)?");
	}

	/**
	 * Names can arrive as UTF-8 bytes read as Latin-1 ("JosÃ©"); those are decoded ("José").
	 * Any other text, null included, is returned as it is.
	 */
	public static String latinDecodeString(String text) {
		if (text == null) return null;
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(StandardCharsets.ISO_8859_1.newEncoder().encode(CharBuffer.wrap(text))).toString();
		} catch (CharacterCodingException e) {
			return text;
		}
	}
}
