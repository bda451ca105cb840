/*
 * Builds a Google image search URL (tbm=isch) for the URL-encoded first list entry on the site
 * named by siteSuffix, then calls the superclass's perform. A ".cn" suffix is switched to
 * ".com.hk" for good.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Perform image search on Google
 * 
 * 
 */
public class GoogleImagesAction extends BarcodeAction  {
	public GoogleImagesAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
		super(context, format);
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			// Hack for country suffixes
			if (list.size() > 0 && siteSuffix.equals(".cn"))
				siteSuffix = ".com.hk";
			url = String.format("http://www.google%s/search?tbm=isch&q=%s",
					siteSuffix, Uri.encode(list.get(0)));
			super.perform(arg);
		}
	}

	@Override
	public String toString() {
		return "Google Images";
	}
}
