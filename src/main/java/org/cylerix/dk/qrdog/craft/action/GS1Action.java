/*
 * Looks a code up on the GS1 GTIN search page. perform sets the url and a JavaScript snippet
 * (jsData) that fills the page's 'keyValue' field with the scanned value, then calls the
 * superclass's perform.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Look-up GS1
 * 
 * 
 */
public class GS1Action extends BarcodeAction  {
	public GS1Action(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
		super(context, format);
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				url = "https://gepir.gs1.org/index.php/search-by-gtin";
				String value = list.get(0);
				jsData = String.format(
						"document.getElementById('keyValue').value = '%s'",
						escapeJsString(value));
				super.perform(arg);
			}
		}
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028'
					|| c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "GS1";
	}
}
