/*
 * Encodes the first entry of a string list into code images in the background and shows them in a
 * new result fragment. perform starts a ProgressTask whose background step calls
 * CreateFragment.encodeAllFormats with the format converted by QrDogCommons.toZxingFormat. Its
 * post-execute step builds a CreateResultFragment from the result and swaps it into the main
 * activity's layout. toString gives the menu label and falls back to a string resource when no
 * label was passed.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.CreateFragment;
import org.cylerix.dk.qrdog.CreateResultFragment;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.ProgressTask;

/**
 * Action for displaying a QR Code (encoding given input data)
 * 
 * 
 */
public class DisplayQRAction implements IAction  {
	Context context;

	private final QrDogCommons.QRDOG_BARCODE_FORMAT format;
	private final String label;

	public DisplayQRAction(Context context, String label, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
		this.context = context;
		this.label = label;
		this.format = format;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			final List<String> list = (List<String>) arg;
			// An empty list starts no task, so nothing is shown.
			if (list.size() > 0) {
				ProgressTask task = new ProgressTask(context, context
						.getResources().getString(
								R.string.processing_code__this_may_take_some_time___),
						new ProgressTask.IProgressTask() {

							@Override
							public void onPreExecute() {
							}

							@Override
							public Object doInBackground(final ProgressTask pTask) {
								// Only list.get(0) is encoded; any further entries are ignored.
								return CreateFragment.encodeAllFormats(context, list.get(0), QrDogCommons.toZxingFormat(format));
							}

							@Override
							@SuppressWarnings("unchecked")
							public void onPostExecute(Object result) {
								// A null result leaves the current screen as it is.
								if (result != null) {
									ArrayList resultList = (ArrayList) result;

									// The results are copied into a new ArrayList before the
									// fragment gets them, because resultList is cleared right
									// after the commit below.
									CreateResultFragment detail = CreateResultFragment
											.newInstance(new ArrayList<>(resultList), list.get(0));

									// Start transaction
									FragmentTransaction trans = MainActivity
											.getInstance().getSupportFragmentManager()
											.beginTransaction();
									trans.setCustomAnimations(
											R.anim.enter,
											R.anim.exit,
											R.anim.pop_enter,
											R.anim.pop_exit);

									// On tablets the result replaces the preview pane with no
									// back-stack entry; on phones it replaces the main container
									// and is pushed on the back stack so Back returns to the
									// previous screen.
									if (Defaults.getInstance().isTablet()) {
										trans.replace(R.id.main_fl_main_preview,
												detail,
												"CreateResultFragment");
									} else {
										trans.replace(R.id.main_fl_main, detail,
												"CreateResultFragment");
										trans.addToBackStack("CreateResultFragment");
									}
									trans.commit();
									resultList.clear();
								}
							}
						});
				task.execute();
			}
		}
	}

	@Override
	public String toString() {
		// A null or empty label yields the localized display_qr_code string.
		return (label == null || label.equals("")) ? context.getResources()
				.getString(R.string.display_qr_code) : label;
	}
}
