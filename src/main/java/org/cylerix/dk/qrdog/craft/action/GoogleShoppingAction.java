/*
 * Builds a Google Shopping search URL (tbm=shop) for the URL-encoded first list entry on the site
 * named by siteSuffix, then calls the superclass's perform. A ".cn" suffix is switched to
 * ".com.hk" and the field keeps it.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Perform a Google Shopping search
 * 
 * 
 */
public class GoogleShoppingAction extends BarcodeAction  {
	public GoogleShoppingAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
		super(context, format);
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			// Hack for country suffixes
			if (list.size() > 0 && siteSuffix.equals(".cn"))
				siteSuffix = ".com.hk";
			url = String.format("http://www.google%s/search?tbm=shop&q=%s",
					siteSuffix, Uri.encode(list.get(0)));
			super.perform(arg);
		}
	}

	@Override
	public String toString() {
		return "Google Shopping";
	}

}
