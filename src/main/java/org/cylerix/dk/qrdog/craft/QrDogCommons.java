/*
 * Gathers static helpers for a barcode app: mapping between the app's own format enum, zxing's
 * BarcodeFormat and plain integer codes, telling one-dimensional and bitmap formats apart, finding
 * localized labels for content and website types, and checking email addresses. The only stored
 * state is one compiled regex, so the methods can be called in any order. Each format mapping
 * falls back to QR Code for a value it does not list, so a lookup never returns null on a non-null
 * input.
 */
package org.cylerix.dk.qrdog.craft;

import android.content.Context;
import android.content.res.Resources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.zxing.BarcodeFormat;

import org.cylerix.dk.barkcode.R;

/**
 * Holds only static members and needs no instance; callers use the methods straight from the
 * class.
 */
public class QrDogCommons {
	/**
	 * Has more values than the zxing mapping covers: ISBN10, ISBN13, GS1DATABAR,
	 * GS1DATABAREXPANDED, I25, format and NONE have no case in toZxingFormat and so become QR_CODE
	 * there.
	 */
	public static enum QRDOG_BARCODE_FORMAT {
		QRCODE, AZTEC, DATA_MATRIX, PDF_417, EAN8, EAN13, UPCA, UPCE,
		UPCEANEXTENSION, ISBN10, ISBN13, GS1DATABAR, GS1DATABAREXPANDED, CODABAR, 
		CODE39, CODE93, CODE128, I25, format, NONE
	};

	public static enum CODE_TYPES { URL, LOCATION, BOOKMARK, CONTACT_CARD, PHONE_CALL, 
		TEXT_MESSAGE, EMAIL, EVENT, ENCRYPTED_TEXT, PLAIN_TEXT, APP_URL, TWEET, YOUTUBE_VIDEO, FOURSQUARE_URL, 
		FOURSQUARE_VENUE_HTTP, FOURSQUARE_VENUE_FOURSQUARE, ITUNES_PLAY_URL, FACEBOOK_URL, TWITTER_URL, 
		YELP_URL, BLACKBERRY_PIN, WIFI, ANDROID_MARKET, CLIPBOARD_CONTENTS, PLAIN_BARCODE, 
		BARCODE_EAN13, BARCODE_EAN8, BARCODE_UPCA, BARCODE_UPCE, BARCODE_CODE39, BARCODE_CODE128};

	public static enum REGEX_TYPES {GOOGLE, BING, TWEET, YOUTUBE, FOURSQUARE_URL, URL,
		BOOKMARK, FOURSQUARE_HASH, FOURSQUARE, MECARD, VCARD, PHONECALL, SMS1, 
		SMS2, EMAIL, EMAIL2, EMAIL3, EVENT, ITUNES_PLAY_URL, FACEBOOK, TWITTER, QRDOG,
		YELP, BBM, WIFI, ANDROID_MARKET, GEO, UNKNOWN_URL, INCOMPLETE_URL, ENCRYPTED_TEXT,
		PLAIN_TEXT};
	
		/**
		 * Letters, digits and _ + % . - before the single @, and letters, digits, _ . - after it.
		 * The dot after the @ is not required, so "a@b" matches. The whole text must be the address.
		 */
		private static Pattern emailPattern = Pattern.compile(
				"^([a-zA-Z0-9_+%\\.-]+)@([a-zA-Z0-9_\\.-]+)$",
				Pattern.CASE_INSENSITIVE);
		
		/**
		 * The label of a ContactsContract Website type from the app's website_types array, since
		 * the platform has no label table for website types; an unknown type gives the custom one.
		 */
		public static String getWebsiteTypeLabel(Resources res, int type) {
			// Reads the array each call rather than caching it, so the labels follow the current
			// locale of the Resources passed in.
			String[] labels = res.getStringArray(R.array.website_types);
			// Index 0 doubles as the fallback: with an 8-entry array, type 3 gives labels[3],
			// while type 0, -2 or 8 all give labels[0]. An empty array would throw
			// ArrayIndexOutOfBoundsException.
			return labels[type > 0 && type < labels.length ? type : 0];
		}

