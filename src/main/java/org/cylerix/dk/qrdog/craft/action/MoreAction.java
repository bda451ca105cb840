/*
 * Shares one decoded field as plain text through the system chooser. perform picks the field by
 * code type and sends it with ACTION_SEND under an empty subject; a failure to start the chooser
 * is caught silently.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Locale;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Action for sharing decoded data with other apps
 * 
 * 
 */
public class MoreAction implements IAction  {
	Context context;
	QrDogCommons.CODE_TYPES codeType;

	public MoreAction(Context context, QrDogCommons.CODE_TYPES codeType) {
		this.context = context;
		this.codeType = codeType;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				String text;
				// Tweets share index 1, bookmarks index 2, and types not listed here index 0.
				if (codeType == QrDogCommons.CODE_TYPES.TWEET) {
					text = list.get(1);
				} else if (codeType == QrDogCommons.CODE_TYPES.BOOKMARK) {
					text = list.get(2);
				} else if (codeType == QrDogCommons.CODE_TYPES.LOCATION) {
					// A location whose first entry starts with "geo" in any case, e.g. "GEO:1,2",
					// shares index 1 instead; other locations share index 0.
					text = list.get(0);
					// For geo: URIs share the second element instead
					if (text.length() >= 3
							&& text.toUpperCase(Locale.US).startsWith("GEO")) {
						text = list.get(1);
					}
				} else {
					text = list.get(0);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				try {
					context.startActivity(Intent.createChooser(sendIntent,
							context.getResources().getString(R.string.more)));
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public String toString() {
		return context.getResources().getString(R.string.more);
	}
}
