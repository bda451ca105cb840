/*
 * Dial action for phone results: it reads the number from the second list element and opens the
 * dialer with it already filled in.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.barkcode.R;

/**
 * Opens the dialer with the number, which the phone results keep as the second list element.
 */
public class CallNumberAction implements IAction {
	private final Context context;

	public CallNumberAction(Context context) {
		this.context = context;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 1) {
				// Uri.encode turns characters such as '#' into %23, so they stay part of the
				// number instead of being read as a URI fragment.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(list.get(1))));
				try {
					context.startActivity(intent);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public String toString() {
		return context.getResources().getString(R.string.action_call_number);
	}
}
