/*
 * Hands the first list element to the shared Foursquare helper. A null or empty list does nothing,
 * and the menu label comes from a string resource.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.QrDogSocial;

public class CheckInWithFoursquare implements IAction {

    Context context;

    public CheckInWithFoursquare(Context context) {
        this.context=context;
    }

    @Override
    public void perform(Object object) {
        if(object != null) {
            List<String> list = (List<String>) object;
            if (list.size() > 0)
                QrDogSocial.shareOnFoursquare(this.context, list.get(0));
        }
    }

    @Override
    public String toString() {
        return this.context.getResources().getString(R.string.open_url_in_foursquare);
    }

}