		/**
		 * Maps a fixed English type name to its localized string in two steps: the name picks an
		 * index from 0 to 21, then the index picks a string resource. Matching is exact and
		 * case-sensitive, so "url" or "Email " finds no index. A null label throws
		 * NullPointerException from the String switch.
		 */
		public static String getTypeLabel(Context ctx, String label) {
			int labelIndex = -1;
			switch(label) {
				case "Location":
					labelIndex = 0;
					break;
				case "Tweet":
					labelIndex = 1;
					break;
				case "YouTube Video":
					labelIndex = 2;
					break;
				case "Foursquare Venue":
					labelIndex = 3;
					break;
				case "URL":
					labelIndex = 4;
					break;
				case "Bookmark":
					labelIndex = 5;
					break;
				case "Foursquare URL":
					labelIndex = 6;
					break;
				case "Contact Card":
					labelIndex = 7;
					break;
				case "Phone Call":
					labelIndex = 8;
					break;
				case "Text Message":
					labelIndex = 9;
					break;
				case "Email":
					labelIndex = 10;
					break;
				case "Event":
					labelIndex = 11;
					break;
				case "iTunes URL":
					labelIndex = 12;
					break;
				case "Facebook URL":
					labelIndex = 13;
					break;
				case "Twitter URL":
					labelIndex = 14;
					break;
				case "QrDog URL":
					labelIndex = 15;
					break;
				case "Yelp URL":
					labelIndex = 16;
					break;
				case "BlackBerry PIN":
					labelIndex = 17;
					break;
				case "Wi-Fi Network":
					labelIndex = 18;
					break;
				case "Android Market":
					labelIndex = 19;
					break;
				case "App URL":
					labelIndex = 20;
					break;
				case "Encrypted Text":
					labelIndex = 21;
					break;
				default:
					labelIndex = -1;
			}
			// Resources are fetched only after the name is resolved, so the second switch depends
			// only on labelIndex.
			Resources res = ctx.getResources();
			String labelStr = null;
			// Each index must match the case that set it above; adding a type means adding a case
			// to both switches with the same number. For example "Wi-Fi Network" sets 18, which
			// reads wiminusfi_network.
			switch(labelIndex) {
				case 0:
					labelStr = res.getString(R.string.location);
					break;
				case 1:
					labelStr = res.getString(R.string.tweet);
					break;
				case 2:
					labelStr = res.getString(R.string.youtube_video);
					break;
				case 3:
					labelStr = res.getString(R.string.foursquare_venue);
					break;
				case 4:
					labelStr = res.getString(R.string.url);
					break;
				case 5:
					labelStr = res.getString(R.string.bookmark);
					break;
				case 6:
					labelStr = res.getString(R.string.foursquare_url);
					break;
				case 7:
					labelStr = res.getString(R.string.contact_card);
					break;
				case 8:
					labelStr = res.getString(R.string.phone_call);
					break;
				case 9:
					labelStr = res.getString(R.string.text_message);
					break;
				case 10:
					labelStr = res.getString(R.string.email);
					break;
				case 11:
					labelStr = res.getString(R.string.event);
					break;
				case 12:
					labelStr = res.getString(R.string.itunes_url);
					break;
				case 13:
					labelStr = res.getString(R.string.facebook_url);
					break;
				case 14:
					labelStr = res.getString(R.string.twitter_url);
					break;
				case 15:
					labelStr = res.getString(R.string.qrdog_url);
					break;
				case 16:
					labelStr = res.getString(R.string.yelp_url);
					break;
				case 17:
					labelStr = res.getString(R.string.blackberry_pin);
					break;
				case 18:
					labelStr = res.getString(R.string.wiminusfi_network);
					break;
				case 19:
					labelStr = res.getString(R.string.android_market);
					break;
				case 20:
					labelStr = res.getString(R.string.app_url);
					break;
				case 21:
					labelStr = res.getString(R.string.encrypted_text);
					break;
				// Reached for index -1, so any unrecognized name yields the default_mode string
				// rather than null.
				default:
					labelStr = res.getString(R.string.default_mode);
			}
			return labelStr;
		}
		
