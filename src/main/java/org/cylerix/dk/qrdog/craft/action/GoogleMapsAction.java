/*
 * Opens the first list entry as a URI with ACTION_VIEW, restricted to the Google Maps package so
 * no other app handles it. If the activity cannot start, for example when Maps is not installed,
 * the exception is caught and nothing happens. An empty list does nothing.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.barkcode.R;

/**
 * Opens an URL in Google Maps
 * 
 * 
 */
public class GoogleMapsAction implements IAction  {
	Context context;

	public GoogleMapsAction(Context context) {
		this.context = context;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse(list.get(0)));
				i.setPackage("com.google.android.apps.maps");
				try {
					context.startActivity(i);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public String toString() {
		return context.getResources().getString(R.string.open_in_maps);
	}
}
