package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Action for viewing data using an Application (if one is registered for the
 * scheme - this is mostly only true for URLs and geo location data)
 * 
 * 
 */
public class ExternalAppAction implements IAction {
	Context context;
	QrDogCommons.CODE_TYPES codeType;

	public ExternalAppAction(Context context, QrDogCommons.CODE_TYPES codeType) {
		this.context = context;
		this.codeType = codeType;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				String url;
				// The element used depends on the code type: index 2 for bookmarks, index 1 for
				// locations, and index 0 otherwise. The list must be long enough for that index.
				if (codeType == QrDogCommons.CODE_TYPES.BOOKMARK) {
					url = list.get(2);
				} else if (codeType == QrDogCommons.CODE_TYPES.LOCATION) {
					url = list.get(1);
				} else {
					url = list.get(0);
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					// A missing handler app or any other launch failure is ignored without a
					// message.
					context.startActivity(i);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public String toString() {
		return context.getResources().getString(R.string.open_app_url);
	}
}
