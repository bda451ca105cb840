/*
 * Recognises scan requests in x-callback style URIs, keeps the return URL they name, and after a
 * scan opens that URL with the scanned code put in. parse() is the only way to get an instance,
 * and it returns null for text that is not a request. execute() substitutes {CODE}, clears the
 * callback in MainActivity and chooses between the in-app WebViewActivity and an outside app.
 */
package org.cylerix.dk.qrdog.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.WebViewActivity;
import org.cylerix.dk.qrdog.shared.QrDogSocial;

@SuppressWarnings("WeakerAccess")
public class XCallback implements Serializable {

    /**
     * When true, execute URL-encodes the code before putting it into the URL; nourlencode=yes
     * turns this off.
     */
    public boolean encodeCode = true;
    public boolean openExternally = false;
    /**
     * Null means execute does nothing and returns false.
     */
    public String successUrl = null;

    private XCallback() {
    }

    /**
     * Opens the success URL of the callback with {CODE} replaced by the scanned code.
     * http and https URLs go to the in-app browser unless the callback asks for an external one.
     */
    public static boolean execute(Context context, final XCallback xCallback, final String code) {
        if (xCallback == null || xCallback.successUrl == null)
            return false;
        // Encoding turns spaces into + and reserved characters into escapes, so the code a b&c
        // becomes a+b%26c. If encoding throws, the raw code is used.
        String theCode = code;
        if (xCallback.encodeCode) {
            try {
                theCode = URLEncoder.encode(code, "UTF-8");
            } catch (Exception ex) {
                // Nothing to do here.
            }
        }
        // Every {CODE} in the URL is replaced, not only the first.
        String url = xCallback.successUrl.replace("{CODE}", theCode);
        // The callback is cleared before anything opens, so it is used up even when no app can
        // open the URL and false is returned.
        MainActivity.getInstance().clearCallback();
        Uri uri = Uri.parse(url);
        boolean isInternalBrowser = !xCallback.openExternally;
        if (uri != null) {
            if (isInternalBrowser) {
                String scheme = uri.getScheme().toLowerCase(Locale.US);
                if (scheme.equals("http") || scheme.equals("https")) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("link", url);
                    context.startActivity(intent);
                    return true;
                }
            }
            // Anything the in-app browser does not show goes to an outside handler
            if (QrDogSocial.canOpenUri(context, url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a scan request of the form scheme://scan?..., scheme://scan/?...,
     * scheme://x-callback-url/scan?... or scheme://x-callback-url/scan/?... with the schemes
     * scan, qrdog, barkcode and zxing. Returns null if the string is no such request.
     */
    public static XCallback parse(Context context, String code) {
        String xCallbackPrefixes = "{1}://scan/?|{1}://scan?|{1}://x-callback-url/scan/?|{1}://x-callback-url/scan?";
        String URI_SCHEMES = "scan|qrdog|barkcode|zxing";
        ArrayList<String> prefixes = new ArrayList<>();
        String[] allSchemes = URI_SCHEMES.split("\\|");
        for (String scheme : allSchemes) {
            String[] callbacks = xCallbackPrefixes.replace("{1}", scheme).split("\\|");
            int callbackCount = callbacks.length;
            for (int i = 0; i < callbackCount; i++) {
                prefixes.add(callbacks[i]);
            }
        }

        int count = prefixes.size();
        // The match is case-insensitive and uses contains, so the prefix may appear anywhere in
        // the text, not only at its start.
        String uriLower = code.toLowerCase(Locale.US);
        boolean hasCallback = false;
        for (int i = 0; i < count; i++) {
            String curr = prefixes.get(i);
            if (uriLower.contains(curr)) {
                hasCallback = true;
                break;
            }
        }
        if (!hasCallback)
            return null;
        XCallback xCallback = new XCallback();
        xCallback.encodeCode = true;
        // Everything after the first ? is the query. Without a ? the callback is still returned,
        // but with no success URL, so execute on it returns false.
        String[] parts = code.split("\\?");
        if (parts.length > 1) {
            String rest = code.replace(String.format("%s?", parts[0]), "");
            String[] keyValuesParts = rest.split("&");
            for (int i = 0; i < keyValuesParts.length; i++) {
                String currParams = keyValuesParts[i];
                String[] keyVals = currParams.split("=");
                if (keyVals.length > 1) {
                    String key = keyVals[0].toLowerCase(Locale.US);
                    // The value is everything after key=, so a value that holds = keeps it. Keys
                    // are lowercased, and a pair with nothing after = or with an empty key is
                    // skipped.
                    String value = currParams.replace(String.format("%s=", keyVals[0]), "");
                    // Turning + into a space before decoding means %2B still yields a literal
                    // plus.
                    value = value.replace("+", " ");
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Do nothing here
                    }
                    if (key.length() > 0) {
                        if ((key.equals("ret") || key.equals("x-success")) && value.length() > 0) {
                            // The URL is tested with {CODE} set to test and is kept only if
                            // canOpenUri accepts it. Any scheme other than http, https or file
                            // forces an outside app.
                            Uri testUri = Uri.parse(value.replace("{CODE}", "test"));
                            if (testUri != null && QrDogSocial.canOpenUri(context, testUri.toString())) {
                                xCallback.successUrl = value;
                                String scheme = testUri.getScheme() == null ? "" : testUri.getScheme().toLowerCase(Locale.US);
                                if (!(scheme.equals("http") || scheme.equals("https") || scheme.equals("file"))) {
                                    xCallback.openExternally = true;
                                }
                            }
                        } else if (key.equals("x-error") && value.length() > 0) {
                            Uri uri = Uri.parse(value);
                            if (uri != null) {
                                QrDogSocial.canOpenUri(context, uri.toString());
                            }
                        } else if (key.equals("x-cancel") && value.length() > 0) {
                            Uri uri = Uri.parse(value);
                            if (uri != null) {
                                QrDogSocial.canOpenUri(context, uri.toString());
                            }
                        } else if (key.equals("x-source") && value.length() > 0) {
                            // Accepted but not used
                        } else if (key.equals("browser") && value.length() > 0) {
                            // browser=ext or browser=external, in any case, can only switch
                            // openExternally on; nothing turns it back off.
                            if (!xCallback.openExternally) {
                                value = value.toLowerCase(Locale.US);
                                if (value.equals("ext") || value.equals("external")) {
                                    xCallback.openExternally = true;
                                }
                            }
                        } else if (key.equals("nourlencode") && value.length() > 0) {
                            if (value.toLowerCase(Locale.US).equals("yes")) {
                                xCallback.encodeCode = false;
                            }
                        }
                    }
                }
            }
        }
        return xCallback;
    }
}
