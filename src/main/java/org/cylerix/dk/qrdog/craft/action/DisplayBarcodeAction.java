/*
 * Renders the first list element as barcode images in the background and shows them in a result
 * fragment. perform starts a ProgressTask that calls CreateFragment.encodeAllFormats off the main
 * thread. onPostExecute then places a CreateResultFragment in the main activity's layout, choosing
 * the pane by device type. Nothing is shown for a null or empty list or for a null encoding
 * result.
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

public class DisplayBarcodeAction implements IAction {

    Context context;
    private final String label;
    private final QrDogCommons.QRDOG_BARCODE_FORMAT format;

    public DisplayBarcodeAction(Context context, String label, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
        this.context = context;
        this.label = label;
        this.format = format;
    }

    @Override
    public void perform(Object object) {
        if (object != null) {
            final List<String> list = (List<String>) object;
            if (list.size() > 0) {
                // The progress message stays up while encoding runs, and the pre-execute step does
                // nothing.
                ProgressTask task = new ProgressTask(context, context.getResources().getString(R.string.processing_code__this_may_take_some_time___), new ProgressTask.IProgressTask() {

                    @Override
                    public void onPreExecute() {

                    }

                    // Runs off the main thread, and the stored format is converted with
                    // toZxingFormat before encoding.
                    @Override
                    public Object doInBackground(ProgressTask progressTask) {

                        // The first list element is encoded; label serves only as the menu
                        // label.
                        return CreateFragment.encodeAllFormats(DisplayBarcodeAction.this.context, list.get(0), QrDogCommons.toZxingFormat(DisplayBarcodeAction.this.format));
                    }

                    @Override
                    public void onPostExecute(Object result) {

                        // A null result leaves the current screen unchanged.
                        if (result != null) {
                            ArrayList resultList = (ArrayList) result;

                            // The fragment gets a copy of the list, so clearing resultList below
                            // does not empty what it shows.
                            CreateResultFragment resultFragment = CreateResultFragment.newInstance(new ArrayList<>(resultList), list.get(0));
                            // The transaction goes through the MainActivity instance, not the
                            // context passed to the constructor.
                            FragmentTransaction ft = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                            // Tablets replace the preview pane without a back stack entry. Phones
                            // replace the main pane and add to the back stack, so Back returns to
                            // the previous screen.
                            if (Defaults.getInstance().isTablet())
                                ft.replace(R.id.main_fl_main_preview, resultFragment, "CreateResultFragment");
                            else {
                                ft.replace(R.id.main_fl_main, resultFragment, "CreateResultFragment");
                                ft.addToBackStack("CreateResultFragment");
                            }
                            ft.commit();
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
        // A non-empty label is used as it is; otherwise the default "display barcode"
        // text is shown.
        if(label != null && !label.equals(""))
            return label;
        else
            return this.context.getResources().getString(R.string.display_barcode);
    }
}
