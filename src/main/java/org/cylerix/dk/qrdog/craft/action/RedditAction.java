/*
 * Builds a Reddit search URL from the URL-encoded first list entry, stores it in the inherited url
 * field and calls the superclass's perform; a null argument does nothing.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Perform a Reddit Search
 * 
 * 
 */
public class RedditAction extends BarcodeAction  {
	public RedditAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
		super(context, format);
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			url = String.format("https://www.reddit.com/search/?q=%s",
					Uri.encode(list.get(0)));
			super.perform(arg);
		}
	}

	@Override
	public String toString() {
		return "Reddit";
	}
}
