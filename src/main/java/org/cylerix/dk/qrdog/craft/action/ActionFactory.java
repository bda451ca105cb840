/*
 * Maps each value of the Actions enum to a new IAction object bound to the given activity, so a
 * caller can build a menu entry for a scanned code and later call perform on it. Each action class
 * gets only the arguments it takes: label, type, format and the parsed data are each used by some
 * cases and ignored by the rest. Every call builds a fresh object, and nothing is cached or shared
 * between calls.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.CodeParserResultData;

public class ActionFactory {

    /**
     * Returns null, after logging, when the action matches no case. A null action makes the switch
     * itself throw a NullPointerException, as Java does for a switch on a null enum.
     */
    public static IAction createAction(FragmentActivity activity,
                                       Actions action,
                                       String label,
                                       QrDogCommons.CODE_TYPES type,
                                       QrDogCommons.QRDOG_BARCODE_FORMAT format,
                                       CodeParserResultData data) {
        switch (action) {
            case OPEN_IN_INTERNAL_BROWSER:
                return new InternalBrowserAction(activity, label, type);
            case OPEN_IN_EXTERNAL_APP:
                return new ExternalAppAction(activity, type);
            case OPEN_QRDOG_SCHEME:
                return new QrDogSchemeAction(activity);
            case OPEN_IN_GOOGLE_CHROME:
                return new GoogleChromeAction(activity);
            case OPEN_IN_MAPS_APP:
                return new MapsAction(activity);
            case OPEN_IN_GOOGLE_MAPS_APP:
                return new GoogleMapsAction(activity);
            case SEND_EMAIL:
                return new SendByEmailAction(activity, type);
            case SEND_TEXT_MESSAGE:
                return new SendByTextMessageAction(activity, type);
            case CALL_NUMBER:
                return new CallNumberAction(activity);
            // Only this case receives the parsed result data, whose prepared intent and texts the
            // contacts action reads.
            case ADD_TO_CONTACTS:
                return new AddToContactsAction(activity, data, type);
            // The four social cases share one class, and the action value itself is passed so that
            // class can tell the networks apart.
            case SHARE_ON_FACEBOOK:
            case SHARE_ON_TWITTER:
            case SHARE_ON_SINAWEIBO:
            case SHARE_ON_TENCENTWEIBO:
                return new ShareOnSocial(activity, action);
            case SEND_TO_POCKET:
                return new SendToPocketAction(activity, type);
            case CHECK_IN_WITH_FOURSQUARE:
                return new CheckInWithFoursquare(activity);
            case DISPLAY_QRCODE:
                return new DisplayQRAction(activity, label, format);
            case DISPLAY_BARCODE:
                return new DisplayBarcodeAction(activity, label, format);
            // The four clipboard cases differ only in the list index they pass on: OBJECT_0 copies
            // element 0 of the list given to perform, and OBJECT_3 copies element 3.
            case COPY_TO_CLIP_BOARD_OBJECT_0:
                return new CopyToClipboardAction(activity, 0, label);
            case COPY_TO_CLIP_BOARD_OBJECT_1:
                return new CopyToClipboardAction(activity, 1, label);
            case COPY_TO_CLIP_BOARD_OBJECT_2:
                return new CopyToClipboardAction(activity, 2, label);
            case COPY_TO_CLIP_BOARD_OBJECT_3:
                return new CopyToClipboardAction(activity, 3, label);
            case DECRYPT:
                return new DecryptAction(activity, format);
            case CONNECT_TO_WIFI:
                return new ConnectToWifi(activity);
            // The search cases pass only the activity and the barcode format, and each action
            // builds its own query in perform.
            case BARCODE_SEARCH_GOOGLE:
                return new GoogleAction(activity, format);
            case BARCODE_SEARCH_GOOGLE_SHOPPING:
                return new GoogleShoppingAction(activity, format);
            case BARCODE_SEARCH_GOOGLE_BOOKS:
                return new GoogleBooksAction(activity, format);
            case BARCODE_SEARCH_GOOGLE_IMAGES:
                return new GoogleImagesAction(activity, format);
            case BARCODE_SEARCH_BING:
                return new BingAction(activity, format);
            case BARCODE_SEARCH_AMAZON:
                return new AmazonAction(activity, format);
            case BARCODE_SEARCH_EBAY:
                return new EBayAction(activity, format);
            case BARCODE_SEARCH_GS1:
                return new GS1Action(activity, format);
            case BARCODE_SEARCH_YANDEX:
                return new YandexAction(activity, format);
            case BARCODE_SEARCH_YAHOO:
                return new YahooAction(activity, format);
            case BARCODE_SEARCH_DUCKDUCKGO:
                return new DuckDuckGoAction(activity, format);
            case BARCODE_SEARCH_REDDIT:
                return new RedditAction(activity, format);
            case MORE:
                return new MoreAction(activity, type);
        }

        // Reached only for enum values that no case above covers. The caller gets null and has to
        // check for it.
        Log.e("ActionFactory", "Unknown Action: " + action.toString());
        return null;
    }
}
