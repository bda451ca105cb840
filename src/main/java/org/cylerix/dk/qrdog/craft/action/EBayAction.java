package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.shared.QrDogSocial;

/**
 * Perform an EAN/UPC search on eBay
 * 
 * 
 */
public class EBayAction extends BarcodeAction  {
	public EBayAction(Context context, QrDogCommons.QRDOG_BARCODE_FORMAT format) {
		super(context, format);
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (list.size() > 0) {
				boolean ebayExists = QrDogSocial.canOpenUri(context,
						"ebay://");
				if (ebayExists) {
					useWebView = false;
					// In the app, EAN-13 and EAN-8 codes are searched with an "EAN:" prefix and
					// every other format with "UPC:".
					if (format == QrDogCommons.QRDOG_BARCODE_FORMAT.EAN13
							|| format == QrDogCommons.QRDOG_BARCODE_FORMAT.EAN8) {
						url = String
								.format("ebay://www.ebay.com/sch/i.html?&_nkw=EAN:%s&_sacat=0",
										Uri.encode(list.get(0)));
					} else {
						url = String
								.format("ebay://www.ebay.com/sch/i.html?&_nkw=UPC:%s&_sacat=0",
										Uri.encode(list.get(0)));
					}
				} else {
					// Cannot link to eBay app. Posting normal request instead
					// Hack for country suffixes
					useWebView = true;
					// Some country suffixes are remapped to another eBay site, e.g. ".co.nz"
					// becomes ".com.au" and ".ru" becomes ".co.uk". No target suffix matches a
					// later check, so at most one remap applies, and the field keeps the new value
					// afterwards.
					if (siteSuffix.equals(".cn"))
						siteSuffix = ".com";
					if (siteSuffix.equals(".com.tr"))
						siteSuffix = ".co.uk";
					if (siteSuffix.equals(".ru"))
						siteSuffix = ".co.uk";
					if (siteSuffix.equals(".com.ua"))
						siteSuffix = ".co.uk";
					if (siteSuffix.equals(".co.nz"))
						siteSuffix = ".com.au";
					if (siteSuffix.equals(".com.br"))
						siteSuffix = ".com";
					url = String
							.format("http://www.ebay%s/sch/i.html?&_nkw=%s&_sacat=0",
									siteSuffix,
									Uri.encode(list.get(0)));
				}
				super.perform(arg);
			}
		}
	}

	@Override
	public String toString() {
		return "eBay";
	}
}
