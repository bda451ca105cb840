/*
 * Searches Bing's mobile site for the first list element through the URL handling in
 * BarcodeAction.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

public class BingAction extends BarcodeAction {

    public BingAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
        super(context, format);
    }

    @Override
    public void perform(Object object) {
        if(object != null) {
            List<String> list = (List<String>)object;
            if (list.size() > 0) {
                if(this.siteSuffix.equals(".cn"))
                    this.siteSuffix = ".com";

                this.url = String.format("http://m.bing%s/search?q=%s", this.siteSuffix, Uri.encode(list.get(0)));
                super.perform(object);
            }
        }
    }

    @Override
    public String toString() {
        return "Bing";
    }
}
