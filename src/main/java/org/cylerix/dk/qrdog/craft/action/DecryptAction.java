/*
 * Decrypts an encrypted scanned code with a password the user types, then shows the decrypted
 * content as if it had been scanned. perform opens a password dialog. The OK handler runs the
 * decryption and reports a failure in a message dialog. Otherwise it parses the plain text with
 * the stored barcode format and opens the result, contact or calendar view that the parse result
 * selects. Nothing is decrypted until the user presses OK.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.CalendarResultFragment;
import org.cylerix.dk.qrdog.CaptureResultFragment;
import org.cylerix.dk.qrdog.CreateContactFragment;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.QrDogEncryption;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class DecryptAction implements IAction {

    private final FragmentActivity activity;
    private final QrDogCommons.QRDOG_BARCODE_FORMAT format;

    public DecryptAction(FragmentActivity activity, QrDogCommons.QRDOG_BARCODE_FORMAT format) {

        this.activity = activity;
        this.format = format;
    }

    @Override
    public void perform(Object object) {
        if(object != null) {
            final List<String> list = (List<String>) object;
            // Element 1, the encrypted text, is read on OK.
            if (list.size() > 1) {

                ThemeAlertDialog.Builder alert = new ThemeAlertDialog.Builder(this.activity);

                alert.setTitle(R.string.password);

                final EditText input = new EditText(this.activity);
                // The class and variation flags combine so that the field hides the typed
                // characters.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                alert.setView(input);

                // The listener keeps references to the list and the input field and reads them
                // only when OK is pressed, after perform has returned.
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String input_string = input.getText().toString();
                        // The field is emptied right after it is read, so the password does not
                        // stay in the widget.
                        input.setText("");

                        // Element 1 is the ciphertext, and the typed text serves as the password.
                        String decrypted_string = QrDogEncryption.decrypt(list.get(1), input_string);
                        // On failure an error dialog is shown and nothing is parsed.
                        if (decrypted_string == null) {
                            Defaults.buildMessageDialog(DecryptAction.this.activity,
                                    DecryptAction.this.activity.getResources().getString(R.string.error),
                                    DecryptAction.this.activity.getResources().getString(R.string.decryption_failed__the_password_is_incorrect_or_the_encryption_is_broken_)).show();
                            return;
                        }


                        // The decrypted text is parsed as a new code with the format this action
                        // was built with, so the result can be of any code type.
                        CodeParserResultData resultData = CodeParser.parseCode(DecryptAction.this.activity, decrypted_string, DecryptAction.this.format, true);

                        // screenType selects the view here: 0 is a normal result, 2 a contact and
                        // 1 a calendar event; other values show nothing.
                        if (resultData.screenType == 0) {
                            // Phones show the result in the main container with both trailing
                            // flags true. Tablets use the separate result pane with both flags
                            // false.
                            if (Defaults.getInstance().isTablet() != true)
                                CaptureResultFragment.showResult(DecryptAction.this.activity,
                                        resultData,
                                        false,
                                        R.id.main_fl_main,
                                        true,
                                        true);
                            else
                                CaptureResultFragment.showResult(DecryptAction.this.activity,
                                        resultData,
                                        false,
                                        R.id.main_fl_main_result,
                                        false,
                                        false);
                        } else if (resultData.screenType == 2) {
                            // Contact and calendar results open their own fragments through the
                            // activity's support fragment manager.
                            CreateContactFragment.show(CreateContactFragment.newInstance(resultData), DecryptAction.this.activity.getSupportFragmentManager(),
                                    DecryptAction.this.activity);
                        } else if (resultData.screenType == 1)
                            CalendarResultFragment.show(CalendarResultFragment.newInstance(resultData),
                                    DecryptAction.this.activity.getSupportFragmentManager(),
                                    DecryptAction.this.activity);
                    }
                });

                // Cancel has no listener, so no decryption or parsing runs.
                alert.setNegativeButton(R.string.cancel, null);

                alert.show();
            }
        }
    }

    @Override
    public String toString() {
        return this.activity.getResources().getString(R.string.decrypt);
    }
}
