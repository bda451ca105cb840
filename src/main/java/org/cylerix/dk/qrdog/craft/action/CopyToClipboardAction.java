/*
 * Copies one element of the list given to perform to the system clipboard and confirms with a
 * toast. The index is fixed when the object is built.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.util.List;

import org.cylerix.dk.barkcode.R;

public class CopyToClipboardAction implements IAction {

    Context context;
    int index;
    String label;

    public CopyToClipboardAction(Context context, int index, String label) {
        this.context = context;
        this.index = index;
        this.label = label;

        // An empty label is replaced by the default copy text, which toString then returns as the
        // menu label.
        if(label.equals(""))
            this.label = context.getResources().getString(R.string.copy_to_clipboard);
    }

    @Override
    public void perform(Object object) {
        if(object != null) {
            List<String> list = (List<String>) object;
            // An index past the end of the list copies nothing and shows no toast. The chosen
            // element serves as both the clip label and the clip text.
            if (this.index < list.size()) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(list.get(this.index), list.get(this.index));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
