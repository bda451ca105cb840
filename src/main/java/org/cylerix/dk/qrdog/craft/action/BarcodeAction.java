/*
 * Base class for actions that open a web page about a scanned code. A subclass sets url, and
 * optionally jsData, then calls perform here to open it. The site suffix is read once from the
 * preferences in the constructor, defaulting to .com, and subclasses build their host names from
 * it.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.cylerix.dk.qrdog.WebViewActivity;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.shared.Defaults;

public class BarcodeAction implements IAction {

    protected final Context context;
    /**
     * Stays null until a subclass sets it, and perform does nothing while it is null.
     */
    protected String url = null;
    protected String jsData = null;
    /**
     * True opens the page in WebViewActivity. False tries an external viewer first.
     */
    protected boolean useWebView = true;
    protected final QrDogCommons.QRDOG_BARCODE_FORMAT format;
    protected String siteSuffix;

    public BarcodeAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
        this.context = context;
        this.format = format;

        String suffix = Defaults.getInstance().getPreferences().getString("pref_scanner_site_suffix", null);
        if(suffix == null)
            suffix = ".com";

        this.siteSuffix = suffix;
    }

    @Override
    public void perform(Object object) {

        if(this.url != null) {

            Intent intent;
            if (useWebView == true) {
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("link", this.url);
                if (this.jsData != null)
                    intent.putExtra("jsData", this.jsData);

            } else {
                // startActivity throws when no app handles the VIEW intent, which sends control to
                // the fallback below. On success the method returns at once.
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(this.url));
                    this.context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    // no app can view the link, fall back to the built-in browser
                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("link", this.url);
                    if (this.jsData != null)
                        intent.putExtra("jsData", this.jsData);
                }
            }
            this.context.startActivity(intent);
        }
    }
}
