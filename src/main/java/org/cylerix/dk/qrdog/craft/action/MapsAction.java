/*
 * Opens the first list entry with ACTION_VIEW in whatever app the system resolves for that URI,
 * with no package set. Failures to start an activity are caught silently, and a null or empty list
 * does nothing.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.barkcode.R;

/**
 * Opens an URL in Maps
 * 
 * 
 */
public class MapsAction implements IAction  {
	Context context;

	public MapsAction(Context context) {
		this.context = context;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse(list.get(0)));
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
