/*
 * Builds the dialogs a user fills in to create a code, turns the entered values into a content
 * string, and hands that string to CodeParser.parseCode, whose result CaptureResultFragment then
 * shows. showCreateDialog maps an icon id to a CREATE constant. It then does one of three things:
 * builds a dialog, opens a separate fragment for location or event, or starts a contacts flow.
 * createInputDialog and createValidatedInputDialog build the one-field dialog, and
 * createTextMessageDialog builds the phone-plus-message dialog. canEncode asks ZXing whether a
 * string can be drawn in a given barcode format. On tablets every result goes to
 * R.id.main_fl_main_result without history or ad; otherwise it goes to R.id.main_fl_main with
 * both.
 */
package org.cylerix.dk.qrdog.craft;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.BaseActivity;
import org.cylerix.dk.qrdog.BaseDialogFragment;
import org.cylerix.dk.qrdog.BaseFragment;
import org.cylerix.dk.qrdog.CaptureResultFragment;
import org.cylerix.dk.qrdog.CreateEventFragment;
import org.cylerix.dk.qrdog.CreateFragment;
import org.cylerix.dk.qrdog.CreateMapFragment;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.craft.QrDogCommons.QRDOG_BARCODE_FORMAT;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.data.IconNameData;
import org.cylerix.dk.qrdog.shared.ContactCard;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class Create
{
	/**
	 * Callback that createValidatedInputDialog runs after every edit of its field. It receives the
	 * built dialog so it can enable or disable that dialog's positive button from the current
	 * text.
	 */
	public interface IOnTextChanged
	{
		void onTextChanged(AlertDialog dialog, Editable s);
	}

	/**
	 * Anchored at both ends, so find() acts as a whole-string match on ASCII digits. "4006381"
	 * matches, while "40a6" and the empty string do not.
	 */
	static Pattern digitsPattern = Pattern.compile("^[0-9]+$");
	/**
	 * Allows letters, digits, whitespace and the symbols $ % . + / - only. It is a cheap first
	 * filter for CODE_39 and CODE_128 before canEncode runs the real encoder. An empty string
	 * fails because of the +.
	 */
	static Pattern codePattern = Pattern.compile("^[A-Za-z0-9\\s\\$\\%.+/-]+$");
	/**
	 * Shared mutable state. The CALL and EMAIL cases and createTextMessageDialog assign it when
	 * they build their dialog. Their OK and cancel handlers read it and then set it back to null,
	 * so only one such dialog should be open at a time.
	 */
	public static EditText recipientInput = null; // input field of the create dialog that is currently open

	/**
	 * Both hooks have do-nothing defaults, so each caller overrides only the one its dialog uses.
	 * createValidatedInputDialog calls onResult with the entered text. createTextMessageDialog
	 * calls computeResult with phone and message, and keeps the dialog open unless it returns
	 * true.
	 */
	public static abstract class ICreateResult
	{
		void onResult(Object ... params)
		{}

		Object computeResult(Object ... params)
		{
			// A text-message result that overrides only onResult would get this true and close on
			// every OK press.
			return true;
		}
	}

	/**
	 * Each constant's code is the icon id that showCreateDialog receives. The codes run from 0 to
	 * 18 in declaration order. The first thirteen constants and YOUTUBE pass QR_CODE, and the rest
	 * pass their matching linear format.
	 */
	public static enum CREATE
	{
		URL(0,                              BarcodeFormat.QR_CODE),
		LOCATION(1,                         BarcodeFormat.QR_CODE),
		CONTACT_CARD(2,                     BarcodeFormat.QR_CODE),
		EVENT(3,                            BarcodeFormat.QR_CODE),
		CALL(4,                             BarcodeFormat.QR_CODE),
		TEXT_MESSAGE(5,                     BarcodeFormat.QR_CODE),
		EMAIL(6,                            BarcodeFormat.QR_CODE),
		TWEET(7,                            BarcodeFormat.QR_CODE),
		WIFI(8,                             BarcodeFormat.QR_CODE),
		PLAY(9,                             BarcodeFormat.QR_CODE),
		FOURSQUARE(10,                      BarcodeFormat.QR_CODE),
		TEXT(11,                            BarcodeFormat.QR_CODE),
		CLIPBOARD(12,                       BarcodeFormat.QR_CODE),
		EAN_13(13,                          BarcodeFormat.EAN_13),
		EAN_8(14,                           BarcodeFormat.EAN_8),
		UPC_A(15,                           BarcodeFormat.UPC_A),
		CODE_39(16,                         BarcodeFormat.CODE_39),
		CODE_128(17,                        BarcodeFormat.CODE_128),
		YOUTUBE(18,                         BarcodeFormat.QR_CODE);

		private final int code;

		CREATE(final int code, final BarcodeFormat barcodeFormat)
		{
			this.code = code;
		}

		/**
		 * Scans values() in order and returns the first constant whose code equals the argument,
		 * so 13 gives EAN_13. Any id outside 0 to 18 throws a plain Exception, which
		 * showCreateDialog turns into doing nothing.
		 */
		public static CREATE fromCode(final int code) throws Exception
		{
			for (final CREATE create : CREATE.values())
				if (create.getCode() == code)
					return create;

			throw new Exception();
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Cases that build an AlertDialog assign dialog and break out to the single show() call at the
	 * end. Cases that open a fragment, request a permission or show their own dialog return early
	 * so that call is never reached.
	 */
	public static void showCreateDialog(final CreateFragment fragment, final IconNameData icon)
	{
		final CREATE create;
		try
		{
			create = CREATE.fromCode(icon.id);
		}
		catch (final Exception e)
		{
			// An unknown icon id only prints the stack trace, and no dialog opens.
			e.printStackTrace();
			return;
		}

		AlertDialog dialog;
		ICreateResult result;

		switch (create)
		{
		case URL:
			result = new ICreateResult()
			{
				@Override
				void onResult(final Object ... params)
				{
					String data = (String)params[0];
					final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
								data,
								QRDOG_BARCODE_FORMAT.QRCODE,
								false);

					// Same flag pattern as every result callback below. Phones keep history and ad
					// on and render into the main frame. Tablets turn both off and render into the
					// separate result frame.
					boolean addToHistory = true;
					boolean displayAd = true;

					if (Defaults.getInstance().isTablet())
					{
						addToHistory = false;
						displayAd = false;

						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main_result,
								addToHistory,
								displayAd);
					}
					else
						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main,
								addToHistory,
								displayAd);

				}
			};

			// infoPrefix is null, so the OK handler in createValidatedInputDialog passes the field
			// text itself. An inputType of -1 keeps whatever input type the layout defines.
			dialog = createInputDialog(fragment,
					"URL",
					"https://",
					"URL",
					null,
					-1,
					result);

			break;
		case LOCATION:
			// Tablets show the map fragment as a dialog with this fragment as its target. Phones
			// put it into R.id.main_fl_main through a fragment transaction with the enter and exit
			// animations, then show the main toolbar when the host is a MainActivity.
			final BaseDialogFragment createMapFragment = CreateMapFragment.newInstance();

			if (Defaults.getInstance().isTablet())
			{
				createMapFragment.setTargetFragment(fragment, 0);
				createMapFragment.show(fragment.getFragmentManager(), "CreateMapFragment");
			}
			else
			{
				final FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				transaction.add(R.id.main_fl_main, createMapFragment, "CreateMapFragment");
				transaction.addToBackStack("CreateMapFragment");
				transaction.commit();

				if (fragment.getFragmentActivity() instanceof MainActivity)
					((MainActivity)fragment.getFragmentActivity()).showMainToolbar();
			}

			// No AlertDialog was built, so this returns before the shared show() call.
			return;
		case CONTACT_CARD:
		{
			// Without READ_CONTACTS this only requests the permission with request code 6 and
			// returns without opening any dialog. Any follow-up after the grant happens outside
			// this method.
			if (ContextCompat.checkSelfPermission(fragment.getFragmentActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(fragment.getFragmentActivity(),
						new String[] { android.Manifest.permission.READ_CONTACTS },
						6);
			}
			else
			{
				final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(fragment.getFragmentActivity());
				// In the list from R.array.dialog_contact_card, item 0 picks an existing contact
				// and any other index creates a new one.
				builder.setItems(R.array.dialog_contact_card, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						final BaseActivity baseActivity = (BaseActivity)fragment.getFragmentActivity();
						// Casting the host to BaseActivity assumes every host of a CreateFragment
						// is one, and any other host would throw ClassCastException here.
						if (which == 0)
							ContactCard.pickContact(baseActivity);
						else
							ContactCard.createContact(baseActivity);
					}
				});
				builder.show();
			}
			return;
		}
		// Same split as LOCATION: tablets get a dialog fragment with a target, phones get an
		// animated transaction into the main frame plus the main toolbar.
		case EVENT:
		{
			final BaseDialogFragment createEventFragment = CreateEventFragment.newInstance();

			if (Defaults.getInstance().isTablet())
			{
				createEventFragment.setTargetFragment(fragment, 0);
				createEventFragment.show(fragment.getFragmentManager(), "CreateEventFragment");
			}
			else
			{
				final FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				transaction.add(R.id.main_fl_main, createEventFragment, "CreateEventFragment");
				transaction.addToBackStack("CreateEventFragment");
				transaction.commit();

				if (fragment.getFragmentActivity() instanceof MainActivity)
					((MainActivity)fragment.getFragmentActivity()).showMainToolbar();
			}

			return;
		}
		// One phone field plus a button that pulls a number from contacts. OK builds a "TEL:"
		// string from the number as typed.
		case CALL:
		{
			final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(fragment.getFragmentActivity());

			builder.setTitle(R.string.phone);

			final View view = LayoutInflater.from(fragment.getFragmentActivity()).inflate(R.layout.dialog_phone, null, false);

			// The phone field becomes the shared recipientInput, and the OK listener below reads
			// the number through that static field rather than through a local.
			recipientInput = (EditText)view.findViewById(R.id.dialog_phone_et_phone);
			final ImageButton imageButton = (ImageButton)view.findViewById(R.id.dialog_phone_ib_add_from_contact);
			imageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Without READ_CONTACTS the button only requests it with request code 7. The
					// picker opens only when the permission is already held.
					if (ContextCompat.checkSelfPermission(fragment.getFragmentActivity(), android.Manifest.permission.READ_CONTACTS)
							!= PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(fragment.getFragmentActivity(),
								new String[] { android.Manifest.permission.READ_CONTACTS },
								7);
					}
					else
					{
						ContactCard.pickPhoneFromContacts((BaseActivity)fragment.getFragmentActivity());
					}
				}
			});

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// The number is read before the shared field is cleared. An empty number
					// returns without a result, although the watcher below already keeps OK
					// disabled while the field is empty. Entering 5550100 produces "TEL:5550100".
					final String phoneNumber = recipientInput.getText().toString();
					recipientInput = null;
					if (phoneNumber.length() == 0)
						return;

					final String data = "TEL:" + phoneNumber;

					final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
								data,
								QRDOG_BARCODE_FORMAT.QRCODE,
								false);

					boolean addToHistory = true;
					boolean displayAd = true;

					if (Defaults.getInstance().isTablet())
					{
						addToHistory = false;
						displayAd = false;

						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main_result,
								addToHistory,
								displayAd);
					}
					else
						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main,
								addToHistory,
								displayAd);
				}
			});
			// Cancelling also clears the shared field, so a later dialog never sees this one's
			// input.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					recipientInput = null;
				}
			});
			builder.setView(view);

			// The positive button exists only once the dialog is shown, so disabling it is
			// deferred to onShow.
			dialog = builder.create();
			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});

			// OK stays enabled only while the number field is non-empty, and is re-evaluated after
			// every edit.
			recipientInput.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
				{
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
				{
				}

				@Override
				public void afterTextChanged(final Editable s)
				{
					if (s.length() == 0)
						createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					else
						createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			});

			break;
		}
		// Two-field dialog with a 160-character cap on the message. computeResult decides whether
		// the dialog closes.
		case TEXT_MESSAGE:
			dialog = createTextMessageDialog(fragment, false, R.string.text_message, 160, new ICreateResult()
			{
				@Override
				Object computeResult(final Object ... params)
				{
					// String.valueOf would turn a null into the text "null" instead of failing. An
					// empty phone returns false, which keeps the dialog open.
					final String phoneNumber = String.valueOf(params[0]);
					final String messageText = String.valueOf(params[1]);
					if (phoneNumber.equals(""))
						return false;
					else
					{
						// The phone goes in as typed, straight from params[0]. Only the message
						// passes through trimOrNull before it is joined into "SMS:" + phone + ":"
						// + message.
						final String message = QrDogCommons.trimOrNull(messageText, true);
						final String data = "SMS:" + (String)params[0] + ":" + message;

						final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
								data,
								QRDOG_BARCODE_FORMAT.QRCODE,
								false);

						boolean addToHistory = true;
						boolean displayAd = true;

						if (Defaults.getInstance().isTablet())
						{
							addToHistory = false;
							displayAd = false;

							CaptureResultFragment.show(fragment.getFragmentActivity(),
									resultData,
									R.id.main_fl_main_result,
									addToHistory,
									displayAd);
						}
						else
							CaptureResultFragment.show(fragment.getFragmentActivity(),
									resultData,
									R.id.main_fl_main,
									addToHistory,
									displayAd);

						// Returning true lets createTextMessageDialog clear recipientInput and
						// dismiss.
						return true;
					}
				}
			});

			break;
		// Email dialog with To, subject and message fields. Only the To field is shared through
		// recipientInput and gates the OK button.
		case EMAIL:
		{
			final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(fragment.getFragmentActivity());

			builder.setTitle(R.string.email);

			final View view = LayoutInflater.from(fragment.getFragmentActivity()).inflate(R.layout.dialog_email, null, false);

			recipientInput = (EditText)view.findViewById(R.id.dialog_email_et_to);
			final EditText subjectEditText = (EditText)view.findViewById(R.id.dialog_email_et_subject);
			final EditText messageEditText = (EditText)view.findViewById(R.id.dialog_email_et_message);
			final ImageButton imageButton = (ImageButton)view.findViewById(R.id.dialog_email_ib_add_from_contact);
			imageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ContactCard.pickEmailFromContacts((BaseActivity)fragment.getFragmentActivity());
				}
			});

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// ':' separates the fields of the SMTP string built below, so colons in the
					// address are escaped. For example "a:b@x" becomes "a\:b@x". Subject and
					// message are not escaped.
					final String to = recipientInput.getText().toString().replace(":", "\\:");
					recipientInput = null;
					final String subject = QrDogCommons.trimOrNull(subjectEditText.getText().toString(), true);
					final String message = QrDogCommons.trimOrNull(messageEditText.getText().toString(), false);

					// The layout is SMTP:to:subject:message. Subject is processed with
					// trimOrNull(…, true) and message with trimOrNull(…, false).
					final String data = "SMTP:" + to + ":" + subject + ":" + message;

					final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
								data,
								QRDOG_BARCODE_FORMAT.QRCODE,
								false);

					boolean addToHistory = true;
					boolean displayAd = true;

					if (Defaults.getInstance().isTablet())
					{
						addToHistory = false;
						displayAd = false;

						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main_result,
								addToHistory,
								displayAd);
					}
					else
						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main,
								addToHistory,
								displayAd);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					recipientInput = null;
				}
			});
			builder.setView(view);

			dialog = builder.create();
			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});

			// Only a non-empty To field enables OK, so subject and message may be left empty.
			recipientInput.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
				{
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
				{
				}

				@Override
				public void afterTextChanged(final Editable s)
				{
					if (s.length() == 0)
						createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					else
						createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			});

			break;
		}
		// Single-field variant of the text-message dialog with a 140-character cap. The phone
		// field is hidden, so only the message counts.
		case TWEET:
			dialog = createTextMessageDialog(fragment, true, R.string.tweet, 140, new ICreateResult()
			{
				@Override
				Object computeResult(Object ... params)
				{
					try
					{
						// computeResult receives phone then message; with singleField the phone
						// field is hidden, so the message is the second parameter.
						String message = (String)params[1];

						if (message.length() == 0)
							return false;

						// The message is URL-encoded as UTF-8 and appended as the status query
						// value, so "hi there" becomes "status=hi+there".
						final String tweet = URLEncoder.encode(message, "UTF-8");
						final String data = "http://twitter.com/home?status=" + tweet;

						final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
								data,
								QRDOG_BARCODE_FORMAT.QRCODE,
								false);

						boolean addToHistory = true;
						boolean displayAd = true;

						if (Defaults.getInstance().isTablet())
						{
							addToHistory = false;
							displayAd = false;

							CaptureResultFragment.show(fragment.getFragmentActivity(),
									resultData,
									R.id.main_fl_main_result,
									addToHistory,
									displayAd);
						}
						else
							CaptureResultFragment.show(fragment.getFragmentActivity(),
									resultData,
									R.id.main_fl_main,
									addToHistory,
									displayAd);

						return true;
					}
					catch (final UnsupportedEncodingException e)
					{
						// If encoding fails, an error message dialog is shown and true is
						// returned, so the create dialog still closes.
						final AlertDialog.Builder dialog = Defaults.buildMessageDialog(fragment.getFragmentActivity(),
								fragment.getString(R.string.an_error_occurred_while_generating_the_qr_code__the_content_to_be_encoded_may_be_too_long__please_shorten_it_and_try_again_));
						dialog.show();
						return true;
					}
				}
			});

			break;
		// OK builds a WIFI string from SSID, encryption choice and password.
		case WIFI:
		{
			final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(fragment.getFragmentActivity());

			builder.setTitle(R.string.wiminusfi_network);

			final View view = LayoutInflater.from(fragment.getFragmentActivity()).inflate(R.layout.dialog_wifi, null, false);

			final EditText ssidEditText = (EditText)view.findViewById(R.id.dialog_wifi_et_ssid);
			final EditText passwordEditText = (EditText)view.findViewById(R.id.dialog_wifi_et_password);
			final RadioGroup encryptionRadioGroup = (RadioGroup)view.findViewById(R.id.dialog_wifi_rg_encryption);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					String data;
					// The result has the form WIFI:S:<ssid>;T:<type>;P:<password>;;. The SSID
					// and the password pass through VCard.escape.
					// Any radio choice other than WPA or WEP, including none, yields "T:nopass"
					// with no password part.
					if (encryptionRadioGroup.getCheckedRadioButtonId() == R.id.dialog_wifi_rb_wpa)
						data = "WIFI:S:" +
							VCard.escape(ssidEditText.getText().toString()) +
							";T:WPA;P:" +
							VCard.escape(passwordEditText.getText().toString()) +
							";;";
					else if (encryptionRadioGroup.getCheckedRadioButtonId() == R.id.dialog_wifi_rb_wep)
						data = "WIFI:S:" +
							VCard.escape(ssidEditText.getText().toString()) +
							";T:WEP;P:" +
							VCard.escape(passwordEditText.getText().toString()) +
							";;";
					else
						data = "WIFI:S:" +
							VCard.escape(ssidEditText.getText().toString()) +
							";T:nopass;;;";

					final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
								data,
								QRDOG_BARCODE_FORMAT.QRCODE,
								false);

					boolean addToHistory = true;
					boolean displayAd = true;

					if (Defaults.getInstance().isTablet())
					{
						addToHistory = false;
						displayAd = false;

						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main_result,
								addToHistory,
								displayAd);
					}
					else
						CaptureResultFragment.show(fragment.getFragmentActivity(),
								resultData,
								R.id.main_fl_main,
								addToHistory,
								displayAd);
				}
			});

			builder.setView(view);

			dialog = builder.create();
			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});

			// Only the SSID gates OK, so a WPA or WEP entry may be confirmed with an empty
			// password.
			ssidEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
				{
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
				{
				}

				@Override
				public void afterTextChanged(final Editable s)
				{
					if (s.length() == 0)
						createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					else
						createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			});

			break;
		}
		case PLAY:
			dialog = createInputDialog(fragment,
					"Google Play URL",
					null,
					"",
					"https://play.google.com/store/apps/details?id=",
					-1,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.QRCODE,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					});
			break;
		case FOURSQUARE:
			dialog = createInputDialog(fragment,
					fragment.getResources().getString(R.string.foursquare_url),
					null,
					fragment.getResources().getString(R.string.venue_idcolon),
					"https://foursquare.com/v/",
					-1,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.QRCODE,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					});
			break;
		// Free text with no prefix, so onResult receives the field contents directly.
		case TEXT:
			dialog = createInputDialog(fragment,
					fragment.getResources().getString(R.string.text),
					null,
					fragment.getResources().getString(R.string.text),
					null,
					-1,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = (String)params[0];
							// An empty field produces no result and nothing is shown.
							if (data.length() == 0)
								return;

							final String text = QrDogCommons.trimOrNull(data, true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										text,
										QRDOG_BARCODE_FORMAT.QRCODE,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					});
			break;
		// Fills a one-field dialog from the first item of the primary clip. The user can edit the
		// text before confirming.
		case CLIPBOARD:
		{
			final ClipboardManager clipboardManager = (ClipboardManager)fragment.getFragmentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// With no primary clip, a message dialog is shown and nothing else happens.
			if (!clipboardManager.hasPrimaryClip())
			{
				final AlertDialog.Builder alertDialog = Defaults.buildMessageDialog(fragment.getFragmentActivity(),
						fragment.getFragmentActivity().getResources().getString(R.string.the_clipboard_is_empty_));
				alertDialog.show();
				return;
			}

			String preParsedContent;

			ClipData clipData = clipboardManager.getPrimaryClip();
			ClipData.Item item = clipData.getItemAt(0);
			// From API 16 the item is coerced to text, taken as it is (no HTML escaping). Older
			// versions take the plain text, or "" when the item carries none.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				preParsedContent = item.coerceToText(fragment.getFragmentActivity()).toString();
			else
				preParsedContent = ( item.getText() != null ) ? item.getText().toString() : "";

			// Effectively-final copy, so the anonymous OnShowListener below can capture it.
			final String preParsedContent_ = preParsedContent;
			final AlertDialog createdAlertDialog = createInputDialog(fragment,
					fragment.getResources().getString(R.string.clipboard_contents),
					null,
					fragment.getResources().getString(R.string.clipboard_contents),
					null,
					-1,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.QRCODE,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					});

			// The clipboard text is put into the field only once the dialog is shown. No
			// infoPrefix or validator is set, so the edit only changes what the OK handler reads.
			createdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					final EditText inputEditText = (EditText) createdAlertDialog.findViewById(R.id.dialog_input_et_input);
					inputEditText.setText(preParsedContent_);
				}
			});

			// This dialog was never assigned to dialog, so it must be shown here before returning
			// past the shared show().
			createdAlertDialog.show();

			return;
		}
		// OK is enabled only for exactly 13 digits that ZXing also accepts for EAN_13. A 13-digit
		// string the encoder rejects keeps the button off.
		case EAN_13:
		{
			dialog = createValidatedInputDialog(fragment,
					"EAN-13",
					null,
					"",
					null,
					InputType.TYPE_CLASS_NUMBER,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.EAN13,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					},
					new IOnTextChanged()
					{
						@Override
						public void onTextChanged(final AlertDialog dialog, final Editable s)
						{
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
									digitsPattern.matcher(s).find() &&
									s.length() == 13 &&
									canEncode(s.toString(), BarcodeFormat.EAN_13));
						}
					});

			// The validator runs only after the first edit, so the button is disabled on show to
			// cover the empty starting field.
			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			break;
		}
		// Same scheme as EAN_13 but for exactly 8 digits and the EAN_8 encoder.
		case EAN_8:
		{
			dialog = createValidatedInputDialog(fragment,
					"EAN-8",
					null,
					"",
					null,
					InputType.TYPE_CLASS_NUMBER,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.EAN8,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					},
					new IOnTextChanged()
					{
						@Override
						public void onTextChanged(final AlertDialog dialog, final Editable s)
						{
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
									digitsPattern.matcher(s).find() &&
									s.length() == 8 &&
									canEncode(s.toString(), BarcodeFormat.EAN_8));
						}
					});

			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			break;
		}
		// UPC-A accepts 11 or 12 digits, so both a 11-digit and a 12-digit entry can enable OK
		// when canEncode agrees.
		case UPC_A:
		{
			dialog = createValidatedInputDialog(fragment,
					"UPC-A",
					null,
					"",
					null,
					InputType.TYPE_CLASS_NUMBER,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.UPCA,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					},
					new IOnTextChanged()
					{
						@Override
						public void onTextChanged(final AlertDialog dialog, final Editable s)
						{
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
									digitsPattern.matcher(s).find() &&
									( ( s.length() == 11 ) || ( s.length() == 12 )) &&
									canEncode(s.toString(), BarcodeFormat.UPC_A));
						}
					});

			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			break;
		}
		// Validation relies on codePattern plus a trial encode in CODE_39. There is no length
		// rule, and an empty field fails the pattern.
		case CODE_39:
		{
			dialog = createValidatedInputDialog(fragment,
					"CODE-39",
					null,
					"",
					null,
					InputType.TYPE_CLASS_TEXT,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.CODE39,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					},
					new IOnTextChanged()
					{
						@Override
						public void onTextChanged(final AlertDialog dialog, final Editable s)
						{
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
									codePattern.matcher(s).find() &&
									canEncode(s.toString(), BarcodeFormat.CODE_39));
						}
					});

			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			break;
		}
		// Same pattern-plus-trial-encode check as CODE_39, using the CODE_128 encoder.
		case CODE_128:
		{
			dialog = createValidatedInputDialog(fragment,
					"CODE-128",
					null,
					"",
					null,
					InputType.TYPE_CLASS_TEXT,
					new ICreateResult()
					{
						@Override
						public void onResult(final Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.CODE128,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					},
					new IOnTextChanged()
					{
						@Override
						public void onTextChanged(final AlertDialog dialog, final Editable s)
						{
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
									codePattern.matcher(s).find() &&
									canEncode(s.toString(), BarcodeFormat.CODE_128));
						}
					});

			final AlertDialog createdDialog = dialog;
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog)
				{
					createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			break;
		}
		case YOUTUBE:
			dialog = createInputDialog(fragment,
					"Youtube URL",
					null,
					"",
					"https://www.youtube.com/watch?v=",
					-1,
					new ICreateResult()
					{
						@Override
						public void onResult(Object ... params)
						{
							final String data = QrDogCommons.trimOrNull((String)params[0], true);

							final CodeParserResultData resultData = CodeParser.parseCode(fragment.getFragmentActivity(),
										data,
										QRDOG_BARCODE_FORMAT.QRCODE,
										false);

							boolean addToHistory = true;
							boolean displayAd = true;

							if (Defaults.getInstance().isTablet())
							{
								addToHistory = false;
								displayAd = false;

								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main_result,
										addToHistory,
										displayAd);
							}
							else
								CaptureResultFragment.show(fragment.getFragmentActivity(),
										resultData,
										R.id.main_fl_main,
										addToHistory,
										displayAd);
						}
					});
			break;
		default:
			return;
		}

		dialog.show();
	}

	/**
	 * Unvalidated form of createValidatedInputDialog, passing a null validator so only infoPrefix
	 * tracking runs on edits.
	 */
	public static AlertDialog createInputDialog(final BaseFragment fragment,
			final String title,
			final String initialText,
			final String hint,
			final String infoPrefix,
			final int inputType,
			final ICreateResult result)
	{
		return createValidatedInputDialog(fragment, title, initialText, hint, infoPrefix, inputType, result, null);
	}

	/**
	 * Builds but does not show a one-field dialog. With an infoPrefix, an info line mirrors prefix
	 * plus input and becomes the result text. Without one, the info line is hidden and the field
	 * text is the result. An optional validator sees every edit along with the built dialog.
	 */
	public static AlertDialog createValidatedInputDialog(final BaseFragment fragment,
			final String title,
			final String initialText,
			final String hint,
			final String infoPrefix,
			final int inputType,
			final ICreateResult result,
			final IOnTextChanged validator)
	{
		final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(fragment.getFragmentActivity());
		builder.setTitle(title);

		final View view = LayoutInflater.from(fragment.getFragmentActivity()).inflate(R.layout.dialog_input, null, false);
		final EditText editText = (EditText)view.findViewById(R.id.dialog_input_et_input);

		editText.setHint(hint);
		if (initialText != null)
		{
			editText.setText(initialText);
			editText.setSelection(editText.getText().length());
		}
		// -1 is the sentinel for keeping the layout's own input type.
		if (inputType != -1)
			editText.setInputType(inputType);

		final TextView textView = (TextView)view.findViewById(R.id.dialog_input_tv_info);

		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// With a prefix the result is the info line, which afterTextChanged keeps equal to
				// prefix plus field. Before any edit it holds only the prefix.
				if (infoPrefix != null)
					result.onResult(textView.getText().toString());
				else
					result.onResult(editText.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.cancel();
			}
		});

		// The dialog is built before the text watcher, so the watcher can hand it to the
		// validator.
		final AlertDialog dialog = builder.create();

		if (infoPrefix != null)
			textView.setText(infoPrefix);
		else
		{
			// if no info prefix hide that section
			textView.setVisibility(View.GONE);
		}

		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				// Rewritten on every edit, so an empty field leaves just the prefix.
				if (infoPrefix != null)
					textView.setText(infoPrefix + s.toString());
				if (validator != null)
					validator.onTextChanged(dialog, s);
			}
		});

		return dialog;
	}

	/**
	 * Builds but does not show a phone-plus-message dialog. Two watchers keep the positive button
	 * matched to the rules for the mode. The OK click is intercepted in onShow, so computeResult
	 * decides whether the dialog closes.
	 */
	public static AlertDialog createTextMessageDialog(final BaseFragment fragment,
			final boolean singleField,
			final int titleTextId,
			final int maxCharacters,
			final ICreateResult result)
	{
		final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(fragment.getFragmentActivity());

		builder.setTitle(titleTextId);

		final View view = LayoutInflater.from(fragment.getFragmentActivity()).inflate(R.layout.dialog_text_message, null, false);

		final TextView characterCountTextView = (TextView)view.findViewById(R.id.dialog_text_message_tv_character_count);
		final EditText messageEditText = (EditText)view.findViewById(R.id.dialog_text_message_et_message);

		// The phone field is stored in the shared recipientInput. The watchers and the OK handler
		// read it through that static field.
		recipientInput = (EditText)view.findViewById(R.id.dialog_text_message_et_phone);

		// A one-element array holds the positive button, which exists only after show. Edits made
		// before then see null and return early.
		final Button buttonHolder[] = { null };

		recipientInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				// In two-field mode both phone and message must be non-empty. In single-field mode
				// only the message counts.
				if (!singleField)
				{
					if (messageEditText.getText().toString().equals("") || recipientInput.getText().toString().equals(""))
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(false);
					}
					else
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(true);
					}
				}
				else
				{
					if (messageEditText.getText().toString().equals(""))
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(false);
					}
					else
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(true);
					}
				}
			}
		});

		messageEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				// The counter turns red within the last ten characters. For a 160 cap that starts
				// at 151 characters.
				if (s.length() > maxCharacters - 10)
					characterCountTextView.setTextColor(Color.RED);
				else
					characterCountTextView.setTextColor(Color.BLACK);

				// Overlong text is cut to the cap. Calling setText runs this watcher again with
				// exactly maxCharacters, and that second pass updates the counter. Pasting 161
				// characters leaves 160 and shows "160".
				if (s.length() > maxCharacters)
				{
					messageEditText.setText(s.subSequence(0, maxCharacters));
					messageEditText.setSelection(messageEditText.getText().length());
				}
				else
					characterCountTextView.setText(String.valueOf(s.length()));

				if (!singleField)
				{
					if (messageEditText.getText().toString().equals("") || recipientInput.getText().toString().equals(""))
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(false);
					}
					else
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(true);
					}
				}
				else
				{
					if (messageEditText.getText().toString().equals(""))
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(false);
					}
					else
					{
						if (buttonHolder[0] == null)
							return;

						buttonHolder[0].setEnabled(true);
					}
				}
			}
		});

		final ImageButton imageButton = (ImageButton)view.findViewById(R.id.dialog_text_message_ib_add_from_contact);
		// Single-field mode hides the phone field and contact button. The field still exists and
		// is still passed as the first parameter to computeResult.
		if (singleField)
		{
			recipientInput.setVisibility(View.GONE);
			imageButton.setVisibility(View.GONE);
		}
		else
		{
			imageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					ContactCard.pickPhoneFromContacts((BaseActivity)fragment.getFragmentActivity());
				}
			});
		}

		// The OK behaviour is not set here. It is attached in onShow by replacing the positive
		// button's click listener, so the dialog closes only when computeResult returns true.
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);
		// Cancelling clears the shared field. The OK path clears it only on success.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				recipientInput = null;
			}
		});

		builder.setView(view);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialogInterface)
			{
				// The button is captured here because it does not exist before show. It starts
				// disabled because the watchers have not run yet.
				buttonHolder[0] = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				buttonHolder[0].setEnabled(false);

				buttonHolder[0].setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// computeResult receives phone then message, and its Object result is cast
						// to boolean. Any non-Boolean return would throw here. A false result
						// keeps the dialog and recipientInput as they are.
						if (result != null && (boolean)result.computeResult(recipientInput.getText().toString(),
								messageEditText.getText().toString()))
						{
							recipientInput = null;
							dialog.dismiss();
						}
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Attempts a real 50 by 50 encode with a new MultiFormatWriter. Any exception, whether from
	 * bad characters, wrong length or a failed check, yields false. The validators call this on
	 * every keystroke.
	 */
	public static boolean canEncode(final String contents, final BarcodeFormat barcodeFormat)
	{
		final MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		try
		{
			multiFormatWriter.encode(contents, barcodeFormat, 50, 50);
			return true;
		}
		catch (final Exception ex)
		{
			return false;
		}
	}
}