		// QR Code, Aztec and Data Matrix are drawn as vectors; every other format is a bitmap.
		public static boolean isBitmapFormat(BarcodeFormat format) {
			return format != BarcodeFormat.QR_CODE && format != BarcodeFormat.AZTEC
					&& format != BarcodeFormat.DATA_MATRIX;
		}

		/**
		 * Converts the app enum to zxing's enum; a null code throws NullPointerException from the
		 * enum switch.
		 */
		public static BarcodeFormat toZxingFormat(QRDOG_BARCODE_FORMAT code) {
			switch (code) {
			case PDF_417:
				return BarcodeFormat.PDF_417;
			case EAN8:
				return BarcodeFormat.EAN_8;
			case EAN13:
				return BarcodeFormat.EAN_13;
			case UPCA:
				return BarcodeFormat.UPC_A;
			case UPCE:
				return BarcodeFormat.UPC_E;
			case UPCEANEXTENSION:
				return BarcodeFormat.UPC_EAN_EXTENSION;
			case CODABAR:
				return BarcodeFormat.CODABAR;
			case CODE39:
				return BarcodeFormat.CODE_39;
			case CODE93:
				return BarcodeFormat.CODE_93;
			case CODE128:
				return BarcodeFormat.CODE_128;
			case QRCODE:
				return BarcodeFormat.QR_CODE;
			case AZTEC:
				return BarcodeFormat.AZTEC;
			case DATA_MATRIX:
				return BarcodeFormat.DATA_MATRIX;
			// Catches the app formats zxing is not given here, so for example ISBN13 and NONE both
			// map to QR_CODE.
			default:
				return BarcodeFormat.QR_CODE;
			}
		}
		
		/**
		 * Turns an integer code into an app format by exact match, e.g. 13 gives EAN13 and 128
		 * gives CODE128. Any code not listed, such as 11 or 0, gives QRCODE, so the result is
		 * never null.
		 */
		public static QRDOG_BARCODE_FORMAT formatFromCode(int code) {
			switch (code) {
				case 8:
					return QRDOG_BARCODE_FORMAT.EAN8;
				case 9:
					return QRDOG_BARCODE_FORMAT.UPCE;
				case 10:
					return QRDOG_BARCODE_FORMAT.ISBN10;
				case 12:
					return QRDOG_BARCODE_FORMAT.UPCA;
				case 13:
					return QRDOG_BARCODE_FORMAT.EAN13;
				case 14:
					return QRDOG_BARCODE_FORMAT.ISBN13;
				case 25:
					return QRDOG_BARCODE_FORMAT.I25;
				case 34:
					return QRDOG_BARCODE_FORMAT.GS1DATABAR;
				case 35:
					return QRDOG_BARCODE_FORMAT.GS1DATABAREXPANDED;
				case 38:
					return QRDOG_BARCODE_FORMAT.CODABAR;
				case 39:
					return QRDOG_BARCODE_FORMAT.CODE39;
				case 57:
					return QRDOG_BARCODE_FORMAT.PDF_417;
				case 64:
					return QRDOG_BARCODE_FORMAT.QRCODE;
				case 93:
					return QRDOG_BARCODE_FORMAT.CODE93;
				case 128:
					return QRDOG_BARCODE_FORMAT.CODE128;
				default:
					return QRDOG_BARCODE_FORMAT.QRCODE;
			}
		}
		
