/*
 * Opens an SMS composer with a number and body taken from decoded fields. perform maps each code
 * type's list layout to these two values and calls sendSms, which builds an ACTION_VIEW intent
 * with an "sms:" URI and puts the body in the "sms_body" extra.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;

/**
 * Action for sending a decoded string as a Text Message
 * 
 * 
 */
public class SendByTextMessageAction implements IAction  {
	Context context;
	private final QrDogCommons.CODE_TYPES codeType;
	
	public SendByTextMessageAction(Context context, QrDogCommons.CODE_TYPES codeType) {
		this.context = context;
		this.codeType = codeType;
	}
	
	public static void sendSms(final Context context, final String phone, final String message){
		try {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	// A null phone yields a bare "sms:" with no recipient, so the user picks one; a phone
        	// of "123" yields "sms:123".
        	if (phone == null){
        		intent.setData(Uri.parse("sms:"));
        	} else {
        		intent.setData(Uri.parse("sms:" + phone));
        	}
        	intent.putExtra("sms_body", message);
        	// Any failure, such as no SMS app, is told in a short error message.
        	context.startActivity(intent);
    	} catch (Exception e){
    		Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
    	}
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;

			// Text messages take the number at index 1 and the body at index 2; phone calls take
			// the number at index 1 with an empty body.
			if (codeType == QrDogCommons.CODE_TYPES.TEXT_MESSAGE){
				sendSms(context, list.get(1), list.get(2));
			} else if (codeType == QrDogCommons.CODE_TYPES.PHONE_CALL){
				sendSms(context, list.get(1), "");
			} else if (codeType == QrDogCommons.CODE_TYPES.EMAIL){
				// Email lists supply the address at index 1 as recipient; the body is index 4 with
				// five or more entries, index 3 with exactly four, and empty otherwise.
				if (list.size() >= 5){
					sendSms(context, list.get(1), list.get(4));
				} else if (list.size() == 4){
					sendSms(context, list.get(1), list.get(3));
				} else {
					sendSms(context, list.get(1), "");
				}
			} else {
				String text;
				// Bookmarks send index 2 and every other type index 0, in both cases with no
				// recipient.
				if (codeType == QrDogCommons.CODE_TYPES.BOOKMARK && codeType != QrDogCommons.CODE_TYPES.PLAIN_TEXT && codeType != QrDogCommons.CODE_TYPES.URL && codeType != QrDogCommons.CODE_TYPES.LOCATION  && codeType != QrDogCommons.CODE_TYPES.PLAIN_BARCODE){
					text = list.get(2);
				} else {
					text = list.get(0);
				}
				sendSms(context, null, text);
			}
		}
	}

	@Override
	public String toString() {
		return context.getResources().getString(R.string.send_by_text_message);
	}
}
