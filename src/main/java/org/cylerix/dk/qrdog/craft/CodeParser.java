/*
 * Classifies the text decoded from a scanned code and turns it into a CodeParserResultData for the
 * result screen. That result holds a code type, paired label and value lists, an ordered list of
 * actions, button captions and warnings. parseCode is the entry point. One-dimensional barcode
 * formats get a fixed list of search and sharing actions. Any other content is tried against
 * resultPatterns in order, and the first pattern that covers the whole input picks a branch of the
 * switch. Contact, event, email and Wi-Fi payloads are matched on a copy made by
 * escapeSpecialChars, and their field values are restored with unescapeValue. Contact and event
 * payloads also go through buildMeCardIntent, buildVCardIntent or buildEventIntent, which fill the
 * ContactData or EventData object held by the result and return an Intent for the platform
 * contacts or calendar.
 */
package org.cylerix.dk.qrdog.craft;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.craft.action.Actions;
import org.cylerix.dk.qrdog.data.AddressData;
import org.cylerix.dk.qrdog.data.CodeKeyType;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.data.ContactData;
import org.cylerix.dk.qrdog.data.EventData;
import org.cylerix.dk.qrdog.data.ImData;
import org.cylerix.dk.qrdog.data.LabelData;
import org.cylerix.dk.qrdog.data.TypeData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.Logger;
import org.cylerix.dk.qrdog.shared.QrDogSocial;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class CodeParser {

    /**
     * Groups 3 and 5 hold the latitude and longitude of the q= parameter, split by a plain or
     * URL-encoded comma, and group 6 holds the text between the encoded parentheses after them.
     * The GOOGLE branch reads exactly these indexes, so a parameter like q=55.6,12.5 followed by
     * %28Cafe%29 yields 55.6, 12.5 and the name Cafe.
     */
    public static final Pattern googleMapsPattern = Pattern.compile("\\A(URL:)?(https?://maps\\.google\\.com.*\\bq=([0-9.-]+)(%2c|,)([0-9.-]+).*%28(.*)%29)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Groups 3 and 4 are the two numbers of the cp= parameter joined by a tilde. The BING branch
     * therefore moves only the latitude index to 3 and keeps the default longitude index 4.
     */
    public static final Pattern bingMapsPattern = Pattern.compile("\\A(URL:)?(https?://www\\.bing\\.com/maps/.*\\bcp=([0-9.-]+)~([0-9.-]+))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 2 is the address without the optional URL: prefix. Group 5 is the status parameter
     * value up to the next ampersand, still in its URL-encoded form.
     */
    public static final Pattern twitterStatusPattern = Pattern.compile("\\A(URL:)?(https?://([a-zA-Z\\.]*)?twitter\\.com/home.*(\\?|\\&)status=([^&]*))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * The video id is always group 7, whether it follows v=, v/ or the short host. It stops at the
     * first character that is not a letter, digit, underscore or dash, and everything after it is
     * swallowed by the trailing .* and ignored.
     */
    public static final Pattern youtubePattern = Pattern.compile("\\A(URL:)?(youtube://|https?://(([a-zA-Z\\.]*)?youtube\\.com/(watch.*(\\?|\\&)v=|v/)|youtu\\.be/))([a-zA-Z0-9_-]+).*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 4 is a venue id of exactly 24 letters or digits. Group 3 is an optional path segment
     * before it, which the FOURSQUARE_URL branch drops.
     */
    public static final Pattern foursquareWebPattern = Pattern.compile("\\A(URL:)?https?://([a-zA-Z\\.]*?foursquare\\.com/)v/([^/]+/)?([a-zA-Z0-9]{24}).*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Accepts any http or https address, with or without a URL: prefix, and group 2 excludes that
     * prefix. It sits after the more specific web patterns because the loop stops at the first
     * accepted match. Since the dot does not cross line ends and the loop demands a whole-input
     * match, text spanning several lines never matches here.
     */
    public static final Pattern httpUrlPattern = Pattern.compile("\\A(URL:)?(https?://.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 1 is the title and may be empty. Group 2 is the address, matched lazily so the
     * trailing semicolons are left to the ;* part and not kept in the value.
     */
    public static final Pattern bookmarkPattern = Pattern.compile("\\AMEBKM:TITLE:(.*);URL:(.+?);*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Only venue links with a 24-character id match here; any other path under the same scheme
     * falls to the next, broader pattern.
     */
    public static final Pattern foursquareVenuePattern = Pattern.compile("\\Afoursquare://venues?/([a-zA-Z0-9]{24})$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Catch-all for the scheme; group 1 keeps the whole path after the double slash.
     */
    public static final Pattern foursquareAppPattern = Pattern.compile("\\Afoursquare://(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Checks only the prefix; the individual fields are picked out later by buildMeCardIntent.
     */
    public static final Pattern meCardPattern = Pattern.compile("\\AMECARD:.*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * DOTALL with a lazy body lets the block span lines. Because the loop also calls matches(),
     * the whole input must start with BEGIN:VCARD and end with END:VCARD.
     */
    public static final Pattern vCardBlockPattern = Pattern.compile("BEGIN:VCARD.*?END:VCARD", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 2 is the number, or whatever follows the optional double slash; the PHONECALL branch
     * also checks it for an email address.
     */
    public static final Pattern telUriPattern = Pattern.compile("\\ATEL:(//)?(.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Requires a question mark, so only URI forms with a query match here. Group 1 accepts S or M,
     * which lets SMS and MMS forms share the branch, and group 4 is the recipient before the
     * query.
     */
    public static final Pattern smsUriPattern = Pattern.compile("\\A(S|M)MS(TO)?:(//)?([^?]*)(\\?.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 3 is the recipient up to the first colon and group 4 is the message after it. DOTALL
     * lets the message run over several lines.
     */
    public static final Pattern smsToPattern = Pattern.compile("\\ASMS(TO)?:(//)?([^:]+):?(.*)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Three colon-separated fields for recipient, subject and body; the body group (.*) may itself
     * contain colons.
     */
    public static final Pattern smtpPattern = Pattern.compile("\\ASMTP:([^:]*):([^:]*):(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Checks only the prefix; the TO, SUB, CC and BODY fields are read later with getFieldValue.
     */
    public static final Pattern matmsgPattern = Pattern.compile("\\AMATMSG:.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the address part before any question mark and group 2 the optional query string.
     */
    public static final Pattern mailtoPattern = Pattern.compile("\\Amailto:([^?]*)(\\?.*)?", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Same multi-line block rule as vCardBlockPattern, for calendar events.
     */
    public static final Pattern vEventBlockPattern = Pattern.compile("BEGIN:VEVENT.*?END:VEVENT", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the scheme with its colon, which the ITUNES_PLAY_URL branch alone tests for a
     * handling app.
     */
    public static final Pattern itmsUrlPattern = Pattern.compile("\\A(itms([a-z0-9-]+)?:)//(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern facebookUriPattern = Pattern.compile("\\Afb://(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern twitterUriPattern = Pattern.compile("\\Atwitter://(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Three scheme names share one branch; group 1 is the scheme and group 2 the rest of the link.
     */
    public static final Pattern qrDogUriPattern = Pattern.compile("\\A(qrdog|scan|zxing)://(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern yelpUriPattern = Pattern.compile("\\Ayelp://(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 1 is an eight-character PIN that must be followed by eight zeros; group 2 is whatever
     * text comes after them.
     */
    public static final Pattern bbmPinPattern = Pattern.compile("\\Abbm:([a-z0-9]{8})00000000(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern wifiPattern = Pattern.compile("\\AWIFI:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern marketUriPattern = Pattern.compile("\\Amarket://(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 2 is the latitude and group 4 the longitude, with a semicolon or comma between them in
     * group 3. An optional charset parameter may sit before the colon.
     */
    public static final Pattern geoPattern = Pattern.compile("^GEO(;CHARSET=[^:]*)?:([0-9.-]*)(;|,)([0-9.-]*)([?;,]*)?(.*)?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Any scheme followed by a double slash. It sits after all the specific schemes so it only
     * sees links none of them claimed. Group 1 is the scheme with its colon.
     */
    public static final Pattern schemeUriPattern = Pattern.compile("\\A([a-zA-Z0-9-]+:)//.*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern wwwUrlPattern = Pattern.compile("\\A(URL:)?(www\\.[a-zA-Z0-9-]+\\..*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 1 holds optional parameters before the colon and group 2 the encrypted payload that
     * the DECRYPT action works on.
     */
    public static final Pattern encryptedTextPattern = Pattern.compile("\\AENC(;[^:\n]*)?:(.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    // the order of patterns and names matches QrDogCommons.REGEX_TYPES, so both lists have to be kept in step with it
    public static final Pattern[] resultPatterns = {
        googleMapsPattern,
        bingMapsPattern,
        twitterStatusPattern,
        youtubePattern,
        foursquareWebPattern,
        httpUrlPattern,
        bookmarkPattern,
        foursquareVenuePattern,
        foursquareAppPattern,
        meCardPattern,
        vCardBlockPattern,
        telUriPattern,
        smsUriPattern,
        smsToPattern,
        smtpPattern,
        matmsgPattern,
        mailtoPattern,
        vEventBlockPattern,
        itmsUrlPattern,
        facebookUriPattern,
        twitterUriPattern,
        qrDogUriPattern,
        yelpUriPattern,
        bbmPinPattern,
        wifiPattern,
        marketUriPattern,
        geoPattern,
        schemeUriPattern,
        wwwUrlPattern,
        encryptedTextPattern
    };
    /**
     * Parallel to resultPatterns: entry i becomes the first label in texts when pattern i wins,
     * and it is also the key looked up in codeKeyTypes. Several patterns share a name; for example
     * the map, Bing and GEO patterns all give Location.
     */
    public static final String[] resultTypeNames = {
        "Location",
        "Location",
        "Tweet",
        "YouTube Video",
        "Foursquare Venue",
        "URL",
        "Bookmark",
        "Foursquare Venue",
        "Foursquare URL",
        "Contact Card",
        "Contact Card",
        "Phone Call",
        "Text Message",
        "Text Message",
        "Email",
        "Email",
        "Email",
        "Event",
        "iTunes URL",
        "Facebook URL",
        "Twitter URL",
        "QrDog URL",
        "Yelp URL",
        "BlackBerry PIN",
        "Wi-Fi Network",
        "Android Market",
        "Location",
        "App URL",
        "URL",
        "Encrypted Text"
    };
    /**
     * Unlike vCardBlockPattern this has no DOTALL, so the dot stops at line ends and it only finds
     * a BEGIN to END block written on one line. parseCode uses a find here to spot a card whose
     * lines have been run together.
     */
    public static final Pattern vCardFullPattern = Pattern.compile("BEGIN:VCARD.*?END:VCARD$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Single-line event counterpart of vCardFullPattern, used the same way for vEvent payloads.
     */
    public static final Pattern vEventFullPattern = Pattern.compile("BEGIN:VEVENT.*?END:VEVENT$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * An equals sign followed by two letters or digits, the shape of a quoted-printable escape.
     * urlDecode builds its fallback text from it.
     */
    public static Pattern quotedPrintablePattern = Pattern.compile("([=]{1})[a-zA-Z0-9]{2}", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Converts backslash-n pairs to line breaks in addition to restoring escaped separators; every
     * field reader in this class goes through here.
     */
    public static String unescapeValue(String raw) {
        return unescapeWithNewlines(raw, true);
    }

    /**
     * Reverses escapeSpecialChars on a single field value. Null input returns null, so optional
     * regex groups can be passed straight in.
     */
    private static String unescapeWithNewlines(String raw, boolean unescapeNewlines) {
        if (raw == null) {
            return null;
        }
        // The colon, semicolon and comma placeholders become the plain characters again, now that
        // the field boundaries have already been cut.
        String ret = raw.replace("#QRAFTER_COLON#", ":").replace("#QRAFTER_SEMICOLON#", ";").replace("#QRAFTER_COMMA#", ",");
        // A two-character backslash-n sequence becomes a real line break, but only when the caller
        // asks for it.
        ret = unescapeNewlines ? ret.replace("\\n", "\n") : ret;
        // The backslash placeholder is restored only after the newline step. An escaped backslash
        // followed by n is still placeholder-plus-n during that step, so it ends as a backslash
        // and an n, not a line break.
        ret = ret.replace("#QRAFTER_BACKSLASH#", "\\");
        // The trimmed text or null, as returned by QrDogCommons.trimOrNull, is the method's
        // result.
        return QrDogCommons.trimOrNull(ret, true);
    }

    public static String normalizeDoubleScheme(String raw) {
        if (raw.length() > 16) {
            // The else-if chain means only the first doubled form found is collapsed, though every
            // occurrence of that form is replaced.
            if (raw.contains("http://http://")) {
                raw = raw.replace("http://http://", "http://");
            } else if (raw.contains("http://https://")) {
                raw = raw.replace("http://https://", "https://");
            } else if (raw.contains("https://http://")) {
                raw = raw.replace("https://http://", "http://");
            } else if (raw.contains("https://https://")) {
                raw = raw.replace("https://https://", "https://");
            }
        }
        return raw;
    }

    /**
     * Percent-decodes a value in the given charset, defaulting to UTF-8 when the charset is null.
     * Null input returns null.
     */
    public static String urlDecode(String raw, String encoding) {
        if (raw == null) {
            return null;
        }
        // The quoted-printable pass only prepares the value returned if the decode below throws.
        Matcher qpMatcher = quotedPrintablePattern.matcher(raw);
        String decoded = qpMatcher.find() ? qpMatcher.replaceAll("%") : raw;
        try {
            // the replaced text is only kept when decoding fails; a plus sign stays a plus sign
            decoded = URLDecoder.decode(raw.replace("+", "%2B"), encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed percent escape such as %zz raises IllegalArgumentException and an
            // unknown charset name raises UnsupportedEncodingException. Both are only logged, so
            // the caller still gets a string.
            e.printStackTrace();
        }
        return decoded;
    }

    /**
     * Maps a type name to an icon and label resource pair. The keys cover every name in
     * resultTypeNames, the Text label used by the plain-text fallback, the barcode format names
     * and Unknown.
     */
    private static HashMap<String, CodeKeyType> codeKeyTypes = new HashMap<String, CodeKeyType>();

    static {
        // The 2D formats further down share the QR icon, while the 1D formats share one barcode
        // icon and label; adding a format needs an entry here or it falls back to Unknown.
        codeKeyTypes.put("Location", new CodeKeyType(R.drawable.ic_create_location, R.string.location));
        codeKeyTypes.put("Tweet", new CodeKeyType(R.drawable.ic_create_tweet, R.string.tweet));
        codeKeyTypes.put("YouTube Video", new CodeKeyType(R.drawable.ic_create_youtube, R.string.youtube_video));
        codeKeyTypes.put("Foursquare Venue", new CodeKeyType(R.drawable.ic_foursquare, R.string.foursquare_venue));
        codeKeyTypes.put("Foursquare URL", new CodeKeyType(R.drawable.ic_foursquare, R.string.foursquare_url));
        codeKeyTypes.put("URL", new CodeKeyType(R.drawable.ic_create_url, R.string.url));
        codeKeyTypes.put("Bookmark", new CodeKeyType(R.drawable.ic_create_bookmark, R.string.bookmark));
        codeKeyTypes.put("Contact Card", new CodeKeyType(R.drawable.ic_create_contact, R.string.contact_card));
        codeKeyTypes.put("Phone Call", new CodeKeyType(R.drawable.ic_call, R.string.phone_call));
        codeKeyTypes.put("Text", new CodeKeyType(R.drawable.ic_create_text, R.string.text));
        codeKeyTypes.put("Text Message", new CodeKeyType(R.drawable.ic_create_text_message, R.string.text_message));
        codeKeyTypes.put("Email", new CodeKeyType(R.drawable.ic_create_email, R.string.email));
        codeKeyTypes.put("Event", new CodeKeyType(R.drawable.ic_create_event, R.string.event));
        codeKeyTypes.put("iTunes URL", new CodeKeyType(R.drawable.ic_app_url, R.string.itunes_url));
        codeKeyTypes.put("Facebook URL", new CodeKeyType(R.drawable.ic_facebook, R.string.facebook_url));
        codeKeyTypes.put("Twitter URL", new CodeKeyType(R.drawable.ic_create_tweet, R.string.twitter_url));
        codeKeyTypes.put("QrDog URL", new CodeKeyType(R.drawable.ic_dog_black, R.string.qrdog_url));
        codeKeyTypes.put("Yelp URL", new CodeKeyType(R.drawable.ic_yelp, R.string.yelp_url));
        codeKeyTypes.put("BlackBerry PIN", new CodeKeyType(R.drawable.ic_dog_black, R.string.blackberry_pin));
        codeKeyTypes.put("Wi-Fi Network", new CodeKeyType(R.drawable.ic_create_wifi, R.string.wiminusfi_network));
        codeKeyTypes.put("Android Market", new CodeKeyType(R.drawable.ic_google_play, R.string.android_market));
        codeKeyTypes.put("App URL", new CodeKeyType(R.drawable.ic_app_url, R.string.app_url));
        codeKeyTypes.put("Encrypted Text", new CodeKeyType(R.drawable.ic_create_encrypted_text, R.string.encrypted_text));
        codeKeyTypes.put("QR Code", new CodeKeyType(R.drawable.ic_qrcode, R.string.qr_code));
        codeKeyTypes.put("Aztec Code", new CodeKeyType(R.drawable.ic_qrcode, R.string.aztec_code));
        codeKeyTypes.put("Data Matrix", new CodeKeyType(R.drawable.ic_qrcode, R.string.data_matrix));
        codeKeyTypes.put("PDF417", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("EAN-8", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("EAN-13", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("UPC-A", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("UPC-E", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("UPC/EAN", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("ISBN-10", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("ISBN-13", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("GS1 DataBar", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("GS1 DataBar Exp", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("Codabar", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("Code 39", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("Code 93", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        codeKeyTypes.put("Code 128", new CodeKeyType(R.drawable.ic_create_barcode, R.string.barcode));
        // This entry is the fallback returned by getCodeKeyType, so removing it would make that
        // method return null for unmapped names.
        codeKeyTypes.put("Unknown", new CodeKeyType(R.drawable.ic_dog_black, R.string.app_name));
    }

    /**
     * Returns the icon and label for a type name. A null name or one without an entry gets the
     * Unknown pair instead.
     */
    public static CodeKeyType getCodeKeyType(String type) {
        CodeKeyType ret = null;
        if (null == type || !codeKeyTypes.containsKey(type)) {
            // if doesn't have type mapped return 'Unknown'
            ret = codeKeyTypes.get("Unknown");
        } else {
            ret = codeKeyTypes.get(type);
        }
        return ret;

    }

    /**
     * Builds the result for one scan. texts and urls are filled in pairs, label i with value i,
     * and entry 0 is the type name with the raw text or a cleaned address. extras maps an action's
     * index to a custom caption. displayUnavailable suppresses the display-code actions.
     */
    public static CodeParserResultData parseCode(final Context context, String raw, QrDogCommons.QRDOG_BARCODE_FORMAT codeFormat, boolean displayUnavailable) {
        // Surrounding whitespace is dropped before any pattern runs, so the anchored patterns see
        // the payload's first character.
        raw = QrDogCommons.trimOrNull(raw, true);
        boolean isOneDimensional = QrDogCommons.isOneDimensionalFormat(codeFormat);
        CodeParserResultData result = new CodeParserResultData();
        result.codeType = QrDogCommons.CODE_TYPES.PLAIN_TEXT;
        // When MainActivity has a callback registered, no parsing happens. The result keeps the
        // PLAIN_TEXT type and carries only the format's display name and the raw text, with no
        // actions.
        if (MainActivity.getInstance().getCallback() != null) {
            result.texts.add(QrDogCommons.getDisplayName(codeFormat));
            result.urls.add(raw);
            return result;
        }
        // One-dimensional formats only carry numbers or short text, so they get searches instead
        // of pattern matching.
        if (isOneDimensional) {
            // do some searches
            result.codeType = QrDogCommons.CODE_TYPES.PLAIN_BARCODE;
            result.texts.add(QrDogCommons.getDisplayName(codeFormat));
            result.urls.add(raw);

            // buttonCount counts only the search actions and is stored in extras key 0 and in
            // result.buttonCount. For EAN-13 it ends at 1 + 1 + 8 + 1 + 1 = 12; for Code 128 it is
            // 1 + 8 + 1 = 10.
            int buttonCount = 1;
            result.actions.add(Actions.BARCODE_SEARCH_AMAZON);

            // Code 128 and Code 39 do not get the second search action, so their count is one
            // lower.
            if (codeFormat != QrDogCommons.QRDOG_BARCODE_FORMAT.CODE128 && codeFormat != QrDogCommons.QRDOG_BARCODE_FORMAT.CODE39) {
                result.actions.add(Actions.BARCODE_SEARCH_EBAY);
                buttonCount++;
            }

            result.actions.add(Actions.BARCODE_SEARCH_GOOGLE);
            result.actions.add(Actions.BARCODE_SEARCH_GOOGLE_SHOPPING);
            result.actions.add(Actions.BARCODE_SEARCH_GOOGLE_BOOKS);
            result.actions.add(Actions.BARCODE_SEARCH_GOOGLE_IMAGES);
            result.actions.add(Actions.BARCODE_SEARCH_BING);
            result.actions.add(Actions.BARCODE_SEARCH_YANDEX);
            result.actions.add(Actions.BARCODE_SEARCH_YAHOO);
            result.actions.add(Actions.BARCODE_SEARCH_DUCKDUCKGO);
            // The 8 matches the eight adds just above and must be changed with them.
            buttonCount += 8;
            result.actions.add(Actions.BARCODE_SEARCH_REDDIT);
            buttonCount++;
            // Only EAN-13, EAN-8 and UPC-A get the GS1 lookup, which adds one more to the count.
            if (codeFormat == QrDogCommons.QRDOG_BARCODE_FORMAT.EAN13 || codeFormat == QrDogCommons.QRDOG_BARCODE_FORMAT.EAN8 || codeFormat == QrDogCommons.QRDOG_BARCODE_FORMAT.UPCA) {
                result.actions.add(Actions.BARCODE_SEARCH_GS1);
                buttonCount++;
            }
            if(!displayUnavailable) {
                result.actions.add(Actions.DISPLAY_BARCODE);
                // The caption is keyed by the index of the action just added, size minus one,
                // which is how the UI finds it.
                result.extras.put(result.actions.size() - 1, context.getString(R.string.display_barcode));
            }
            result.actions.add(Actions.SEND_EMAIL);
            result.actions.add(Actions.SEND_TEXT_MESSAGE);
            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
            result.actions.add(Actions.MORE);
            // Extras keys 0 and 1 carry the search count and the format's enum ordinal as strings.
            // No caption is stored for actions 0 and 1 in this branch, so the keys do not collide.
            result.extras.put(0, String.valueOf(buttonCount));
            result.extras.put(1, String.valueOf(codeFormat.ordinal()));
            result.rawText = raw;
            result.buttonCount = buttonCount;
            result.barcodeFormat = codeFormat;

            // The warning text is shown with the barcode result to point at the setting for the
            // search sites' country.
            result.warnings.add(context.getResources().getString(R.string.you_can_change_the_country_of_search_sites_listed_abovecomma_in_the_slashsettingsslash_section_));

        } else {
            // some other code, parse it
            int eventCount = 0;
            int contactCount = 0;

            // Every non-1D scan is recorded as a QR code format, whatever format it actually was.
            result.barcodeFormat = QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE;
            // Backslash-escaped separators are swapped for placeholders once here. The structured
            // branches and the builders then split on real separators only.
            String escapedRaw = CodeParser.escapeSpecialChars(raw);
            if (!displayUnavailable) {
                result.actions.add(Actions.DISPLAY_QRCODE);
            }
            boolean matchFound = false;
            // The label lets branches inside the switch leave the whole loop, since a plain break
            // only ends the switch.
            patternLoop:
            for (int i = 0; i < CodeParser.resultPatterns.length; i++) {
                // The check sits at the top of the loop. A branch that rejects its match and sets
                // matchFound to false therefore goes straight on to the next pattern.
                if (matchFound) {
                    break patternLoop;
                }
                Pattern p = CodeParser.resultPatterns[i];
                Matcher m;
                // MeCard, vCard, MATMSG, SMTP, vEvent and Wi-Fi payloads are matched against the
                // escaped copy; the link-like formats are matched against the raw text.
                if (i == QrDogCommons.REGEX_TYPES.VCARD.ordinal() || i == QrDogCommons.REGEX_TYPES.MECARD.ordinal() || i == QrDogCommons.REGEX_TYPES.EMAIL.ordinal() || i == QrDogCommons.REGEX_TYPES.EMAIL2.ordinal() || i == QrDogCommons.REGEX_TYPES.EVENT.ordinal() || i == QrDogCommons.REGEX_TYPES.WIFI.ordinal()) {
                    m = p.matcher(escapedRaw);
                } else {
                    m = p.matcher(raw);
                }
                // find() alone would accept a match anywhere in the text. The following matches()
                // resets the matcher and requires the pattern to cover the entire input, and the
                // groups read below come from that whole-input match.
                boolean patternMatched = m.find() && m.matches();
                if (patternMatched) {
                    matchFound = true;
                    // These two entries are removed again by any branch that rejects the match,
                    // keeping texts and urls empty for the next pattern.
                    result.texts.add(CodeParser.resultTypeNames[i]);
                    result.urls.add(QrDogCommons.trimOrNull(raw, true));
                    // The loop index doubles as an ordinal into REGEX_TYPES, which is how the
                    // branch is chosen.
                    QrDogCommons.REGEX_TYPES type = QrDogCommons.REGEX_TYPES.values()[i];
                    switch (type) {
                        case TWEET: {
                            result.codeType = QrDogCommons.CODE_TYPES.TWEET;
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - GEO", 0);
                            // Group 2 is the address without an optional URL: prefix, and it
                            // replaces the raw text as entry 0.
                            String tweetUrl = m.group(2);
                            result.urls.remove(0);
                            result.urls.add(0, tweetUrl);
                            result.texts.add(context.getResources().getString(R.string.status));
                            // Plus signs become spaces before percent-decoding. If decoding fails
                            // the space-converted text is kept. For example status=Hello+world%21
                            // gives Hello world!.
                            String value = m.group(5).replace("+", " ");
                            try {
                                value = URLDecoder.decode(value, "UTF-8");
                            } catch (Exception ex) {
                            }
                            result.urls.add(value);


                            // Each sharing action is added only when QrDogSocial reports that
                            // service as available; the same four checks repeat in the other
                            // shareable branches.
                            if (QrDogSocial.canShareOnFacebook(context)) {
                                result.actions.add(Actions.SHARE_ON_FACEBOOK);
                            }

                            if (QrDogSocial.canShareOnTwitter(context)) {
                                result.actions.add(Actions.SHARE_ON_TWITTER);
                            }

                            if (QrDogSocial.canShareOnSinaWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_SINAWEIBO);
                            }

                            if (QrDogSocial.canShareOnTencentWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_TENCENTWEIBO);
                            }
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                            result.actions.add(Actions.MORE);
                            // The short display text is the status message, entry 1 of urls.
                            result.rawText = String.format("%s", result.urls.get(1));

                        }
                        break;
                        case URL:
                        case INCOMPLETE_URL: {
                            result.codeType = QrDogCommons.CODE_TYPES.URL;
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - URL", 0);
                            String url;
                            boolean ok;
                            if (type == QrDogCommons.REGEX_TYPES.INCOMPLETE_URL) {
                                // this is an url without a scheme
                                url = QrDogCommons.trimOrNull(m.group(0), true);
                                // if it contains a newline, invalidate
                                if (url.contains("\n")) {
                                    // Rejecting clears both lists and resets matchFound. The loop
                                    // then tries the remaining patterns, and the plain-text
                                    // fallback runs if none of them accepts.
                                    result.texts.clear();
                                    result.urls.clear();
                                    matchFound = false;
                                    ok = false;
                                } else {
                                    ok = true;
                                }
                            } else {
                                // Group 2 drops the URL: prefix, and a doubled scheme is collapsed
                                // before the address is stored.
                                url = normalizeDoubleScheme(QrDogCommons.trimOrNull(m.group(2), true));
                                ok = true;
                            }
                            if (ok) {
                                // The cleaned address replaces the raw text as entry 0, which the
                                // open and copy actions use.
                                result.urls.remove(0);
                                result.urls.add(0, url);
                                result.actions.add(Actions.OPEN_IN_INTERNAL_BROWSER);
                                result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.go_to_url));
                                result.actions.add(Actions.OPEN_IN_EXTERNAL_APP);
                                result.actions.add(Actions.SEND_EMAIL);
                                result.actions.add(Actions.SEND_TEXT_MESSAGE);
                                if (QrDogSocial.canShareOnFacebook(context)) {
                                    result.actions.add(Actions.SHARE_ON_FACEBOOK);
                                }

                                if (QrDogSocial.canShareOnTwitter(context)) {
                                    result.actions.add(Actions.SHARE_ON_TWITTER);
                                }

                                if (QrDogSocial.canShareOnSinaWeibo(context)) {
                                    result.actions.add(Actions.SHARE_ON_SINAWEIBO);
                                }

                                if (QrDogSocial.canShareOnTencentWeibo(context)) {
                                    result.actions.add(Actions.SHARE_ON_TENCENTWEIBO);
                                }
                                // The list always ends with save, copy of entry 0 and the overflow
                                // action, after the optional sharing actions.
                                result.actions.add(Actions.SEND_TO_POCKET);
                                result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                                result.actions.add(Actions.MORE);
                                // The stored address, not the raw text, becomes the short display
                                // text.
                                result.rawText = url;
                            }

                        }
                        break;
                        case YOUTUBE: {
                            result.codeType = QrDogCommons.CODE_TYPES.YOUTUBE_VIDEO;
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - URL", 0);
                            // The id from group 7 is put into one canonical watch address. A
                            // short-host link or a scheme link with the same id therefore opens
                            // the same page.
                            String videoId = m.group(7);
                            String url = String.format("http://www.youtube.com/watch?v=%s", videoId);
                            result.urls.remove(0);
                            result.urls.add(0, url);
                            result.actions.add(Actions.OPEN_IN_INTERNAL_BROWSER);
                            // Both open actions get video-specific captions, keyed by their own
                            // indexes.
                            result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.watch_video));
                            result.actions.add(Actions.OPEN_IN_EXTERNAL_APP);
                            result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.open_video_in_youtube));
                            result.actions.add(Actions.SEND_EMAIL);
                            if (QrDogSocial.canShareOnFacebook(context)) {
                                result.actions.add(Actions.SHARE_ON_FACEBOOK);
                            }

                            if (QrDogSocial.canShareOnTwitter(context)) {
                                result.actions.add(Actions.SHARE_ON_TWITTER);
                            }

                            if (QrDogSocial.canShareOnSinaWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_SINAWEIBO);
                            }

                            if (QrDogSocial.canShareOnTencentWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_TENCENTWEIBO);
                            }
                            result.actions.add(Actions.SEND_TO_POCKET);
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                            result.actions.add(Actions.MORE);
                        }
                        break;
                        case BOOKMARK: {
                            result.codeType = QrDogCommons.CODE_TYPES.BOOKMARK;
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Bookmark", 0);
                            // The list layout here is entry 0 raw text, entry 1 title and entry 2
                            // address, and the rawText rule below relies on that order.
                            result.texts.add("Bookmark");
                            result.urls.add(m.group(1));
                            result.texts.add("URL");
                            String value = QrDogCommons.trimOrNull(m.group(2), true);
                            if (!value.contains("://")) {
                                value = String.format("http://%s", value);
                            }
                            // The prefix is added before the double-scheme check, so a value that
                            // already had a scheme is not given a second one.
                            value = normalizeDoubleScheme(value);
                            result.urls.add(value);
                            result.actions.add(Actions.OPEN_IN_INTERNAL_BROWSER);
                            result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.go_to_url));
                            result.actions.add(Actions.OPEN_IN_EXTERNAL_APP);
                            result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.open_app_url));
                            result.actions.add(Actions.SEND_EMAIL);
                            result.actions.add(Actions.SEND_TEXT_MESSAGE);
                            if (QrDogSocial.canShareOnFacebook(context)) {
                                result.actions.add(Actions.SHARE_ON_FACEBOOK);
                            }

                            if (QrDogSocial.canShareOnTwitter(context)) {
                                result.actions.add(Actions.SHARE_ON_TWITTER);
                            }

                            if (QrDogSocial.canShareOnSinaWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_SINAWEIBO);
                            }

                            if (QrDogSocial.canShareOnTencentWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_TENCENTWEIBO);
                            }
                            result.actions.add(Actions.SEND_TO_POCKET);
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                            result.actions.add(Actions.MORE);
                            // The title is shown when it is not empty, otherwise the address.
                            // size() > 1 always holds here because the title was added above.
                            result.rawText = (result.urls.size() > 1 && !result.urls.get(1).equals("")) ? String.format("%s", result.urls.get(1)) : String.format("%s", result.urls.get(2));
                        }
                        break;
                        case UNKNOWN_URL: {
                            result.codeType = QrDogCommons.CODE_TYPES.APP_URL;
                            // Group 1 is only the scheme with its colon, so the handler check asks
                            // whether any app claims the scheme, not the full link.
                            String unknownUrl = m.group(1);
                            Intent appIntent = new Intent(Intent.ACTION_VIEW);
                            appIntent.setData(Uri.parse(unknownUrl));
                            if ((result.urls.size() > 0 && (result.urls.get(0).toLowerCase().equals("http://") || result.urls.get(0).toLowerCase().equals("https://"))) || !Defaults.canHandleIntent(context, appIntent)) {
                                result.texts.clear();
                                result.urls.clear();
                                matchFound = false;
                                continue;
                            }
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - App Url", 0);
                            result.actions.add(Actions.OPEN_IN_EXTERNAL_APP);
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                            // The warning explains that the link belongs to an installed app that
                            // this app cannot identify itself.
                            result.warnings.add(context.getString(R.string.this_is_a_url_for_an_installed_app_which_qrdog_cannot_identifycomma_but_your_device_reported_that_it_can_open_it_));
                            result.rawText = String.format("%s", result.urls.get(0));
                        }
                        break;
                        case ITUNES_PLAY_URL: {
                            result.codeType = QrDogCommons.CODE_TYPES.ITUNES_PLAY_URL;
                            // Same handler check as UNKNOWN_URL on the scheme part, but a handled
                            // link keeps its raw text as entry 0.
                            String unknownUrl = m.group(1);
                            Intent appIntent = new Intent(Intent.ACTION_VIEW);
                            appIntent.setData(Uri.parse(unknownUrl));
                            if (Defaults.canHandleIntent(context, appIntent)) {
                                Logger.trackEvent("Code Parser", "Parse", "Code Detail - App Url", 0);
                                result.actions.add(Actions.OPEN_IN_EXTERNAL_APP);
                                result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                                result.warnings.add(context.getString(R.string.this_is_a_url_for_an_installed_app_which_qrdog_cannot_identifycomma_but_your_device_reported_that_it_can_open_it_));
                                result.rawText = String.format("%s", result.urls.get(0));

                            } else {
                                result.texts.clear();
                                result.urls.clear();
                                matchFound = false;
                                // An unhandled link is dropped so the later patterns, or the
                                // plain-text fallback, get a chance.
                                continue;
                            }
                        }
                        break;
                        case MECARD: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - MeCard", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.CONTACT_CARD;
                            // The builder fills result.contact as it reads each field and returns
                            // the insert intent used as the primary action.
                            result.primaryIntent = buildMeCardIntent(escapedRaw, result.contact);
                            contactCount++;
                        }
                        break;
                        case VCARD: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - vCard", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.CONTACT_CARD;
                            // A correctly formed card spans several lines, so the single-line
                            // pattern does not find it. Together with at least three lines, that
                            // sends it straight to buildVCardIntent.
                            Matcher fullMatcher = CodeParser.vCardFullPattern.matcher(escapedRaw);
                            String[] split = escapedRaw.split("\n");
                            Intent intent;
                            // Otherwise the card was on one line, or on fewer than three lines,
                            // and is repaired before parsing.
                            if (!fullMatcher.find() && split.length >= 3) {
                                intent = buildVCardIntent(escapedRaw, result.contact);
                            } else {

                                // The warning is posted to the UI thread and parsing goes on
                                // without waiting for the user.
                                Defaults.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new ThemeAlertDialog.Builder(context);
                                        builder.setTitle(R.string.warning);
                                        builder.setMessage(R.string.this_code_contains_a_vcard_that_has_errors__qrdog_will_try_to_extract_as_much_information_as_possiblecomma_but_it_may_not_be_able_to_process_it_completely__you_may_see_an_empty_contact_card_or_one_that_contains_errors_);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();

                                    }
                                });

                                // With fewer than three lines, the remaining line breaks are
                                // removed first so normalizeVCardLines can rebuild lines from the
                                // tags alone. The repaired raw text replaces entry 0 for display.
                                String normalized = normalizeVCardLines(split.length < 3 ? raw.replace("\n", "") : raw);
                                result.urls.remove(0);
                                result.urls.add(0, normalized);
                                // The intent is built from the escaped copy, repaired the same
                                // way, so the separator placeholders survive until each field is
                                // unescaped.
                                intent = buildVCardIntent(normalizeVCardLines(split.length < 3 ? escapedRaw.replace("\n", "") : escapedRaw), result.contact);
                            }
                            result.primaryIntent = intent;
                            // The short display text is the full name the builder wrote into
                            // result.contact.
                            result.rawText = result.contact.fullName;
                            contactCount++;
                        }
                        break;
                        case EVENT: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - vEvent", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.EVENT;
                            // Same single-line test and repair path as the vCard branch, applied
                            // to event blocks.
                            Matcher fullMatcher = CodeParser.vEventFullPattern.matcher(escapedRaw);
                            String[] split = escapedRaw.split("\n");
                            Intent intent;
                            if (!fullMatcher.find() && split.length >= 3) {
                                intent = buildEventIntent(escapedRaw, result.event);
                            } else {
                                // Unlike the vCard branch, this dialog is built and shown directly
                                // on the calling thread.
                                AlertDialog.Builder builder = new ThemeAlertDialog.Builder(context);
                                builder.setTitle(R.string.warning);
                                builder.setMessage(R.string.this_code_contains_an_event_card_that_has_errors__qrdog_will_try_to_extract_as_much_information_as_possiblecomma_but_it_may_not_be_able_to_process_it_completely__you_may_see_an_empty_event_or_one_that_contains_errors_);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                                String normalized = normalizeVCardLines(split.length < 3 ? raw.replace("\n", "") : raw);
                                result.urls.remove(0);
                                result.urls.add(0, normalized);
                                intent = buildEventIntent(normalizeVCardLines(split.length < 3 ? escapedRaw.replace("\n", "") : escapedRaw), result.event);
                            }
                            // Events use the secondary intent slot, while contact cards use the
                            // primary one.
                            result.secondaryIntent = intent;
                            result.rawText = result.event.title;
                            eventCount++;
                        }
                        break;
                        case PHONECALL: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Phone Call", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.PHONE_CALL;
                            boolean isEmail;
                            // A TEL payload may hold an email address. It is then labelled as
                            // email and gets no call action.
                            if (QrDogCommons.isEmailAddress(m.group(2))) {
                                result.texts.add(context.getResources().getString(R.string.email));
                                isEmail = true;
                            } else {
                                result.texts.add(context.getString(R.string.phone));
                                result.actions.add(Actions.CALL_NUMBER);
                                isEmail = false;
                            }
                            // Spaces are removed from the value, so +1 555 0100 is stored as
                            // +15550100.
                            result.urls.add(m.group(2).replace(" ", ""));
                            result.actions.add(Actions.SEND_TEXT_MESSAGE);
                            if (isEmail) {
                                result.actions.add(Actions.SEND_EMAIL);
                            }
                            // The action list ends with adding the recipient to contacts in both
                            // the phone and email cases.
                            result.actions.add(Actions.ADD_TO_CONTACTS);
                        }
                        break;
                        case EMAIL: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Email", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.EMAIL;
                            result.texts.add(context.getString(R.string.to));
                            // The SMTP groups are recipient, subject and body in that order, each
                            // unescaped, with backslash-n becoming a line break.
                            String value = m.group(1);
                            result.urls.add(unescapeValue(value));
                            result.texts.add(context.getString(R.string.subject));
                            value = m.group(2);
                            result.urls.add(unescapeValue(value));
                            result.texts.add(context.getString(R.string.body));
                            value = m.group(3);
                            result.urls.add(unescapeValue(value));
                            result.actions.add(Actions.SEND_EMAIL);
                            result.actions.add(Actions.ADD_TO_CONTACTS);
                        }
                        break;
                        case EMAIL2: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Email", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.EMAIL;
                            // Each MATMSG field is read from the escaped copy and comes back
                            // already unescaped. A missing field gives an empty string.
                            String to = getFieldValue(escapedRaw, "TO");
                            String subject = getFieldValue(escapedRaw, "SUB");
                            String cc = getFieldValue(escapedRaw, "CC");
                            String body = getFieldValue(escapedRaw, "BODY");
                            result.texts.add(context.getString(R.string.to));
                            result.urls.add(to);
                            // The CC row is added only when a CC value exists, so labels and
                            // values stay paired.
                            if (!cc.equals("")) {
                                result.texts.add(context.getString(R.string.cc));
                                result.urls.add(cc);
                            }
                            result.texts.add(context.getString(R.string.subject));
                            result.urls.add(subject);
                            result.texts.add(context.getString(R.string.body));
                            result.urls.add(body);
                            result.actions.add(Actions.SEND_EMAIL);
                            result.actions.add(Actions.ADD_TO_CONTACTS);
                        }
                        break;
                        case EMAIL3: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Email", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.EMAIL;
                            result.texts.add(context.getString(R.string.to));
                            result.urls.add(unescapeValue(m.group(1)));
                            // mailtoPattern declares two groups, so this block always runs.
                            // Missing query parameters come back as empty strings and still
                            // produce Subject and Body rows.
                            if (m.groupCount() > 1) {
                                // Query values are taken from the escaped copy as written, without
                                // percent-decoding.
                                String subject = getQueryParam(escapedRaw, "subject"),
                                        cc = getQueryParam(escapedRaw, "cc"),
                                        body = getQueryParam(escapedRaw, "body");
                                if (!cc.equals("")) {
                                    result.texts.add(context.getString(R.string.cc));
                                    result.urls.add(cc);
                                }
                                result.texts.add(context.getString(R.string.subject));
                                result.urls.add(subject);
                                result.texts.add(context.getString(R.string.body));
                                result.urls.add(body);
                            }
                            result.actions.add(Actions.SEND_EMAIL);
                            result.actions.add(Actions.ADD_TO_CONTACTS);
                        }
                        break;
                        case GOOGLE:
                        case BING:
                        case GEO: {
                            // The defaults fit geoPattern, whose latitude and longitude are groups
                            // 2 and 4.
                            int latIndex = 2;
                            int lonIndex = 4;

                            if (type == QrDogCommons.REGEX_TYPES.GOOGLE) {
                                if (m.groupCount() < 6) {
                                    break patternLoop;
                                }
                                Logger.trackEvent("Code Parser", "Parse", "Code Detail - Google Map", 0);
                                // In the map-link pattern the coordinates sit in groups 3 and 5,
                                // after the optional URL: prefix and the full address.
                                latIndex = 3;
                                lonIndex = 5;
                            } else if (type == QrDogCommons.REGEX_TYPES.BING) {
                                if (m.groupCount() < 4) {
                                    break patternLoop;
                                }
                                Logger.trackEvent("Code Parser", "Parse", "Code Detail - GEO", 0);
                                // In the Bing pattern only the latitude moves to group 3; the
                                // longitude stays at group 4.
                                latIndex = 3;
                            }

                            result.codeType = QrDogCommons.CODE_TYPES.LOCATION;
                            // The coordinates go into a map address, and then every comma becomes
                            // %2C and parentheses become %28 and %29. GEO:55.6,12.5 gives
                            // ll=55.6%2C12.5.
                            String value = String.format("http://maps.google.com/?ll=%s,%s", m.group(latIndex), m.group(lonIndex)).replace(",", "%2C").replace("(", "%28").replace(")", "%29");
                            result.texts.add("Map");
                            // The layout is entry 0 raw text, entry 1 map address, entry 2
                            // latitude, entry 3 longitude and an optional entry 4 name, which the
                            // rawText lines below rely on.
                            result.urls.add(value);
                            result.texts.add(context.getResources().getString(R.string.latitude));
                            result.urls.add(m.group(latIndex));
                            result.texts.add(context.getResources().getString(R.string.longitude));
                            result.urls.add(m.group(lonIndex));
                            // The variable is reused as the place name. It stays Location unless
                            // the map link carried a name in group 6.
                            value = "Location";
                            if (type == QrDogCommons.REGEX_TYPES.GOOGLE && m.groupCount() > 5) {
                                result.texts.add(context.getResources().getString(R.string.name));
                                value = m.group(6);
                                // Plus signs in the name become spaces; percent escapes in it are
                                // left as written.
                                value = value.replace("+", " ");
                                result.urls.add(value);
                            }
                            result.actions.add(Actions.OPEN_IN_INTERNAL_BROWSER);
                            result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.show_map));
                            result.actions.add(Actions.OPEN_IN_MAPS_APP);
                            // The extra maps action is offered only when the maps package named
                            // here is installed.
                            if (QrDogSocial.isSharePackageInstalled(context, "com.google.android.apps.maps")) {
                                result.actions.add(Actions.OPEN_IN_GOOGLE_MAPS_APP);
                            }
                            result.actions.add(Actions.SEND_EMAIL);
                            result.actions.add(Actions.SEND_TEXT_MESSAGE);
                            if (QrDogSocial.canShareOnFacebook(context)) {
                                result.actions.add(Actions.SHARE_ON_FACEBOOK);
                            }
                            if (QrDogSocial.canShareOnTwitter(context)) {
                                result.actions.add(Actions.SHARE_ON_TWITTER);
                            }
                            if (QrDogSocial.canShareOnSinaWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_SINAWEIBO);
                            }
                            if (QrDogSocial.canShareOnTencentWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_TENCENTWEIBO);
                            }
                            result.actions.add(Actions.SEND_TO_POCKET);
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                            result.actions.add(Actions.MORE);
                            // An empty name from the map link drops the name part. Otherwise the
                            // text is name, latitude, longitude, such as Cafe, 55.6, 12.5, or
                            // Location, 55.6, 12.5 for GEO and Bing.
                            if (value == null || value.equals("")) {
                                result.rawText = String.format("%s, %s", result.urls.get(2), result.urls.get(3));
                            } else {
                                result.rawText = String.format("%s, %s, %s", value, result.urls.get(2), result.urls.get(3));
                            }
                        }
                        break;
                        case ENCRYPTED_TEXT: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Encrypted Text", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.ENCRYPTED_TEXT;
                            result.texts.add(context.getResources().getString(R.string.text));
                            // Group 2 is the encrypted payload without its prefix and parameters;
                            // it is what the DECRYPT action receives.
                            result.urls.add(m.group(2));
                            result.actions.add(Actions.DECRYPT);
                            result.warnings.add(context.getResources().getString(R.string.this_is_an_encrypted_text__you_can_see_its_contents_only_if_you_know_its_password_));
                        }
                        break;
                        case SMS1:
                        case SMS2: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Text Message", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.TEXT_MESSAGE;
                            // The recipient sits in group 4 of the URI form, after the S or M
                            // letter, the optional TO and the optional slashes, and in group 3 of
                            // the colon form.
                            int numberIndex = type == QrDogCommons.REGEX_TYPES.SMS2 ? 3 : 4;
                            String number = m.group(numberIndex);
                            boolean isEmail;
                            // An email address as recipient switches the label and the second
                            // action from calling to email.
                            if (QrDogCommons.isEmailAddress(number)) {
                                result.texts.add(context.getString(R.string.email));
                                isEmail = true;
                            } else {
                                result.texts.add(context.getString(R.string.phone));
                                isEmail = false;
                            }
                            result.urls.add(number);
                            result.texts.add(context.getString(R.string.message));
                            // Both patterns declare more groups than numberIndex, so the message
                            // row is always filled from the match.
                            if (m.groupCount() > numberIndex) {
                                if (numberIndex == 4) {
                                    // For the URI form the message comes from the body= query
                                    // parameter of the raw text, as written. For example a query
                                    // of ?body=Hi gives Hi.
                                    number = getQueryParam(raw, "body");
                                    result.urls.add(number);
                                } else {
                                    // In the colon form a backslash-n pair in the message becomes
                                    // a real line break.
                                    result.urls.add(m.group(numberIndex + 1).replace("\\n", "\n"));
                                }
                            } else {
                                result.urls.add("");
                            }
                            result.actions.add(Actions.SEND_TEXT_MESSAGE);
                            result.actions.add(isEmail ? Actions.SEND_EMAIL : Actions.CALL_NUMBER);
                            result.actions.add(Actions.ADD_TO_CONTACTS);
                        }
                        break;
                        case WIFI: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Wi-Fi", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.WIFI;
                            // Wi-Fi fields are read from the escaped copy so an escaped semicolon
                            // inside a network name does not end the field.
                            String value = getWifiField(context, escapedRaw, "S");
                            result.texts.add(context.getString(R.string.ssid));
                            result.urls.add(value);
                            result.actions.add(Actions.CONNECT_TO_WIFI);
                            // The suffix of the copy action lines up with the urls index of its
                            // value: the SSID is entry 1 here and the password becomes entry 3
                            // below.
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_1);
                            result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.copy_ssid_to_clipboard));
                            value = getWifiField(context, escapedRaw, "T");
                            result.texts.add(context.getString(R.string.encryption));
                            result.urls.add(value);
                            // getWifiField replaces a nopass type with the localized none string,
                            // so this comparison skips the password for open networks.
                            if (!value.equals(context.getResources().getString(R.string.none))) {

                                value = getWifiField(context, escapedRaw, "P");
                                // An empty password adds no row and no copy action.
                                if (!value.equals("")) {
                                    result.texts.add(context.getString(R.string.password));
                                    result.urls.add(value);
                                    result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_3);
                                    result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.copy_password_to_clipboard));
                                }
                            }

                        }
                        break;
                        case FOURSQUARE_URL: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Foursquare Venue", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.FOURSQUARE_VENUE_HTTP;
                            // Only the 24-character id from group 4 is kept, and it is placed into
                            // one canonical venue address.
                            String venueId = m.group(4);
                            String value = String.format("https://foursquare.com/v/%s", venueId);
                            result.urls.remove(0);
                            result.urls.add(0, value);
                            result.actions.add(Actions.OPEN_IN_INTERNAL_BROWSER);
                            result.extras.put(result.actions.size() - 1, context.getString(R.string.go_to_url));
                            // Check-in is offered only when QrDogSocial reports it as possible on
                            // this device.
                            if (QrDogSocial.canCheckInWithFoursquare(context)) {
                                result.actions.add(Actions.CHECK_IN_WITH_FOURSQUARE);
                            }
                            result.actions.add(Actions.OPEN_IN_EXTERNAL_APP);

                            if (QrDogSocial.canShareOnFacebook(context)) {
                                result.actions.add(Actions.SHARE_ON_FACEBOOK);
                            }

                            if (QrDogSocial.canShareOnTwitter(context)) {
                                result.actions.add(Actions.SHARE_ON_TWITTER);
                            }

                            if (QrDogSocial.canShareOnSinaWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_SINAWEIBO);
                            }

                            if (QrDogSocial.canShareOnTencentWeibo(context)) {
                                result.actions.add(Actions.SHARE_ON_TENCENTWEIBO);
                            }
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                            result.actions.add(Actions.MORE);

                        }
                        break;
                        case FOURSQUARE_HASH: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Foursquare Venue", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.FOURSQUARE_VENUE_FOURSQUARE;
                            String venueId = String.format("%s", m.group(1));
                            // Both venue and venues forms are rewritten to the venues form with
                            // the id from group 1.
                            String value = String.format("foursquare://venues/%s", venueId);
                            result.urls.remove(0);
                            result.urls.add(0, value);
                            if (QrDogSocial.canCheckInWithFoursquare(context)) {
                                result.actions.add(Actions.CHECK_IN_WITH_FOURSQUARE);
                            }
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);

                        }
                        break;
                        case FOURSQUARE: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Foursquare URL", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.FOURSQUARE_URL;
                            String url = m.group(1);
                            // The path after the scheme is kept as written and put back behind the
                            // scheme.
                            String value = String.format("foursquare://%s", url);
                            result.urls.remove(0);
                            result.urls.add(0, value);
                            if (QrDogSocial.canCheckInWithFoursquare(context)) {
                                result.actions.add(Actions.CHECK_IN_WITH_FOURSQUARE);
                            }
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);

                        }
                        break;
                        case FACEBOOK: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Facebook URL", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.FACEBOOK_URL;
                            String url = m.group(1);
                            url = String.format("fb://%s", url);
                            // Apart from the optional share action, the only action copies entry
                            // 0, the raw text.
                            if (QrDogSocial.canShareOnFacebook(context)) {
                                result.actions.add(Actions.SHARE_ON_FACEBOOK);
                            }
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);

                        }
                        break;
                        case TWITTER: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Twitter URL", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.TWITTER_URL;
                            String url = m.group(1);
                            url = String.format("twitter://%s", url);
                            if (QrDogSocial.canShareOnTwitter(context)) {
                                result.actions.add(Actions.SHARE_ON_TWITTER);
                            }
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);

                        }
                        break;
                        case QRDOG: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - QrDog URL", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.APP_URL;
                            String schemePart = m.group(1);
                            String url = m.group(2);
                            // Scheme and path are lowercased with Locale.US so the result does not
                            // depend on the device language.
                            String value = String.format("%s://%s", schemePart.toLowerCase(Locale.US), url.toLowerCase(Locale.US));
                            // The lowercased link is inserted in front of the raw text, which
                            // moves to index 1.
                            result.urls.add(0, value);
                            result.actions.add(Actions.OPEN_QRDOG_SCHEME);
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                        }
                        break;
                        case YELP: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Yelp URL", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.YELP_URL;
                            String url = m.group(1);
                            String value = String.format("yelp://%s", url);
                            result.urls.add(0, value);
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                        }
                        break;
                        case BBM: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - BBM PIN", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.BLACKBERRY_PIN;
                            result.texts.add(context.getResources().getString(R.string.pin));
                            // Entry 1 is the PIN and entry 2 the trailing name text, which may be
                            // empty.
                            result.urls.add(m.group(1));
                            result.texts.add(context.getResources().getString(R.string.name));
                            result.urls.add(m.group(2));
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_1);
                            // OBJECT_1 copies entry 1, the PIN, and carries its own caption.
                            result.extras.put(result.actions.size() - 1, context.getResources().getString(R.string.copy_pin_to_clipboard));
                            result.warnings.add(context.getResources().getString(R.string.this_is_a_blackberry_messenger_pin_for_blackberry_users__it_does_not_have_any_use_on_iphonecomma_ipad_or_ipod_touch_));
                        }
                        break;
                        case ANDROID_MARKET: {
                            Logger.trackEvent("Code Parser", "Parse", "Code Detail - Android Market", 0);
                            result.codeType = QrDogCommons.CODE_TYPES.ANDROID_MARKET;
                            result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                        }
                        break;
                        default: {
                            break patternLoop;
                        }
                    }
                }
            }
            // The fallback runs when no pattern matched or every matching branch rejected its
            // match.
            if (!matchFound) {
                Logger.trackEvent("Code Parser", "Parse", "Code Detail - Text", 0);
                result.codeType = QrDogCommons.CODE_TYPES.PLAIN_TEXT;
                result.texts.add("Text");
                result.urls.add(raw);
                result.actions.add(Actions.SEND_EMAIL);
                result.actions.add(Actions.SEND_TEXT_MESSAGE);
                if (QrDogSocial.canShareOnFacebook(context)) {
                    result.actions.add(Actions.SHARE_ON_FACEBOOK);
                }

                if (QrDogSocial.canShareOnTwitter(context)) {
                    result.actions.add(Actions.SHARE_ON_TWITTER);
                }

                if (QrDogSocial.canShareOnSinaWeibo(context)) {
                    result.actions.add(Actions.SHARE_ON_SINAWEIBO);
                }

                if (QrDogSocial.canShareOnTencentWeibo(context)) {
                    result.actions.add(Actions.SHARE_ON_TENCENTWEIBO);
                }
                result.actions.add(Actions.COPY_TO_CLIP_BOARD_OBJECT_0);
                result.actions.add(Actions.MORE);
                result.rawText = raw;
                // The short display text keeps only the first 50 characters of longer text.
                if (raw.length() > 50) {
                    result.rawText = result.rawText.substring(0, 50);
                }
            }
            // Contacts give screen type 2, events 1 and everything else 0. The loop stops after
            // one accepted match, so at most one counter is set.
            int screenType = 0;
            if (contactCount > 0) {
                screenType = 2;
            } else if (eventCount > 0) {
                screenType = 1;
            }
            result.screenType = screenType;
        }
        return result;
    }

    /**
     * Finds the first occurrence of the parameter after a ? or & and returns its value up to the
     * next &, as written. The name is matched without regard to case, and a missing parameter
     * gives an empty string.
     */
    public static String getQueryParam(String queryString, String paramName) {
        String ret = "";
        Matcher m = Pattern.compile(String.format("(\\?|&)%s=([^&]*)", paramName), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(queryString);
        if (m.find()) {
            ret = m.group(2);
            if (paramName.equals("cc")) {
                // A space is added after each comma in a CC list, so a,b is shown as a, b.
                ret = ret.replace(",", ", ");
            }
        }
        return ret;
    }

    /**
     * Reads a MeCard-style field, which is preceded by a colon or semicolon and ends at the next
     * semicolon. For example TO:x;SUB:Hi; gives x for TO and Hi for SUB. A missing field gives an
     * empty string, which is then passed through unescapeValue.
     */
    public static String getFieldValue(String raw, String propertyName) {
        String ret = "";
        Matcher m = Pattern.compile(String.format("(:|;)%s:([^;]*)", propertyName), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(raw);
        if (m.find() && m.groupCount() > 1) {
            ret = m.group(2);
            if (propertyName.equals("CC")) {
                // Replacing ", " with "," first and then "," with ", " gives one space after every
                // comma, whether the input had a space there or not.
                ret = ret.replace(", ", ",").replace(",", ", ");
            }
        }
        return unescapeValue(ret);
    }

    /**
     * The MeCard name form family,given, bounded by the colon or semicolon before N and the next
     * semicolon.
     */
    public static final Pattern vCardFullNamePattern = Pattern.compile("(:|;)N:([^,;]*),([^;]*)");
    /**
     * The whole N value, used when no comma splits it into parts.
     */
    public static final Pattern vCardNameOnlyPattern = Pattern.compile("(:|;)N:([^;]*)");
    public static final Pattern nicknamePattern = Pattern.compile("(:|;)NICKNAME:([^;]*)");
    public static final Pattern orgPattern = Pattern.compile("(:|;)ORG:([^;]*)");
    public static final Pattern phonePattern = Pattern.compile("(:|;)TEL:([^;]*)");
    public static final Pattern phoneAvPattern = Pattern.compile("(:|;)TEL-AV:([^;]*)");
    public static final Pattern emailPattern = Pattern.compile("(:|;)EMAIL:([^;]*)");
    public static final Pattern urlPattern = Pattern.compile("(:|;)URL:([^;]*)");
    public static final Pattern notePattern = Pattern.compile("(:|;)NOTE:([^;]*)");
    /**
     * A birthday of exactly eight digits followed by a semicolon; any other form is ignored.
     */
    public static final Pattern birthdayPattern = Pattern.compile("(:|;)BDAY:([0-9]{8});");
    /**
     * An address of seven comma-separated parts ending at a semicolon, in the order given in the
     * comment inside buildMeCardIntent.
     */
    public static final Pattern addressFullPattern = Pattern.compile("(:|;)ADR:([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^;]*);");
    /**
     * The whole ADR value, used when it does not have seven parts.
     */
    public static final Pattern addressSimplePattern = Pattern.compile("(:|;)ADR:([^;]*);");

    /**
     * Builds a contact insert intent from a MeCard. Name, phone, email and note go in as single
     * Insert extras, and organization, website, birthday and address go in as rows in the DATA
     * extra. Each field uses only its first occurrence, and the read values are also written into
     * contactData.
     */
    private static Intent buildMeCardIntent(String data, ContactData contactData) {
        Intent ret = new Intent(Intent.ACTION_INSERT);
        ret.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        ArrayList<ContentValues> contact = new ArrayList<ContentValues>();
        boolean fullNameFound = false;
        Matcher namePartsMatcher = CodeParser.vCardFullNamePattern.matcher(data);
        // MECARD:N:Doe,John; gives family Doe, given John and the name John Doe.
        if (namePartsMatcher.find() && (namePartsMatcher.groupCount() >= 1)) {
            String lastName = contactData.familyName = namePartsMatcher.group(2);
            String firstName = contactData.givenName = namePartsMatcher.group(3);
            ret.putExtra(ContactsContract.Intents.Insert.NAME, contactData.fullName = String.format("%s %s", firstName, lastName));
            fullNameFound = true;
        }
        Matcher m;
        if (!fullNameFound) {
            // try simple
            m = vCardNameOnlyPattern.matcher(data);
            if (m.find() && (m.groupCount() >= 1)) {
                String fullName;
                // Splitting on single spaces and joining with one space gives back the same text
                // minus trailing spaces, which split drops. The whole name is stored as both given
                // and full name.
                String[] components = m.group(2).split(" ");
                if (components.length > 1) {
                    fullName = components[0];
                    for (int i = 1; i < components.length; i++) {
                        fullName += String.format(" %s", components[i]);
                    }
                } else {
                    fullName = components[0];
                }
                ret.putExtra(ContactsContract.Intents.Insert.NAME, contactData.fullName = contactData.givenName = fullName);
                fullNameFound = true;
            }
        }
        Matcher matcher;
        String value;
        // The nickname is stored in the company column of an organization row.
        matcher = nicknamePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = matcher.group(2);
            ContentValues organization = new ContentValues();
            organization.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            organization.put(
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    value);
            contact.add(organization);
        }
        matcher = orgPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = matcher.group(2);
            ContentValues organization = new ContentValues();
            organization.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            organization.put(
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    unescapeValue(value));
            contact.add(organization);
        }
        // Only the first TEL field is used. It is stored as a mobile number both in the intent and
        // in contactData.phones.
        matcher = phonePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = unescapeValue(matcher.group(2));
            LabelData phone = new LabelData();
            phone.value = value;
            phone.type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            contactData.phones.add(phone);
            ret.putExtra(ContactsContract.Intents.Insert.PHONE, value);
            ret.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        // TEL-AV writes the same PHONE and PHONE_TYPE keys. When both fields exist, the intent
        // carries the TEL-AV value while contactData keeps the TEL number.
        matcher = phoneAvPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = unescapeValue(matcher.group(2));
            ret.putExtra(ContactsContract.Intents.Insert.PHONE, value);
            ret.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        }
        // Only the first EMAIL field is used, typed as work in the intent and in contactData.
        matcher = emailPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = unescapeValue(matcher.group(2));
            LabelData email = new LabelData();
            email.value = value;
            email.type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            contactData.emails.add(email);
            ret.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
            ret.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        matcher = CodeParser.urlPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = matcher.group(2);
            ContentValues website = new ContentValues();
            website.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            website.put(
                    ContactsContract.CommonDataKinds.Website.URL,
                    unescapeValue(value));
            contact.add(website);
        }
        // The note goes into the NOTES extra and into contactData.note.
        matcher = notePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = unescapeValue(matcher.group(2));
            ret.putExtra(ContactsContract.Intents.Insert.NOTES, contactData.note = value);
        }
        matcher = birthdayPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            value = matcher.group(2);
            // The eight-digit birthday is reparsed into the dashed year-month-day form the
            // contacts provider stores. A value that fails to parse is only logged and adds no
            // row.
            SimpleDateFormat formatBDay = new SimpleDateFormat("yyyyMMdd", Locale.US);
            SimpleDateFormat formatAndroid = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Date bDayDate = formatBDay.parse(unescapeValue(value));
                ContentValues birthday;
                birthday = new ContentValues();
                birthday.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                birthday.put(
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        formatAndroid.format(bDayDate));
                contact.add(birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // add the address field
        boolean fullAddressFound = false;
        // The seven-part form is tried first, and the simple form below only when it does not
        // match.
        matcher = addressFullPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 1) {
            /*
             * groups:
             * 2 post office box
             * 3 extended address
             * 4 street address
             * 5 city
             * 6 region
             * 7 postal code
             * 8 country
             */
            fullAddressFound = true;
            // The street line is built from the street, then the extended part, then the post
            // office box, each joined by one space. For example a box of PO 5, extended part Apt 2
            // and street 1 Main St give 1 Main St Apt 2 PO 5.
            String postOfficeBox = QrDogCommons.trimOrNull(matcher.group(2), true);
            String streetAddress = QrDogCommons.trimOrNull(matcher.group(4), true);
            String extendedAddress = QrDogCommons.trimOrNull(matcher.group(3), true);
            if (null != extendedAddress && !extendedAddress.equals("")) {
                if (null != streetAddress) {
                    streetAddress = String.format("%s %s", streetAddress, extendedAddress);
                } else {
                    streetAddress = extendedAddress;
                }
            }
            String street;
            if (null != postOfficeBox && !postOfficeBox.equals("")) {
                if (null != streetAddress) {
                    street = String.format("%s %s", streetAddress, postOfficeBox);
                } else {
                    street = postOfficeBox;
                }
            } else {
                street = streetAddress;
            }
            // City, region, postal code and country are taken as matched and only unescaped when
            // stored.
            String city = matcher.group(5);
            String region = matcher.group(6);
            String postCode = matcher.group(7);
            String country = matcher.group(8);
            ContentValues address = new ContentValues();
            address.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            address.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    unescapeValue(street));
            if (null != city) {
                address.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        unescapeValue(city));
            }
            if (null != region) {
                address.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        unescapeValue(region));
            }
            if (null != postCode) {
                address.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        unescapeValue(postCode));
            }
            if (null != country) {
                address.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                        unescapeValue(country));
            }
            // Addresses from a MeCard are always stored as home addresses.
            address.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            contact.add(address);
        }
        if (!fullAddressFound) {
            // no full address, the whole ADR value goes into the street
            matcher = addressSimplePattern.matcher(data);
            if (matcher.find() && matcher.groupCount() > 1) {
                // The whole ADR value becomes the street, with an empty country and the home type.
                String street = QrDogCommons.trimOrNull(matcher.group(2), true);
                if (null != street) {
                    ContentValues address;
                    address = new ContentValues();
                    address.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    address.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            unescapeValue(street));
                    address.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            "");
                    address.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                    contact.add(address);
                }
            }
        }
        // The DATA list is attached only after every field has added its row.
        ret.putParcelableArrayListExtra(
                ContactsContract.Intents.Insert.DATA, contact);
        return ret;
    }

    /**
     * Matches an N line with optional parameters. Groups 2 to 6 are family, given, middle, prefix
     * and suffix, and only the first semicolon is required, so short N lines still match.
     */
    public static final Pattern structuredNamePattern = Pattern.compile("^N(;[^:\n]+)?:([^;\n]*);([^;\n]*);?([^;\n]*)?;?([^;\n]*)?;?(.*)?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Matches either an FN or an N line and takes its whole value, for use when the structured
     * form did not match.
     */
    public static final Pattern formattedNamePattern = Pattern.compile("^F?N(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 2 is the organization name and group 3 the optional unit after the first semicolon.
     */
    public static final Pattern organizationLinePattern = Pattern.compile("^ORG(;[^:\n]+)?:([^;\n]*);?([^;\n]*)?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern nicknameLinePattern = Pattern.compile("^NICKNAME(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern titleLinePattern = Pattern.compile("^TITLE(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern roleLinePattern = Pattern.compile("^ROLE(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern abShowAsCompanyPattern = Pattern.compile("^X-ABShowAs:COMPANY$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 1 is an optional grouping prefix such as item1., group 2 the parameters and group 3
     * the value. The EMAIL and URL line patterns use the same layout.
     */
    public static final Pattern phoneLinePattern = Pattern.compile("^([a-zA-Z0-9]+\\.)?TEL(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern emailLinePattern = Pattern.compile("^([a-zA-Z0-9]+\\.)?EMAIL(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern abLabelPattern = Pattern.compile("^%@X-A?B?Label:([^\n]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern urlLinePattern = Pattern.compile("^([a-zA-Z0-9]+\\.)?URL(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * After the prefix and the parameters come seven semicolon fields: post office box, extended
     * address, street, city, region, postal code and country.
     */
    public static final Pattern addressLinePattern = Pattern.compile("^([a-zA-Z0-9]+\\.)?ADR(;[^:\n]+)?:([^;\n]*);([^;\n]*);([^;\n]*);([^;\n]*);([^;\n]*);([^;\n]*);(.*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * The whole address value, used only when no seven-field address line was stored.
     */
    public static final Pattern addressSimpleLinePattern = Pattern.compile("^([a-zA-Z0-9]+\\.)?ADR(;[^:\n]+)?:(.*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 2 is the name after X-, group 3 the parameters and group 4 the value, read by the
     * instant-messaging loop.
     */
    public static final Pattern customPropertyPattern = Pattern.compile("^([a-zA-Z0-9]+\\.)?X-([a-z-]+)(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    static {
        // compiled but not kept
        Pattern.compile("^X-SOCIALPROFILE;type=([^:\n]+):(x-apple:)?(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    }

    /**
     * Group 2 holds the parameters that name the relation and group 3 the related person's name.
     */
    public static final Pattern relatedNamesPattern = Pattern.compile("^([a-zA-Z0-9]+\\.)?X-ABRELATEDNAMES(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * A dashed birthday of ten characters, stored as written; the eight-digit form below is
     * converted first.
     */
    public static final Pattern birthdayIsoPattern = Pattern.compile("BDAY;?[^:\n]*:([0-9-]{10})", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern birthdayCompactPattern = Pattern.compile("BDAY;?[^:\n]*:([0-9]{8})", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 3 is a ten-character dashed date from an anniversary or ABDATE line, optionally with a
     * grouping prefix.
     */
    public static final Pattern anniversaryPattern = Pattern.compile("([a-zA-Z0-9]+\\.)?(X-ANNIVERSARY|X-ABDATE);?[^:\n]*:([0-9-]{10})", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern notesLinePattern = Pattern.compile("^NOTE(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 4 is an inline base64 image from a PHOTO, LOGO or card-picture line whose parameters
     * name a base64 or b encoding.
     */
    public static final Pattern photoBase64Pattern = Pattern.compile("^(PHOTO|LOGO|X-MS-CARDPICTURE)[^:]+(BASE64|ENCODING=b)(;[^:\n]*)?:([a-zA-Z0-9/+=]+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 3 is the link from a photo line whose parameters mark the value as a uri or url.
     */
    public static final Pattern photoUriPattern = Pattern.compile("^(PHOTO|LOGO|X-MS-CARDPICTURE);[^:\n]*VALUE=(uri|url)\\b[^:\n]*:(.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);


    /**
     * Builds a contact insert intent from a vCard and mirrors what it reads into contactData. Each
     * property has its own regex run over the whole unfolded card. The name, organization,
     * nickname, birthday, note and photo use their first match, while phones, emails, websites,
     * addresses, messaging ids, related names and anniversaries take every matching line.
     */
    private static Intent buildVCardIntent(String data, ContactData contactData) {
        Intent ret = new Intent(Intent.ACTION_INSERT);
        ret.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        ArrayList<ContentValues> contact = new ArrayList<ContentValues>();
        boolean fullNameFound = false;
        // Folded lines are joined first so a long value is one line before the line-anchored
        // patterns run.
        data = unfoldLines(data);
        Matcher namePartsMatcher = CodeParser.structuredNamePattern.matcher(data);
        // N:Fam;Giv;Mid;Pre;Suf gives the display name Pre Giv Mid Fam Suf; empty middle, prefix
        // or suffix parts are left out.
        if (namePartsMatcher.find() && (namePartsMatcher.groupCount() >= 1)) {
            fullNameFound = true;
            String familyName = null, givenName = null, middleName = null, prefix = null, suffix = null;
            namePartsMatcher.group(1);
            familyName = unescapeValue(namePartsMatcher.group(2));
            givenName = unescapeValue(namePartsMatcher.group(3));
            if (namePartsMatcher.groupCount() > 3) {
                middleName = unescapeValue(namePartsMatcher.group(4));
            }
            if (namePartsMatcher.groupCount() > 4) {
                prefix = unescapeValue(namePartsMatcher.group(5));
            }
            if (namePartsMatcher.groupCount() > 5) {
                suffix = unescapeValue(namePartsMatcher.group(6));
            }
            ContentValues nameCv = new ContentValues();
            nameCv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (null != familyName) {
                nameCv.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactData.familyName = unescapeValue(familyName));
            }
            if (null != givenName) {
                nameCv.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactData.givenName = unescapeValue(givenName));
            }
            if (null != middleName && !middleName.equals("")) {
                nameCv.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contactData.middleName = unescapeValue(middleName));

            }
            if (null != prefix && !prefix.equals("")) {
                nameCv.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contactData.prefix = unescapeValue(prefix));

            }
            if (null != suffix && !suffix.equals("")) {
                nameCv.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contactData.suffix = unescapeValue(suffix));

            }
            // The display name is built from the non-empty parts in the order prefix, given,
            // middle, family, suffix, each followed by a space.
            StringBuilder fullNameBuilder = new StringBuilder();
            if (null != contactData.prefix && !contactData.prefix.equals("")) {
                fullNameBuilder.append(contactData.prefix).append(" ");
            }
            if (null != contactData.givenName && !contactData.givenName.equals("")) {
                fullNameBuilder.append(contactData.givenName).append(" ");
            }
            if (null != contactData.middleName && !contactData.middleName.equals("")) {
                fullNameBuilder.append(contactData.middleName).append(" ");
            }
            if (null != contactData.familyName && !contactData.familyName.equals("")) {
                fullNameBuilder.append(contactData.familyName).append(" ");
            }
            if (null != contactData.suffix && !contactData.suffix.equals("")) {
                fullNameBuilder.append(contactData.suffix).append(" ");
            }


            // The trailing space left by the last part is removed.
            String fullName = fullNameBuilder.toString().trim();
            nameCv.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName);
            contactData.fullName = fullName;
            contact.add(nameCv);
            ret.putExtra(ContactsContract.Intents.Insert.NAME, fullName);
        }
        Matcher matcher;
        String value;

        // Used only when the structured N form did not match.
        if (!fullNameFound) {
            // fall back to the FN or N line as a single value
            matcher = formattedNamePattern.matcher(data);
            if (matcher.find() && matcher.groupCount() >= 1) {
                matcher.group(1);
                String fullName = unescapeValue(matcher.group(2));
                // Every word but the last becomes the given name and the last word the family
                // name; FN:A B C gives given A B and family C. Empty pieces from doubled spaces in
                // the middle are skipped.
                String[] parts = fullName.split(" ");
                String firstName, lastName;
                firstName = parts[0];
                for (int i = 1; i < parts.length - 1; i++) {
                    if (!parts[i].equals("")) {
                        firstName = String.format("%s %s", firstName, parts[i]);
                    }
                }
                lastName = parts.length > 1 ? parts[parts.length - 1] : null;
                contactData.givenName = firstName;

                contactData.familyName = lastName;
                ret.putExtra(ContactsContract.Intents.Insert.NAME, String.format("%s %s", firstName, lastName));
            }
        }
        // The organization row is added once an ORG line exists. Company, department and title are
        // put in only when their values are not empty.
        matcher = organizationLinePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            matcher.group(1);
            String orgNameString = matcher.group(2);
            ContentValues organizationCv = new ContentValues();
            organizationCv.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            orgNameString = unescapeValue(orgNameString);
            if (null != orgNameString && !orgNameString.equals("")) {
                contactData.organization = orgNameString;
                organizationCv.put(
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        orgNameString);

            }
            if (matcher.groupCount() >= 2) {
                String unitString = matcher.group(3);
                unitString = unescapeValue(unitString);
                if (null != unitString && !unitString.equals("")) {
                    contactData.department = unitString;
                    organizationCv.put(
                            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                            unitString);
                }
            }
            // A TITLE line is preferred. ROLE is read only when there is no TITLE line at all,
            // since titleFound is set even when the title is empty.
            matcher = titleLinePattern.matcher(data);
            boolean titleFound = false;
            if (matcher.find() && matcher.groupCount() >= 1) {
                String titleString = matcher.group(2);
                titleString = unescapeValue(titleString);
                if (null != titleString && !titleString.equals("")) {
                    contactData.jobTitle = titleString;
                    organizationCv.put(
                            ContactsContract.CommonDataKinds.Organization.TITLE,
                            titleString);
                }
                titleFound = true;
            }
            if (!titleFound) {
                matcher = roleLinePattern.matcher(data);
                if (matcher.find() && matcher.groupCount() >= 1) {
                    String roleString = matcher.group(2);
                    roleString = unescapeValue(roleString);
                    if (null != roleString && !roleString.equals("")) {
                        contactData.jobTitle = roleString;
                        organizationCv.put(
                                ContactsContract.CommonDataKinds.Organization.TITLE,
                                roleString);
                    }
                }
            }
            matcher = abShowAsCompanyPattern.matcher(data);
            if (matcher.find() && matcher.groupCount() >= 1) {
                String showAsString = matcher.group(2);
                if (null != showAsString && !showAsString.equals("")) {
                    organizationCv.put(
                            ContactsContract.CommonDataKinds.Organization.COMPANY,
                            unescapeValue(showAsString));
                }
            }
            contact.add(organizationCv);
        }
        // As in the MeCard builder, the nickname is stored in the company column of its own
        // organization row.
        matcher = nicknameLinePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            matcher.group(1);
            String nicknameString = matcher.group(2);
            nicknameString = unescapeValue(nicknameString);
            if (null != nicknameString && !nicknameString.equals("")) {
                contactData.nickname = nicknameString;
                ContentValues organization = new ContentValues();
                organization.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                organization.put(
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        nicknameString);
                contact.add(organization);
            }
        }
        // Every TEL line is read. Within a line only groups 2, the parameters, and 3, the number,
        // affect the result.
        matcher = phoneLinePattern.matcher(data);
        while (matcher.find()) {
            String phoneValue = null;
            int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
            for (int i = 0; i <= matcher.groupCount(); i++) {
                switch (i) {
                    case 2:
                        String labelValue = matcher.group(i);
                        if (labelValue != null) {
                            // The checks run in the order CELL, HOME, WORK, MAIN, PAGER, FAX and
                            // the first word found wins. TEL;TYPE=CELL,VOICE gives a mobile
                            // number, and TYPE=WORK,FAX gives a work number.
                            labelValue = labelValue.toUpperCase(Locale.US).replace(";", "");
                            if (labelValue.contains("CELL")) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            } else if (labelValue.contains("HOME")) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                            } else if (labelValue.contains("WORK")) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                            } else if (labelValue.contains("MAIN")) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
                            } else if (labelValue.contains("PAGER")) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
                            } else if (labelValue.contains("FAX")) {
                                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                                } else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                                } else {
                                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
                                }
                            }
                        } else {
                            // A line with no parameters is typed as other. Parameters containing
                            // none of the checked words leave the custom type.
                            phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                        }
                        break;
                    case 3:
                        phoneValue = matcher.group(i);
                        phoneValue = unescapeValue(phoneValue);
                        break;
                    default:
                        break;
                }
            }
            // Lines with an empty number add nothing to the intent or to contactData.
            if (null != phoneValue && !phoneValue.equals("")) {
                LabelData phone = new LabelData();
                phone.value = phoneValue;
                phone.type = phoneType;
                contactData.phones.add(phone);
                ContentValues phoneCv = new ContentValues();
                phoneCv.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                phoneCv.put(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        phoneValue);
                phoneCv.put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        phoneType);
                contact.add(phoneCv);
            }
        }
        matcher = emailLinePattern.matcher(data);


        // Every EMAIL line is read. The parameters give a home or work type, and a line with no
        // parameters is typed as other.
        while (matcher.find()) {
            String emailValue = null;
            String labelValue = null;
            int emailType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
            for (int i = 0; i <= matcher.groupCount(); i++) {
                switch (i) {
                    case 1:
                        String partialSubstring = data.substring(matcher.regionStart(), matcher.regionEnd());
                        Matcher abLabelMatcher = CodeParser.abLabelPattern.matcher(partialSubstring);

                        if (abLabelMatcher.find()) {
                            String valueString = abLabelMatcher.group(0);
                            if (null != valueString) {
                                valueString = valueString.toUpperCase(Locale.US).replace(";", "");
                                if (!valueString.equals("OTHER")) {
                                    labelValue = valueString;
                                }
                                emailType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                            }
                        }
                        break;
                    case 2:
                        String typeValueItems = matcher.group(i);
                        if (typeValueItems != null) {
                            typeValueItems = typeValueItems.toUpperCase(Locale.US).replace(";", "");
                            if (typeValueItems.contains("HOME")) {
                                emailType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                            } else if (typeValueItems.contains("WORK")) {
                                emailType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                            }
                        } else {
                            emailType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                        }
                        break;
                    case 3:
                        emailValue = matcher.group(i);
                        emailValue = unescapeValue(emailValue);
                        // The value is unescaped and then percent-decoded, so %40 in an address
                        // becomes @.
                        emailValue = urlDecode(emailValue, null);
                        break;
                    default:
                        break;
                }
            }
            if (null != emailValue && !emailValue.equals("")) {
                LabelData email = new LabelData();
                email.value = emailValue;
                email.type = emailType;
                // A label found in the card is stored with the email and also sent as the row's
                // LABEL column.
                email.label = labelValue;
                contactData.emails.add(email);
                ContentValues emailCv = new ContentValues();
                emailCv.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                emailCv.put(
                        ContactsContract.CommonDataKinds.Email.DATA,
                        emailValue);
                emailCv.put(
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        emailType);
                if (null != labelValue) {
                    emailCv.put(
                            ContactsContract.CommonDataKinds.Email.LABEL,
                            labelValue);
                }
                contact.add(emailCv);
            }
        }
        // Website lines follow the same rules as email lines, with HOME and WORK as the only named
        // types.
        matcher = urlLinePattern.matcher(data);
        while (matcher.find()) {
            String urlValue = null;
            int urlType = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
            for (int i = 0; i <= matcher.groupCount(); i++) {
                switch (i) {
                    case 2:
                        String labelValue = matcher.group(i);
                        if (labelValue != null) {
                            labelValue = labelValue.toUpperCase(Locale.US).replace(";", "");
                            if (labelValue.contains("HOME")) {
                                urlType = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
                            } else if (labelValue.contains("WORK")) {
                                urlType = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
                            }
                        } else {
                            urlType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                        }
                        break;
                    case 3:
                        urlValue = matcher.group(i);
                        urlValue = unescapeValue(urlValue);
                        urlValue = urlDecode(urlValue, null);
                        break;
                    default:
                        break;
                }
            }
            if (null != urlValue && !urlValue.equals("")) {
                LabelData urlLabel = new LabelData();
                urlLabel.value = urlValue;
                urlLabel.type = urlType;
                contactData.websites.add(urlLabel);
                ContentValues website = new ContentValues();
                website.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                website.put(
                        ContactsContract.CommonDataKinds.Website.URL,
                        urlValue);
                website.put(
                        ContactsContract.CommonDataKinds.Website.TYPE,
                        urlType);
                contact.add(website);
            }
        }
        matcher = CodeParser.addressLinePattern.matcher(data);
        boolean fullAddressFound = false;

        // Every seven-field address line is read. Each field is trimmed and percent-decoded before
        // use.
        while (matcher.find()) {
            String postOfficeBox = null;
            String streetAddress = null;
            String city = null;
            String extendedAddress = null;
            String region = null;
            String postCode = null;
            String country = null;
            int addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
            for (int i = 0; i <= matcher.groupCount(); i++) {
                switch (i) {
                    case 2:
                        String valueString = matcher.group(i);
                        if (null != valueString) {
                            valueString = valueString.toUpperCase(Locale.US).replace(";", "");
                            if (valueString.contains("HOME")) {
                                addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
                            } else if (valueString.contains("WORK")) {
                                addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                            }
                        } else {
                            addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                        }
                        break;
                    case 3:
                        postOfficeBox = matcher.group(i);
                        postOfficeBox = QrDogCommons.trimOrNull(postOfficeBox, true);
                        postOfficeBox = urlDecode(postOfficeBox, null);
                        break;
                    case 4:
                        extendedAddress = matcher.group(i);
                        extendedAddress = QrDogCommons.trimOrNull(extendedAddress, true);
                        extendedAddress = urlDecode(extendedAddress, null);
                        break;
                    case 5:
                        streetAddress = matcher.group(i);
                        streetAddress = QrDogCommons.trimOrNull(streetAddress, true);
                        streetAddress = urlDecode(streetAddress, null);
                        break;
                    case 6:
                        city = matcher.group(i);
                        city = QrDogCommons.trimOrNull(city, true);
                        city = urlDecode(city, null);
                        break;

                    case 7:
                        region = matcher.group(i);
                        region = QrDogCommons.trimOrNull(region, true);
                        region = urlDecode(region, null);
                        break;
                    case 8:
                        postCode = matcher.group(i);
                        postCode = QrDogCommons.trimOrNull(postCode, true);
                        postCode = urlDecode(postCode, null);
                        break;
                    case 9:
                        country = matcher.group(i);
                        country = QrDogCommons.trimOrNull(country, true);
                        country = urlDecode(country, null);
                        break;
                    default:
                        break;
                }
            }
            // A line is stored only when street, city, region, postal code and country all came
            // back non-null from trimming and decoding.
            if (null != streetAddress && null != city && null != region && null != postCode && null != country) {
                ContentValues address = new ContentValues();
                // The extended part and the post office box are appended to the street line
                // exactly as in the MeCard builder.
                if (null != extendedAddress && !extendedAddress.equals("")) {
                    if (null != streetAddress) {
                        streetAddress = String.format("%s %s", streetAddress, extendedAddress);
                    } else {
                        streetAddress = extendedAddress;
                    }
                }
                String street;
                if (null != postOfficeBox && !postOfficeBox.equals("")) {
                    if (null != streetAddress) {
                        street = String.format("%s %s", streetAddress, postOfficeBox);
                    } else {
                        street = postOfficeBox;
                    }
                } else {
                    street = streetAddress;
                }
                AddressData addressData = new AddressData();
                addressData.street = unescapeValue(street);
                addressData.city = unescapeValue(city);
                addressData.region = unescapeValue(region);
                addressData.postalCode = unescapeValue(postCode);
                addressData.country = unescapeValue(country);
                addressData.type = addressType;

                address.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                address.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        unescapeValue(street));
                // The formatted address is the street followed by city, region, postal code and
                // country, joined by single spaces. For example 1 Main St Town ST 12345 US.
                StringBuilder formattedAddress = new StringBuilder(unescapeValue(street));
                if (null != city) {
                    address.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                            unescapeValue(city));
                    formattedAddress.append(" ").append(unescapeValue(city));
                }
                if (null != region) {
                    address.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                            unescapeValue(region));
                    formattedAddress.append(" ").append(unescapeValue(region));
                }
                if (null != postCode) {
                    address.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                            unescapeValue(postCode));
                    formattedAddress.append(" ").append(unescapeValue(postCode));
                }
                if (null != country) {
                    address.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            unescapeValue(country));
                    formattedAddress.append(" ").append(unescapeValue(country));
                }
                address.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        addressType);
                address.put(
                        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                        formattedAddress.toString());
                addressData.value = formattedAddress.toString();
                contactData.addresses.add(addressData);
                contact.add(address);
                // One stored seven-field address is enough to skip the simple fallback below.
                fullAddressFound = true;
            }
        }
        // Only when no seven-field address was stored is each address line taken whole as a street
        // value.
        if (!fullAddressFound) {
            matcher = addressSimpleLinePattern.matcher(data);
            while (matcher.find()) {
                String addressValue = null;
                int addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
                for (int i = 0; i <= matcher.groupCount(); i++) {
                    switch (i) {
                        case 2:
                            String labelValue = matcher.group(i);
                            if (labelValue != null) {
                                labelValue = labelValue.toUpperCase(Locale.US).replace(";", "");
                                if (labelValue.contains("HOME")) {
                                    addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
                                } else if (labelValue.contains("WORK")) {
                                    addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                                }
                            } else {
                                addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                            }
                            break;
                        case 3:
                            addressValue = matcher.group(i);
                            addressValue = QrDogCommons.trimOrNull(addressValue, true);
                            addressValue = urlDecode(addressValue, null);
                            break;
                        default:
                            break;
                    }
                }
                // Each non-null value adds a street-only row with an empty country and the type
                // from its parameters.
                if (null != addressValue) {
                    AddressData addressData = new AddressData();
                    addressData.type = addressType;
                    ContentValues address;
                    address = new ContentValues();
                    address.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    address.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            unescapeValue(addressValue));
                    address.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            "");
                    address.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                            addressType);
                    addressData.value = addressData.street;

                    contact.add(address);
                }
            }
        }
        // Reads X- lines and turns the known messaging names into instant-messaging rows with the
        // matching protocol.
        matcher = customPropertyPattern.matcher(data);
        boolean yahooFound = false;
        while (matcher.find()) {
            String labelValue = null;
            String imValue = null;
            int labelType = -1;
            boolean isSocialProfile = false;
            for (int i = 0; i <= matcher.groupCount(); i++) {
                switch (i) {
                    case 2:
                        String propertyName = matcher.group(i);
                        if (null != propertyName) {
                            propertyName = propertyName.toUpperCase(Locale.US).replace(";", "");
                            // Social-profile lines are flagged here and excluded by the final
                            // check.
                            if (propertyName.equals("SOCIALPROFILE")) {
                                isSocialProfile = true;
                            }
                            if (propertyName.equals("AIM")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
                                labelValue = "AIM";

                            } else if (propertyName.equals("ICQ")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
                                labelValue = "ICQ";

                            } else if (propertyName.equals("JABBER")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
                                labelValue = "Jabber";

                            } else if (propertyName.equals("MSN")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
                                labelValue = "MSN";

                            } else if (propertyName.equals("YAHOO") && !yahooFound) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
                                labelValue = "Yahoo";
                                yahooFound = true;
                            } else if (propertyName.equals("YAHOO-ID") && !yahooFound) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
                                labelValue = "Yahoo";
                            } else if (propertyName.equals("SKYPE")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
                                labelValue = "Skype";
                            } else if (propertyName.equals("GTALK")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                                labelValue = "GTalk";
                            } else if (propertyName.equals("TWITTER")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                                labelValue = "Twitter";
                            } else if (propertyName.equals("GADUGADU")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                                labelValue = "Gadu-Gadu";
                            } else if (propertyName.equals("GROUPWISE")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                                labelValue = "Groupwise";
                            } else if (propertyName.equals("MS-IMADDRESS")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                                labelValue = "Outlook IM";
                            } else if (propertyName.equals("QQ")) {
                                labelType = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
                                labelValue = "QQ";
                            } else if (propertyName.equals("SPOUSE")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE;
                            } else if (propertyName.equals("ASSISTANT")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT;
                            } else if (propertyName.equals("MANAGER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER;
                            }
                        } else {
                            labelType = 3;
                        }
                        break;
                    // HOME or WORK in the parameters becomes the label text.
                    case 3:
                        String typeValue = matcher.group(i);
                        if (typeValue != null) {
                            typeValue = typeValue.toUpperCase(Locale.US).replace(";", "");
                            if (typeValue.contains("HOME")) {
                                labelValue = "HOME";
                            } else if (typeValue.contains("WORK")) {
                                labelValue = "WORK";
                            }
                        }
                        break;
                    case 4:
                        imValue = matcher.group(i);
                        imValue = unescapeValue(imValue);
                        break;
                    default:
                        break;
                }
            }
            // A row is added only for a recognized name whose value is not empty after unescaping;
            // unknown X- names keep -1 and are skipped.
            if (!isSocialProfile && null != imValue && !unescapeValue(imValue).equals("") && labelType != -1) {
                ImData im = new ImData();
                im.protocol = labelType;
                im.value = imValue;
                if (labelType == -1) {
                    im.label = labelValue;
                }
                contactData.ims.add(im);
                ContentValues imCv = new ContentValues();
                imCv.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                imCv.put(
                        ContactsContract.CommonDataKinds.Im.DATA,
                        imValue);
                imCv.put(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        labelType);
                if (labelType == -1) {
                    imCv.put(
                            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                            labelValue);
                }
                contact.add(imCv);
            }
        }
        // Every related-name line adds a relation row. Its type comes from the parameters with the
        // semicolon removed, so a ;MOTHER parameter becomes MOTHER.
        matcher = CodeParser.relatedNamesPattern.matcher(data);
        while (matcher.find()) {
            int labelType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
            String labelValue = null;
            String nameValue = null;
            for (int i = 0; i <= matcher.groupCount(); i++) {
                switch (i) {
                    case 2:
                        labelValue = matcher.group(i);
                        if (labelValue != null) {
                            // Parameters that name none of these relations, such as a type= form,
                            // keep the custom type.
                            labelValue = labelValue.toUpperCase(Locale.US).replace(";", "");
                            if (labelValue.equals("MOTHER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER;
                            } else if (labelValue.equals("FATHER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_FATHER;
                            } else if (labelValue.equals("PARENT")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_PARENT;
                            } else if (labelValue.equals("SISTER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_SISTER;
                            } else if (labelValue.equals("BROTHER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER;
                            } else if (labelValue.equals("CHILD")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_CHILD;
                            } else if (labelValue.equals("FRIEND")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND;
                            } else if (labelValue.equals("SPOUSE")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE;
                            } else if (labelValue.equals("PARTNER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER;
                            } else if (labelValue.equals("MANAGER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER;
                            } else if (labelValue.equals("ASSISTANT")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT;
                            } else if (labelValue.equals("OTHER")) {
                                labelType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                            }
                        } else {
                            // A line with no parameters is stored as a friend.
                            labelType = ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND;
                        }
                        break;
                    case 3:
                        nameValue = matcher.group(i);
                        break;
                    default:
                        break;
                }
            }
            // The emptiness test uses the unescaped name, but the row stores the name as written
            // in the card.
            if (null != nameValue && !unescapeValue(nameValue).equals("")) {
                ContentValues relationCv = new ContentValues();
                relationCv.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
                relationCv.put(
                        ContactsContract.CommonDataKinds.Relation.DATA,
                        nameValue);
                relationCv.put(
                        ContactsContract.CommonDataKinds.Relation.TYPE,
                        labelType);
                contact.add(relationCv);
            }
        }
        // The dashed form is tried first and stored as written, with the birthday event type.
        boolean birthdayFound = false;
        matcher = birthdayIsoPattern.matcher(data);
        if (matcher.find()) {
            value = matcher.group(1);
            value = unescapeValue(value);
            if (null != value) {
                TypeData birthday = new TypeData();
                birthday.value = value;
                birthday.type = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                contactData.events.add(birthday);
                birthdayFound = true;
                ContentValues birthdayCv = new ContentValues();
                birthdayCv.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                birthdayCv.put(
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        value);
                birthdayCv.put(
                        ContactsContract.CommonDataKinds.Event.TYPE,
                        ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                contact.add(birthdayCv);
            }
        }
        // The eight-digit form is tried only when no dashed birthday was stored, and it is
        // converted to the dashed form. A parse failure is only logged and adds no birthday.
        if (!birthdayFound) {
            matcher = birthdayCompactPattern.matcher(data);
            if (matcher.find()) {
                value = matcher.group(1);

                value = unescapeValue(value);
                String converted = null;
                SimpleDateFormat bdayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                SimpleDateFormat androidFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date bday = null;
                try {
                    bday = bdayFormat.parse(value);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (null != bday) {
                    converted = androidFormat.format(bday);
                    TypeData birthday = new TypeData();
                    birthday.value = converted;
                    birthday.type = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                    contactData.events.add(birthday);
                    ContentValues birthdayCv = new ContentValues();
                    birthdayCv.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                    birthdayCv.put(
                            ContactsContract.CommonDataKinds.Event.START_DATE,
                            converted);
                    birthdayCv.put(
                            ContactsContract.CommonDataKinds.Event.TYPE,
                            ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                    contact.add(birthdayCv);
                }
            }
        }
        // Every anniversary line adds an event row with the date as written in the card.
        matcher = anniversaryPattern.matcher(data);

        while (matcher.find()) {
            value = null;
            for (int i = 0; i <= matcher.groupCount(); i++) {
                switch (i) {
                    case 3:
                        value = matcher.group(i);


                        break;
                    default:
                        break;
                }
            }

            if (null != value) {
                ContentValues anniversaryCv = new ContentValues();
                anniversaryCv.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                anniversaryCv.put(
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        value);
                anniversaryCv.put(
                        ContactsContract.CommonDataKinds.Event.TYPE,
                        ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
                contact.add(anniversaryCv);
            }
        }
        boolean photoFound = false;
        // The first NOTE line goes into the NOTES extra and into contactData.note.
        matcher = CodeParser.notesLinePattern.matcher(data);
        if (matcher.find()) {
            value = matcher.group(2);
            value = unescapeValue(value);
            if (null != value) {
                contactData.note = value;
                ret.putExtra(ContactsContract.Intents.Insert.NOTES, value);
            }
        }
        // An inline image is decoded and stored as the contact photo; only the first such line is
        // used.
        matcher = CodeParser.photoBase64Pattern.matcher(data);
        if (matcher.find()) {
            // base64 encoded photo
            String input = matcher.group(4);
            if (null != input) {
                photoFound = true;
                ContentValues photoCv = new ContentValues();
                photoCv.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                // Base64.DEFAULT also accepts line breaks inside the encoded text.
                byte[] imageBytes = Base64.decode(input, Base64.DEFAULT);
                photoCv.put(
                        ContactsContract.CommonDataKinds.Photo.PHOTO,
                        imageBytes);
                contact.add(photoCv);
            }
        }
        // A photo link is only considered when no inline image was found.
        if (!photoFound) {
            matcher = photoUriPattern.matcher(data);
            // only a web (http or https) photo url is opened, no other scheme
            if (matcher.find() && matcher.group(3).matches("(?i)https?://.+")) {
                String photoUri = matcher.group(3);
                // opens the photo url to check that it can be reached; the photo itself is not stored
                InputStream photoStream;
                try {
                    URLConnection connection = new URL(photoUri).openConnection();
                    photoStream = new BufferedInputStream(connection.getInputStream());
                } catch (Exception e) {
                    // Both exits attach the same DATA list, so the returned intent does not depend
                    // on whether the link could be reached.
                    ret.putParcelableArrayListExtra(
                            ContactsContract.Intents.Insert.DATA, contact);
                    return ret;
                }
                try {
                    // The stream is closed without reading from it; a failure to close is only
                    // logged.
                    photoStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        ret.putParcelableArrayListExtra(
                ContactsContract.Intents.Insert.DATA, contact);
        return ret;
    }

    /**
     * Event property patterns each read one line, with an optional parameter part before the colon
     * and the value in group 2.
     */
    public static final Pattern summaryPattern = Pattern.compile("^SUMMARY(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern locationLinePattern = Pattern.compile("^LOCATION(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern descriptionLinePattern = Pattern.compile("^DESCRIPTION(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern eventUrlPattern = Pattern.compile("^URL(;[^:\n]+)?:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern transpPattern = Pattern.compile("^TRANSP:(.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern statusLinePattern = Pattern.compile("^STATUS:(.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * A date-only start of eight digits with an optional Z, which marks the event as all-day.
     */
    public static final Pattern dtStartDatePattern = Pattern.compile("^DTSTART(;[^:\n]+)?:([0-9]{8})(Z)?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * A start with date and time: group 2 is the date, group 3 the six time digits and group 4 an
     * optional Z for GMT.
     */
    public static final Pattern dtStartDateTimePattern = Pattern.compile("^DTSTART(;[^:\n]+)?:([0-9]{8})T([0-9]{6})(Z)?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    public static final Pattern dtEndDatePattern = Pattern.compile("^DTEND(;[^:\n]+)?:([0-9]{8})(Z)?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern dtEndDateTimePattern = Pattern.compile("^DTEND(;[^:\n]+)?:([0-9]{8})T([0-9]{6})(Z)?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static final Pattern rrulePattern = Pattern.compile("^RRULE:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);


    /**
     * Builds a calendar edit intent from a vEvent and mirrors the values into eventData. Title,
     * location, description, availability, start and end times, the all-day flag and the
     * recurrence rule are each read from their first matching line.
     */
    public static Intent buildEventIntent(String data, EventData eventData) {
        Intent ret = new Intent(Intent.ACTION_EDIT);

        ret.setData(CalendarContract.Events.CONTENT_URI);

        // Folded lines are joined first so every property sits on one line for the line-anchored
        // patterns.
        data = unfoldLines(data);
        Matcher matcher;
        String value;
        matcher = summaryPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            String sumString = matcher.group(2);
            sumString = unescapeValue(sumString);
            eventData.title = sumString;
            ret.putExtra(CalendarContract.Events.TITLE, sumString);
        }

        matcher = locationLinePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            String locString = matcher.group(2);
            locString = unescapeValue(locString);
            eventData.location = locString;

            ret.putExtra(CalendarContract.Events.EVENT_LOCATION, locString);
        }
        matcher = descriptionLinePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            String descString = matcher.group(2);
            descString = unescapeValue(descString);
            eventData.description = descString;
            ret.putExtra(CalendarContract.Events.DESCRIPTION, descString);
        }
        matcher = eventUrlPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            String urlString = matcher.group(2);
            // The URL is added to the description after a line break, or becomes the whole
            // description when there is none, and it is also stored in eventData.organizer.
            ret.putExtra(CalendarContract.Events.DESCRIPTION, eventData.description == null ? unescapeValue(urlString) : eventData.description + "\n" + unescapeValue(urlString));
            eventData.organizer = unescapeValue(urlString);
        }
        // availability: 0 busy, 1 free, 2 tentative
        int availability = CalendarContract.Events.AVAILABILITY_FREE;
        // Events are free unless TRANSP is OPAQUE, which marks them busy.
        matcher = transpPattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            String transp = matcher.group(1);
            transp = transp.toUpperCase(Locale.US);
            if (transp.equals("TRANSPARENT")) {
                availability = CalendarContract.Events.AVAILABILITY_FREE;
            } else {
                if (transp.equals("OPAQUE")) {
                    availability = CalendarContract.Events.AVAILABILITY_BUSY;
                }
            }
        }
        // STATUS is read after TRANSP, so a TENTATIVE status overrides either availability.
        matcher = statusLinePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            String statusValue = matcher.group(1);
            statusValue = statusValue.toUpperCase(Locale.US);
            if (statusValue.equals("TENTATIVE")) {
                availability = CalendarContract.Events.AVAILABILITY_TENTATIVE;
            }
        }
        ret.putExtra(CalendarContract.Events.AVAILABILITY, availability);
        eventData.status = availability;
        // Dates are read at midnight in the device's default time zone.
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        boolean isAllDay = false;
        // A date-only start makes the event all-day. Begin and end are the same instant until a
        // DTEND date is found.
        matcher = dtStartDatePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            String dtString = matcher.group(2);
            try {
                Date d = dtFormat.parse(dtString);
                ret.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, d.getTime());
                ret.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d.getTime());
                eventData.startTime = d.getTime();
                eventData.endTime = d.getTime();
                isAllDay = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (isAllDay) {
            // A date-only end is looked for only when the start was date-only.
            matcher = dtEndDatePattern.matcher(data);
            if (matcher.find() && matcher.groupCount() >= 1) {
                String dtString = matcher.group(2);
                try {
                    // the end date is already exclusive, as the calendar's end time is
                    Date d = dtFormat.parse(dtString);
                    ret.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d.getTime());
                    eventData.endTime = d.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A start with a time sets a one-hour default end, which a DTEND with a time replaces
            // below.
            matcher = dtStartDateTimePattern.matcher(data);
            if (matcher.find() && matcher.groupCount() >= 1) {
                String dtString = matcher.group(2);
                String timeString = matcher.group(3);
                if (timeString != null) {
                    dtString = dtString + timeString;
                }
                // Time values are parsed in the device's time zone as though they were local
                // times.
                SimpleDateFormat dtTimeFormat = timeString != null ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US) : dtFormat;
                try {

                    Date d = dtTimeFormat.parse(dtString);

                    // the default duration is one hour
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    // The default end is one hour after the start, so a start of 09:00 ends at
                    // 10:00.
                    cal.add(Calendar.HOUR_OF_DAY, 1);
                    Date endDate = cal.getTime();
                    // A Z suffix moves the local reading by the device's offset. On a device two
                    // hours ahead of GMT, 09:00Z is read as 09:00 local and shifted to 11:00
                    // local, with the default end at 12:00.
                    if (matcher.group(4) != null) {
                        // shift the time from GMT to the local time zone
                        TimeZone tzGMT = TimeZone.getTimeZone("GMT+00:00");
                        TimeZone tzLocal = TimeZone.getDefault();
                        // The fixed GMT zone's offset is zero, so offSetValue is the device's own
                        // offset at that instant.
                        long gmtOffset = tzGMT.getOffset(d.getTime());
                        long offSetValue = tzLocal.getOffset(d.getTime()) - gmtOffset;
                        cal.setTime(d);
                        cal.add(Calendar.MILLISECOND, (int) offSetValue);
                        d = cal.getTime();
                        cal.add(Calendar.HOUR_OF_DAY, 1);
                        endDate = cal.getTime();
                    }

                    ret.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, d.getTime());
                    ret.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                    eventData.startTime = d.getTime();
                    eventData.endTime = endDate.getTime();
                    isAllDay = false;

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            // A date-time end replaces the one-hour default, with the same GMT shift when it ends
            // in Z.
            matcher = dtEndDateTimePattern.matcher(data);
            if (matcher.find() && matcher.groupCount() >= 1) {
                value = matcher.group(2);
                String timeString = matcher.group(3);
                if (timeString != null) {
                    value = value + timeString;
                }
                SimpleDateFormat dtTimeFormat = timeString != null ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US) : dtFormat;
                Date d;
                try {
                    d = dtTimeFormat.parse(value);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    if (matcher.group(4) != null) {
                        // shift the time from GMT to the local time zone
                        TimeZone tzGMT = TimeZone.getTimeZone("GMT+00:00");
                        TimeZone tzLocal = TimeZone.getDefault();
                        long gmtOffset = tzGMT.getOffset(d.getTime());
                        long offSetValue = tzLocal.getOffset(d.getTime()) - gmtOffset;
                        cal.setTime(d);
                        cal.add(Calendar.MILLISECOND, (int) offSetValue);
                        d = cal.getTime();
                    }

                    ret.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d.getTime());
                    eventData.endTime = d.getTime();

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

        }
        // The all-day flag is false whenever the start had no date-only form.
        ret.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDay);
        eventData.allDay = isAllDay;

        matcher = rrulePattern.matcher(data);
        if (matcher.find() && matcher.groupCount() >= 1) {
            // The recurrence rule is passed to the calendar exactly as written in the event.
            ret.putExtra(CalendarContract.Events.RRULE, matcher.group(1));
            eventData.timeZone = matcher.group(1);
        }
        return ret;
    }

    /**
     * Reads one Wi-Fi field with the same boundary rule as getFieldValue. For
     * WIFI:T:WPA;S:Home;P:pw;; S gives Home, T gives WPA/WPA2 and P gives pw. A missing field
     * gives an empty string before unescaping.
     */
    public static String getWifiField(Context context, String data, String fieldName) {
        String ret = "";
        Matcher m = Pattern.compile(String.format("(:|;)%s:([^;]*)", fieldName), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(data);
        if (m.find() && m.groupCount() > 1) {
            ret = m.group(2);
        }
        // The encryption type is uppercased first, so nopass and NOPASS both become the localized
        // none string that parseCode compares against.
        if (fieldName.equals("T")) {
            ret = ret.toUpperCase(Locale.US);
            if (ret.equals("NOPASS")) {
                ret = context.getResources().getString(R.string.none);
            } else {
                if (ret.equals("WPA")) {
                    ret = "WPA/WPA2";
                }
            }
        }
        return unescapeValue(ret);
    }

    /**
     * Repairs a card or event whose properties ran together on one line. It puts each listed tag
     * at the start of its own line, then trims each line and removes its semicolons.
     */
    public static String normalizeVCardLines(String raw) {
        // The word-boundary check in the pattern keeps the N tag from splitting inside FN. END is
        // last so the closing tag ends up on its own line.
        String[] tagValues = new String[]{
                "N", "FN",
                "ORG",
                "NICKNAME",
                "TITLE",
                "ROLE",
                "TEL",
                "EMAIL",
                "URL",
                "ADR",
                "BDAY",
                "NOTE",
                "PHOTO",
                "X-MS-CARDPICTURE",
                "X-ABShowAs",
                "X-ABRELATEDNAMES",
                "X-ANNIVERSARY",
                "X-ABDATE",
                "GEO",
                "SUMMARY",
                "LOCATION",
                "DESCRIPTION",
                // event stuff follows
                "DTSTART",
                "DTEND",
                "RRULE",
                "STATUS",
                "TRANSP",
                // the end
                "END"
        };
        for (String tag : tagValues) {
            // The tag must follow at least one other character on the same line. The greedy .+
            // finds the last occurrence on that line, and matching is case-sensitive.
            Pattern p = Pattern.compile(String.format("^.+(\\b%s(;[^:]*)?:.*)$", tag), Pattern.MULTILINE);
            boolean loop = true;
            // Each pass inserts one line break before a found tag and searches again. BEGIN:VCARD
            // N:Doe END:VCARD becomes BEGIN:VCARD, N:Doe and END:VCARD on three lines once the N
            // and END tags are processed.
            while (loop) {
                loop = false;
                Matcher m = p.matcher(raw);
                if (m.find() && m.groupCount() > 0) {
                    // The text before the tag is kept, a line break is added, and the tag with the
                    // rest of the text follows.
                    StringBuffer sb = new StringBuffer(raw.substring(0, m.start(1)));
                    sb.append("\n");
                    sb.append(raw.substring(m.start(1)));
                    raw = sb.toString();
                    loop = true;
                }
            }
        }
        // split to lines
        String tokens[] = raw.split("\n");
        if (tokens.length > 0) {
            String result = "";
            // Each line is trimmed and its semicolons removed, and a line break is added after
            // every line, so the result always ends with one.
            for (String token : tokens) {
                token = QrDogCommons.trimOrNull(token, true);
                token = token.replace(";", "");
                result = String.format("%s%s\n", result, token);
            }
            return result;
        } else {
            // no lines
            return raw;
        }
    }

    /**
     * Anchored at the start of the string without MULTILINE; unfoldLines applies it to one line at
     * a time.
     */
    static Pattern leadingWhitespacePattern = Pattern.compile("^\\s+");

    /**
     * Swaps backslash-escaped colons, commas and semicolons for placeholder tokens, then escaped
     * backslashes, so field regexes no longer split on them. unescapeValue turns the placeholders
     * back into plain characters.
     */
    public static String escapeSpecialChars(String data) {
        return data.replace("\\:", "#QRAFTER_COLON#").replace("\\,", "#QRAFTER_COMMA#").replace("\\;", "#QRAFTER_SEMICOLON#").replace("\\\\", "#QRAFTER_BACKSLASH#");
    }

    /**
     * Joins folded lines. A line starting with whitespace is a continuation: that whitespace is
     * removed and the rest is appended to the previous line.
     */
    public static String unfoldLines(String data) {
        String tokens[] = data.split("\n");
        ArrayList<String> lines = new ArrayList<String>();
        if (tokens.length > 0) {
            // first element cannot be a folded thing
            String lastLine = tokens[0].replace("\n", "");
            lines.add(lastLine);
            for (int i = 1; i < tokens.length; i++) {
                String token = tokens[i];
                Matcher whiteSpaceMatcher = leadingWhitespacePattern.matcher(token);
                if (whiteSpaceMatcher.find()) {
                    // The previous line is taken out and replaced by the joined text, so several
                    // continuation lines in a row keep extending the same line.
                    String lastToken = lines.get(lines.size() - 1);

                    String unindented = whiteSpaceMatcher.replaceAll("");
                    // NOTE:ab followed by a line of space and cd becomes NOTE:abcd.
                    token = String.format("%s%s", lastToken, unindented.replace("\n", ""));
                    lines.remove(lines.size() - 1);
                } else {
                    token = token.replace("\n", "");
                }
                lines.add(token);
            }
        }
        // Lines are joined again with a line break after each, so the output ends with a line
        // break.
        if (lines.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                builder.append(line).append("\n");
            }
            data = builder.toString();
        }
        return data;
    }


}
