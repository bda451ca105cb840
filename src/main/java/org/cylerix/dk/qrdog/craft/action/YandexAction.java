package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Searches Yandex for the first list element.
 */
public class YandexAction extends BarcodeAction {

    public YandexAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
        super(context, format);
    }

    @Override
    public void perform(Object object) {
        if(object != null) {
            List<String> list = (List<String>)object;
            if (list.size() > 0) {
                // Yandex has its own sites only for some countries; the others use yandex.com.
                if(!this.siteSuffix.equals(".ru") && !this.siteSuffix.equals(".com.tr") && !this.siteSuffix.equals(".ua"))
                    this.siteSuffix = ".com";

                this.url = String.format("https://yandex%s/search/?text=%s", this.siteSuffix, Uri.encode(list.get(0)));
                super.perform(object);
            }
        }
    }

    @Override
    public String toString() {
        return "Yandex";
    }
}
