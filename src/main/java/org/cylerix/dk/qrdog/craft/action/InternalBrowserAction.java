package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.WebViewActivity;
import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Action that opens an URL in the internal browser
 * 
 * 
 */
public class InternalBrowserAction implements IAction {
	private final Context context;
	private final String label;
	private final QrDogCommons.CODE_TYPES codeType;
	
	public InternalBrowserAction(Context context, String label, QrDogCommons.CODE_TYPES codeType) {
		this.context = context;
		this.label = label;
		this.codeType = codeType;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				Intent internalBrowserIntent = new Intent(context,
						WebViewActivity.class);
				// WebViewActivity reads the URL from the "link" extra, so both sides must use the
				// same key.
				// Bookmarks keep the URL at index 2 and locations the map link at index 1, as in
				// ExternalAppAction.
				internalBrowserIntent.putExtra(
						"link", list.get(codeType == QrDogCommons.CODE_TYPES.BOOKMARK ? 2 : codeType == QrDogCommons.CODE_TYPES.LOCATION ? 1 : 0));
				// Not wrapped in try/catch, unlike the external-app actions.
				context.startActivity(internalBrowserIntent);
			}
		}
	}

	@Override
	public String toString() {
		return ( (label == null || label.equals("")) ? context.getResources().getString(R.string.go_to_url) : label);
	}
}
