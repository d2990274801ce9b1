/*
 * Checks, under Robolectric, that NumberWords.convert spells whole amounts as capitalised Spanish
 * words and that PrintDocSession turns a JSON array of rows of cells, filled from ContentValues,
 * into text lines written to a stream.
 */
package com.melnonor.tecnoventas.app.bluetooth;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The amount in words and the line layout of printed documents. */
@RunWith(RobolectricTestRunner.class)
public class PrintHelpersTest {

	@Test
	public void amountInWords() {
		// Every expected result ends in one trailing space; exactly 100 gives "Cien", while 115
		// gives "Ciento Quince".
		assertEquals("Cero ", NumberWords.convert(0));
		assertEquals("Cien ", NumberWords.convert(100));
		assertEquals("Ciento Quince ", NumberWords.convert(115));
		assertEquals("Veinte ", NumberWords.convert(20));
		assertEquals("Trescientos Treinta ", NumberWords.convert(330));
		assertEquals("Tres Millones ", NumberWords.convert(3000000));
	}

	@Test
	public void linesAreFilledPaddedAndAligned() throws Exception {
		ContentValues data = new ContentValues();
		data.put("cliente_nombre", "Abasto $1");
		data.put("total", "10.87");
		// Traced widths: "Abasto $1" (9 chars) is padded to 12, and "10.87" is right-aligned in 8,
		// giving 3+3 spaces between them; "TOTAL" centred in 9 gets 2 spaces each side. The
		// placeholder %NADIE% has no key in data and is printed as written, and the "$1" in the
		// value comes out literally.
		JSONArray doc = new JSONArray("[[{\"string\":\"%CLIENTE_NOMBRE%\",\"length\":12},{\"string\":\"%TOTAL%\",\"length\":8,\"align\":\"right\"}],"
				+ "[{\"string\":\"TOTAL\",\"length\":9,\"align\":\"center\"}],"
				+ "[{\"string\":\"Gracias %NADIE%\",\"align\":\"center\",\"size\":1},{\"align\":\"left\"}]]");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PrintDocSession(new DataOutputStream(out)).print(doc, data);
		assertEquals("Abasto $1      10.87\n  TOTAL  \nGracias %NADIE%\n", out.toString("UTF-8"));
	}
}
