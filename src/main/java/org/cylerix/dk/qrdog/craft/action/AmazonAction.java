/*
 * Searches Amazon's mobile site for the first list element by building a search URL and letting
 * BarcodeAction open it.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

public class AmazonAction extends BarcodeAction {

    public AmazonAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
        super(context, format);
    }

    @Override
    public void perform(Object object) {
        if(object != null) {
            List<String> list = (List<String>)object;
            if (list.size() > 0) {
                if(this.siteSuffix.equals(".com.tr") || this.siteSuffix.equals(".com.au")
                        || this.siteSuffix.equals(".co.nz") || this.siteSuffix.equals(".pl")
                        || this.siteSuffix.equals(".ru") || this.siteSuffix.equals(".com.ua"))
                    this.siteSuffix = ".co.uk";

                // The code is inserted URL-encoded.
                this.url = String.format("http://www.amazon%s/gp/aw/s/?k=%s", this.siteSuffix, Uri.encode(list.get(0)));
                super.perform(object);
            }
        }
    }

    @Override
    public String toString() {
        return "Amazon";
    }
}
