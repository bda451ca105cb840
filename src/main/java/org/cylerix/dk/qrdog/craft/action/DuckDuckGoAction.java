package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Perform a DuckDuckGo Search
 * 
 * 
 */
public class DuckDuckGoAction extends BarcodeAction  {
	public DuckDuckGoAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
		super(context, format);
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			// The query goes into the URL encoded; the first list element must exist, since
			// there is no size check here.
			url = String.format("https://duckduckgo.com/?q=%s", Uri.encode(list.get(0)));
			super.perform(arg);
		}
	}

	@Override
	public String toString() {
		return "Duck Duck Go";
	}
}
