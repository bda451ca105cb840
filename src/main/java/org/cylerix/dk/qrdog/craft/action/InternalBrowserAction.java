package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.WebViewActivity;

/**
 * Action that opens an URL in the internal browser
 * 
 * 
 */
public class InternalBrowserAction implements IAction {
	private final Context context;
	private final String label;
	
	public InternalBrowserAction(Context context, String label) {
		this.context = context;
		this.label = label;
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
				internalBrowserIntent.putExtra(
						"link", list.get(0));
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
