/*
 * Sets the inherited url field to a Yahoo search for the first list element and then calls
 * BarcodeAction.perform. A null or empty list does nothing.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Searches Yahoo for the first list element.
 */
public class YahooAction extends BarcodeAction {

    public YahooAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
        super(context, format);
    }

    @Override
    public void perform(Object object) {
        if(object != null) {
            List<String> list = (List<String>)object;
            if (list.size() > 0) {
                // Example: "fish & chips" becomes p=fish%20%26%20chips.
                this.url = String.format("https://search.yahoo.com/search?p=%s", Uri.encode(list.get(0)));
                super.perform(object);
            }
        }
    }

    @Override
    public String toString() {
        return "Yahoo";
    }
}
