/*
 * Composes an email through ShareCompat and the system chooser, filling recipient, CC, subject and
 * body from decoded fields. perform maps each code type's list layout to those fields and calls
 * sendEmail, which calls sendEmailWithHistory without an attachment. When history text is passed,
 * it is written to a private file and attached through a FileProvider URI.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.shared.Defaults;

/**
 * Action for sending a decoded string by Email
 * 
 * 
 */
public class SendByEmailAction implements IAction  {
	Context context;
	QrDogCommons.CODE_TYPES codeType;

	public SendByEmailAction(Context context, QrDogCommons.CODE_TYPES codeType) {
		this.context = context;
		this.codeType = codeType;
	}
	
	public static void sendEmail(final Context context, final String receiver, final String cc, final String subject, final String message) {
		SendByEmailAction.sendEmailWithHistory(context, receiver, cc, subject, message, null);
	}

	public static void sendEmailWithHistory(final Context context, final String receiver, final String cc, final String subject, final String message, String history) {
		// The context must be an Activity, or the cast throws ClassCastException.
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from((Activity) context);
		builder.setType("message/rfc822");
		builder.addEmailTo(receiver);
		// CC is added only when it is non-null and non-empty.
		if (cc != null && !cc.equals(""))
			builder.addEmailCc(cc);
		builder.setSubject(subject);
		builder.setText(message);
		builder.setChooserTitle(context.getResources().getString(R.string.send_email));
		
		if (history != null){
			// The file is written before its URI is built, so the attachment holds this history
			// text; on a write error an error dialog is shown and no chooser opens.
			try {
				FileOutputStream out = context.openFileOutput("history.csv", Context.MODE_PRIVATE);
	    	    PrintWriter pw = new PrintWriter(out);
	    	    
	    	    pw.write(history);
	    	    
	    	    pw.flush();
	        	out.flush();
	        	out.close();
			} catch (Exception e){
				Defaults.buildMessageDialog(context, context.getResources().getString(R.string.error)).show();
				return;
			}
	        // Attach the written history file
		    File newFile = new File(context.getFilesDir() + "/history.csv");
		    // The authority is the package name plus ".fileprovider", and it has to match a
		    // FileProvider declared for the app or getUriForFile fails.
		    Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", newFile);
		    builder.setStream(contentUri);
		}

		// Let the user pick a mail app to send this
		builder.startChooser();
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			if (codeType == QrDogCommons.CODE_TYPES.EMAIL) {
				// Email lists hold the recipient at index 1. With five or more entries, 2 is CC, 3
				// the subject and 4 the body; with exactly four there is no CC, so 2 and 3 are
				// subject and body; shorter lists send only the recipient.
				if (list.size() >= 5) {
					sendEmail(context, list.get(1), list.get(2), list.get(3), list.get(4));
				} else if (list.size() == 4) {
					sendEmail(context, list.get(1),null, list.get(2), list.get(3));
				} else {
					sendEmail(context, list.get(1),null, "", "");
				}
			} else if (codeType == QrDogCommons.CODE_TYPES.TEXT_MESSAGE){
				// Text messages use the number at index 1 as recipient and the message at index 2
				// as body; phone calls send only the number at index 1.
				sendEmail(context, list.get(1), null, "", list.get(2));
			} else if (codeType == QrDogCommons.CODE_TYPES.PHONE_CALL){
				sendEmail(context, list.get(1), null, "", "");
			} else {
				String text;
				if (codeType == QrDogCommons.CODE_TYPES.BOOKMARK) {
					text = list.get(2);
				} else {
					text = list.get(0);
				}
				// Other types send their content, index 2 for bookmarks and index 0 otherwise, as
				// the body to a fixed recipient with empty CC and subject.
				sendEmail(context, "user@mail.example", "", "", text);
			}
		}
	}

	@Override
	public String toString() {
		return context.getResources().getString(R.string.send_by_email);
	}
}
