/*
 * Sends the first list entry as the data of an ACTION_VIEW intent with no package set, so the
 * system picks the handler. Exceptions from startActivity are not caught here and reach the
 * caller. A null or empty list does nothing.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.barkcode.R;

/**
 * Action for viewing an URL in QR Dog
 * 
 * 
 */
public class QrDogSchemeAction implements IAction  {
	Context context;

	public QrDogSchemeAction(Context context) {
		this.context = context;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(list.get(0)));
				context.startActivity(intent);
			}
		}
	}

	@Override
	public String toString() {
		return context.getResources().getString(R.string.open_url_in_qrdog);
	}

}