		/**
		 * Inverse of toZxingFormat for the thirteen formats both enums share; a round trip keeps
		 * any of those unchanged.
		 */
		public static QRDOG_BARCODE_FORMAT fromZxingFormat(BarcodeFormat format) {
			switch (format) {
			case PDF_417:
				return QRDOG_BARCODE_FORMAT.PDF_417;
			case EAN_8:
				return QRDOG_BARCODE_FORMAT.EAN8;
			case EAN_13:
				return QRDOG_BARCODE_FORMAT.EAN13;
			case UPC_A:
				return QRDOG_BARCODE_FORMAT.UPCA;
			case UPC_E:
				return QRDOG_BARCODE_FORMAT.UPCE;
			case UPC_EAN_EXTENSION:
				return QRDOG_BARCODE_FORMAT.UPCEANEXTENSION;
			case CODABAR:
				return QRDOG_BARCODE_FORMAT.CODABAR;
			case CODE_39:
				return QRDOG_BARCODE_FORMAT.CODE39;
			case CODE_93:
				return QRDOG_BARCODE_FORMAT.CODE93;
			case CODE_128:
				return QRDOG_BARCODE_FORMAT.CODE128;
			case QR_CODE:
				return QRDOG_BARCODE_FORMAT.QRCODE;
			case AZTEC:
				return QRDOG_BARCODE_FORMAT.AZTEC;
			case DATA_MATRIX:
				return QRDOG_BARCODE_FORMAT.DATA_MATRIX;
			// Any other zxing format maps to QRCODE, so converting it back yields QR_CODE rather
			// than the format that came in.
			default:
				return QRDOG_BARCODE_FORMAT.QRCODE;
			}
		}
		
		public static boolean isEmailAddress(String text) {
			Matcher matcher = emailPattern.matcher(text);
			if (matcher.find()) {
				return true;
			}
			return false;
		}
		
		/**
		 * Returns true only for EAN_8, EAN_13, UPC_A, CODE_39, CODE_93 and CODE_128; every other
		 * zxing format, UPC_E and CODABAR included, gives false.
		 */
		public static boolean isOneDimensional(BarcodeFormat type) {
			if (type == BarcodeFormat.EAN_8 || type == BarcodeFormat.EAN_13
					|| type == BarcodeFormat.UPC_A || type == BarcodeFormat.CODE_39
					|| type == BarcodeFormat.CODE_93 || type == BarcodeFormat.CODE_128) {
				return true;
			}
			return false;
		}
		
		/**
		 * Works the other way from isOneDimensional: it lists the values that are not
		 * one-dimensional and returns true for the rest. So UPCE, CODABAR, ISBN10 and I25 all
		 * count as one-dimensional here.
		 */
		public static boolean isOneDimensionalFormat(QRDOG_BARCODE_FORMAT type) {
			if (type == QRDOG_BARCODE_FORMAT.QRCODE || type == QRDOG_BARCODE_FORMAT.AZTEC
					|| type == QRDOG_BARCODE_FORMAT.DATA_MATRIX || type == QRDOG_BARCODE_FORMAT.PDF_417 
					|| type == QRDOG_BARCODE_FORMAT.NONE) {
				return false;
			}
			return true;
		}
		
		/**
		 * Gives a fixed English name that is not read from resources, so it stays the same under
		 * every locale.
		 */
		public static String getDisplayName(QRDOG_BARCODE_FORMAT type) {
			switch (type) {
			case PDF_417:
				return "PDF417";

			case EAN8:
				return "EAN-8";

			case EAN13:
				return "EAN-13";

			case UPCA:
				return "UPC-A";

			case UPCE:
				return "UPC-E";

			case UPCEANEXTENSION:
				return "UPC/EAN";

			case CODABAR:
				return "Codabar";

			case CODE39:
				return "Code 39";
				
			case CODE93:
				return "Code 93";
				
			case CODE128:
				return "Code 128";
				
			case AZTEC:
				return "Aztec Code";

			case DATA_MATRIX:
				return "Data Matrix";
				
			case ISBN10:
				return "ISBN-10";
				
			case ISBN13:
				return "ISBN-13";
				
			case GS1DATABAR:
				return "GS1 DataBar";
				
			case GS1DATABAREXPANDED:
				return "GS1 DataBar Exp";
				
			case QRCODE:
				return "QR Code";

			// Covers I25, NONE and format as well as unlisted values, all shown as "QR Code".
			default:
				return "QR Code";
			}
		}

		/**
		 * Returns null for null input and otherwise the text with leading and trailing whitespace
		 * removed. The boolean argument does not affect the result.
		 */
		public static String trimOrNull(String text, boolean flag) {
			return text == null ? null : text.trim();
		};

}
