/*
 * Shows the barcode images produced for one input text and lets the user share, save, print,
 * recolour or password-lock them. The list of DrawResult objects arrives as an int key into
 * MemoryStorage, and onCreate restores it either from that argument or from the keys written in
 * onSaveInstanceState. updateViews draws entry 0 large and up to two more entries as thumbnails,
 * and it also installs every button listener, so it is rerun whenever results is replaced. Locking
 * re-encodes an "ENC:"-prefixed encrypted form of code into results, while originalResults keeps
 * the plain set for unlocking. Recolouring re-encodes both sets from the stored text.
 */
package org.cylerix.dk.qrdog;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.print.PrintHelper;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.DrawResult;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.Defines;
import org.cylerix.dk.qrdog.shared.MemoryStorage;
import org.cylerix.dk.qrdog.shared.QrDogEncryption;
import org.cylerix.dk.qrdog.shared.QrDogSocial;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;
import org.cylerix.dk.qrdog.shared.vector.VectorDrawable;

/**
 * The activity field used throughout for context, files, dialogs and intents is inherited, not
 * declared here. Views are looked up in onCreateView and wired in updateViews.
 */
public class CreateResultFragment extends BaseFragment {

    private View rootView;
    /**
     * Thumbnail strip used on phones. On tablets, updateViews hides the two small views one by one
     * instead of hiding this layout.
     */
    private LinearLayout bottomImagesLayout;
    /**
     * Its tag holds the index into results of the result it shows. The share menu, the thumbnail
     * swaps and the tablet big-view click all read that tag back as an Integer, so it must be set
     * before any of them runs.
     */
    private ImageView bigImageView;
    /**
     * The thumbnails are tagged 1 and 2 by updateViews. Tapping one swaps both drawable and tag
     * with the big view, so each of the three tags keeps pointing at the result its own view
     * shows.
     */
    private ImageView smallLeftImageView;
    private ImageView smallRightImageView;
    private TextView encodingTextView;
    private ImageButton shareButton;
    private ImageButton settingsButton;
    private ImageButton colorButton;
    private ImageButton lockButton;

    /**
     * The results currently on screen. Locking, unlocking and recolouring replace this list as a
     * whole rather than editing it in place.
     */
    private ArrayList<DrawResult> results;
    /**
     * The unencrypted set that unlocking copies back into results. It is set from the first list
     * in onCreate and rebuilt on every recolour.
     */
    private ArrayList<DrawResult> originalResults;
    /**
     * Plain input text. It is the source for the encrypted payload and is re-encoded when
     * recolouring a locked result.
     */
    private String code;
    /**
     * Doubles as the lock flag: non-null means results currently hold the encrypted codes. The
     * lock button and onCreateView test it to decide direction and icon.
     */
    private String password = null;
    /**
     * Output of QrDogEncryption.encrypt for code and password. It is kept so that recolouring can
     * rebuild the encrypted codes without asking for the password again.
     */
    private String encryptedCode;


    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment. Data
     * goes in through the arguments set by newInstance instead.
     */
    public CreateResultFragment() {
    }

    /**
     * The list is copied and stored in MemoryStorage. Only the returned int key and the code
     * string go into the arguments bundle, so the DrawResult objects themselves are never written
     * into it.
     */
    public static CreateResultFragment newInstance(ArrayList<DrawResult> results, String code) {
        final CreateResultFragment fragment = new CreateResultFragment();
        final Bundle args = new Bundle();
        args.putInt("lst", MemoryStorage.getInstance().store(new ArrayList<>(results)));
        args.putString("code", code);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the bitmap as PNG to the app-private file qr.png, replacing any earlier one, and
     * returns a File pointing at it. If any step of the write throws, it shows the error dialog
     * and returns null.
     */
    private File saveBitmapToFile(DrawResult dr, Bitmap bitmap) {
        final FileOutputStream outputStream;
        String filename = "qr.png";

        try {
            outputStream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Defaults.buildMessageDialog(activity, activity.getResources().getString(R.string.error)).show();
            return null;
        }

        // The path is built from getFilesDir because openFileOutput writes files directly into
        // that directory.
        return new File(activity.getFilesDir() + "/" + filename);
    }

    /**
     * Turns the saved file into a content URI through the FileProvider whose authority is the
     * package name plus ".fileprovider", so other apps can read it. FileProvider requires that
     * authority to match the provider the app declares.
     */
    private Uri getBitmapUri(DrawResult dr, Bitmap bitmap) {
        File file = saveBitmapToFile(dr, bitmap);
        return FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", file);
    }

    /**
     * Saves the bitmap to the same private qr.png file, attaches its FileProvider URI as
     * EXTRA_STREAM, and launches a chooser titled with the string resource titleId.
     */
    private void shareBitmap(DrawResult dr, Bitmap bitmap, int titleId, String packageId) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        FileOutputStream outputStream;
        String filename = "qr.png";

        intent.setType("image/jpeg");

        // Share only with the given app
        if (packageId != null) {
            intent.setPackage(packageId);
        }

        try {
            outputStream = activity
                    .openFileOutput(filename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Defaults.buildMessageDialog(activity, activity.getResources().getString(R.string.error)).show();
            return;
        }

        File file = new File(activity.getFilesDir() + "/" + filename);

        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", file));

        // With a null packageId, as the More item passes, the chooser lists any app that handles
        // ACTION_SEND. With a package set, only that app qualifies.
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(titleId)));
    }

    /**
     * Draws the current results into the views and installs all the listeners. An empty list
     * returns before any listener is set, so the buttons then do nothing.
     */
    private void updateViews() {

        if (results.size() == 0)
            return;

        DrawResult dr = results.get(0);

        // One-dimensional formats are drawn from the DrawResult's bitmap. All other formats are
        // drawn from the vector XML held in subtitle.
        if (QrDogCommons.isOneDimensional(dr.getFormat()))
            bigImageView.setImageBitmap(dr.toBitmap(activity));
        else {
            VectorDrawable vd = new VectorDrawable(getResources(), dr.subtitle);
            bigImageView.setImageDrawable(vd);
        }
        // Index 0 marks the big view as showing the first result. Share and the swaps depend on
        // this tag.
        bigImageView.setTag(0);

        // If only 1 result then no thumbnails
        if (results.size() == 1) {
            if (Defaults.getInstance().isTablet()) {
                smallLeftImageView.setVisibility(View.GONE);
                smallRightImageView.setVisibility(View.GONE);
            } else
                bottomImagesLayout.setVisibility(View.GONE);
        } else {
            // Here size is at least 2. For example, two results give a left thumbnail tagged 1 and
            // a hidden right one, while three results show both thumbnails, tagged 1 and 2.
            if (results.size() > 1) {
                VectorDrawable vd = new VectorDrawable(getResources(), results.get(1).subtitle);
                smallLeftImageView.setImageDrawable(vd);
                smallLeftImageView.setVisibility(View.VISIBLE);
                smallLeftImageView.setTag(1);
            } else
                smallLeftImageView.setVisibility(View.GONE);

            // A fourth or later result is never displayed, because only indices 0 to 2 get a view.
            if (results.size() > 2) {
                VectorDrawable vd = new VectorDrawable(getResources(), results.get(2).subtitle);
                smallRightImageView.setImageDrawable(vd);
                smallRightImageView.setVisibility(View.VISIBLE);
                smallRightImageView.setTag(2);
            } else
                smallRightImageView.setVisibility(View.GONE);

            // Display the bottom panel if phone
            if (!Defaults.getInstance().isTablet())
                bottomImagesLayout.setVisibility(View.VISIBLE);
        }

        // Items of R.array.dialog_create_share map to the switch cases below by position, so the
        // array's order must match cases 0 to 7.
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);


                builder.setItems(R.array.dialog_create_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acts on whichever result the big view currently shows, found through its
                        // tag, which after a thumbnail swap is not index 0.
                        Integer index = (Integer) bigImageView.getTag();
                        final DrawResult dr = results.get(index);

                        // Built from the shown result's vector XML, which every format has.
                        VectorDrawable vd = new VectorDrawable(getResources(), dr.subtitle);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        // The output size in pixels comes from a string preference, defaulting to
                        // 500, which gives a 500 by 500 bitmap. A value that is not an integer
                        // makes parseInt throw.
                        String sizeString = sharedPreferences.getString("pref_create_settings_size", "500");
                        int size = Integer.parseInt(sizeString);
                        Bitmap bitmap = vd.toBitmap(size, size);

                        // A permission value of 0 means saving may go ahead. That holds when
                        // storage write access is granted, or on Android 10 (Q) and later, where
                        // inserting into MediaStore collections needs no such permission.
                        int permission = 1;

                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            permission = 0;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            permission = 0;
                        }

                        switch (which) {
                            case 0 -> {// Download

                                // Without permission, the storage permission is requested with
                                // request code 4 unless a rationale should be shown. In both cases
                                // nothing is saved, so the user must pick Download again after
                                // granting.
                                if (permission != 0) {
                                    if (permission != 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                                    }
                                    return;
                                }
                                // Before Q, relativeLocation stays empty and is never used,
                                // because RELATIVE_PATH is only put on Q and later.
                                String relativeLocation = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // On Q and later the image lands in a BarkCode folder under
                                    // Pictures.
                                    relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + "BarkCode";
                                }

                                ContentValues contentValues = new ContentValues();
                                // A random UUID name keeps repeated downloads of the same code
                                // from colliding.
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, UUID.randomUUID().toString() + ".jpg");
                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                                    // IS_PENDING set to 1 keeps the new entry hidden from other
                                    // apps while its bytes are still being written.
                                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                                }

                                final ContentResolver resolver = requireActivity().getContentResolver();
                                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                Uri uri = resolver.insert(contentUri, contentValues);

                                try {
                                    try (final OutputStream stream = resolver.openOutputStream(uri)) {
                                        // Saved as JPEG at quality 80, unlike the PNG files used
                                        // by the other share paths.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                    }

                                    // Publish the finished image
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        // Clearing IS_PENDING and writing it back through update
                                        // publishes the finished image.
                                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                                        resolver.update(uri, contentValues, null, null);
                                    }

                                } catch (Exception e) {
                                    // If the write fails, the half-made MediaStore row is deleted
                                    // so no empty entry remains.
                                    if (uri != null) {
                                        resolver.delete(uri, null, null);
                                    }
                                } finally {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                                    }
                                }

                                // Only the Download path recycles the bitmap. Every other case
                                // hands it on to a dialog, a share intent, a file or the printer.
                                bitmap.recycle();

                                // The shown result is looked up again by tag, and a fresh
                                // VectorDrawable is built from its subtitle.
                                final DrawResult shownResult = results.get((Integer) bigImageView.getTag());

                                // Force redraw of the image
                                bigImageView.setImageDrawable(null);
                                bigImageView.setImageDrawable(new VectorDrawable(getResources(), shownResult.subtitle));
                            }
                            // Opens a second menu for emailing the image as PNG, SVG or both.
                            case 1 ->  // Send
                                    showSendDialog(dr, bitmap);
                            // Limits the chooser to the app with this package name. The Twitter
                            // case below works the same way.
                            case 2 ->  // Facebook
                                    shareBitmap(dr, bitmap, R.string.share_on_facebook, "com.facebook.katana");
                            case 3 ->  // Twitter
                                    shareBitmap(dr, bitmap, R.string.share_on_twitter, "com.twitter.android");
                            case 4 -> {// Share image file
                                // Saves qr.png and passes the File on for upload. If saving fails,
                                // the error dialog is shown and f is null.
                                File f = saveBitmapToFile(dr, bitmap);

                                QrDogSocial.uploadFileToDropbox(activity, f);
                            }
                            // The clipboard receives a raw content URI to qr.png with the label
                            // qr, not the image data itself.
                            case 5 ->  // Clipboard
                                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("qr", getBitmapUri(dr, bitmap)));
                            case 6 -> {// Print
                                // The job name stamps the current time in yyyyMMdd-HHmmss form, so
                                // prints started in different seconds get different names.
                                String jobName = "qr-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".png";
                                final PrintHelper photoPrinter = new PrintHelper(activity);
                                // SCALE_MODE_FIT scales the whole bitmap onto the page without
                                // cropping any edge of the code.
                                photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                                photoPrinter.printBitmap(jobName, bitmap);
                            }
                            case 7 ->  // More
                                    shareBitmap(dr, bitmap, R.string.more, null);
                        }
                    }

                });
                builder.show();
            }

        });

        // Toggles between plain and encrypted results. Whether password is null decides which way
        // the toggle goes.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unencrypted i.e want to encrypt
                if (password == null) {
                    final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);
                    input.setHint(R.string.password_for_encryption);
                    LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(
                            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                            LinearLayoutCompat.LayoutParams.MATCH_PARENT);

                    input.setLayoutParams(lp);
                    builder.setView(input);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Save password and encrypted code
                            password = input.getText().toString();
                            // Whatever text is entered becomes the password, and the encrypted
                            // form of code is computed once here and kept for later recolours.
                            encryptedCode = QrDogEncryption.encrypt(code, password);

                            // Regenerate results from the encrypted code

                            if (results.size() > 0) {
                                // The first result's format stands for the whole set, and
                                // encodeAllFormats rebuilds the alternatives from it.
                                BarcodeFormat format = results.get(0).getFormat();

                                // These have been constrained to qr code only
                                if (format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC || format == BarcodeFormat.DATA_MATRIX)
                                    format = BarcodeFormat.QR_CODE;

                                // The ENC: prefix is put in front of the ciphertext, so the
                                // barcode content reads ENC: followed by encryptedCode.
                                String codePrepended = "ENC:" + encryptedCode;
                                ArrayList<DrawResult> list = CreateFragment.encodeAllFormats(activity, codePrepended, format);

                                // Only results is replaced, and originalResults is left alone so
                                // that unlocking can return to the plain set.
                                results = new ArrayList<>(list);
                            }
                            // If results was empty, it stays empty and updateViews returns early,
                            // yet password is still set and the icon still switches to locked.
                            updateViews();

                            // Change lock image
                            lockButton.setImageResource(R.drawable.ic_lock_locked);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();

                } else {
                    // Result is encrypted. Want to set decrypted
                    password = null;
                    // A copy of originalResults is used, so later replacements of results never
                    // alter the unlock target.
                    results = new ArrayList<>(originalResults);
                    updateViews();

                    // Change lock image
                    lockButton.setImageResource(R.drawable.ic_lock_unlocked);
                }
            }
        });

        // Chooses between two settings activities for tablets and phones, using the Defines check
        // rather than the Defaults check used elsewhere in this class.
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final Intent intent;

                if (Defines.getInstance(activity).isTablet())
                    intent = new Intent(activity, CreateSettingsActivity.class);
                else
                    intent = new Intent(activity, CreateSettingsActivitySingle.class);
                startActivity(intent);
            }
        });

        // The colour dialog reports back through setTargetFragment with request code 0.
        // onActivityResult matches that code together with result code 1.
        colorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ColorDialogFragment colorDialogFragment = ColorDialogFragment.newInstance();
                colorDialogFragment.setTargetFragment(CreateResultFragment.this, 0);
                colorDialogFragment.show(getFragmentManager(), "colordialog");
            }
        });

        // Swaps drawable and tag with the big view, so the tapped result becomes the one that
        // share and the tablet big view act on. The previous big image moves into this thumbnail.
        smallLeftImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Drawable bigDrawable = bigImageView.getDrawable();
                Integer bigIndex = (Integer) bigImageView.getTag();
                bigImageView.setImageDrawable(smallLeftImageView.getDrawable());
                bigImageView.setTag(smallLeftImageView.getTag());
                smallLeftImageView.setImageDrawable(bigDrawable);
                smallLeftImageView.setTag(bigIndex);
            }
        });

        // Same swap as the left thumbnail, using the right one.
        smallRightImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Drawable bigDrawable = bigImageView.getDrawable();
                Integer bigIndex = (Integer) bigImageView.getTag();
                bigImageView.setImageDrawable(smallRightImageView.getDrawable());
                bigImageView.setTag(smallRightImageView.getTag());
                smallRightImageView.setImageDrawable(bigDrawable);
                smallRightImageView.setTag(bigIndex);
            }
        });

        // Set encoding text to what is already set in settings preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference holds an index as a string. The value 0, which is also the default, shows
        // UTF-8, and any other number shows Shift_JIS.
        String enc = preferences.getString("pref_create_settings_encoding", "0");
        Integer encInt = Integer.valueOf(enc);
        if (encInt == 0)
            encodingTextView.setText("UTF-8");
        else
            encodingTextView.setText("Shift_JIS");
    }

    /**
     * Lets the user email the PNG bitmap, the SVG markup held in dr.title, or both. Items of
     * R.array.dialog_create_send_email map to cases 0, 1 and 2 by position.
     */
    private void showSendDialog(final DrawResult dr, final Bitmap bitmap) {

        final AlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);

        builder.setTitle(R.string.which_type_to_sendque);

        builder.setItems(R.array.dialog_create_send_email, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent emailIntent = null;
                FileOutputStream outputStream;
                Uri uri;

                switch (which) {
                    case 0: {
                        // PNG only
                        emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        // Recipient, CC, subject and body are left blank for the user to fill in
                        // within the mail app.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                        try {
                            // Uses the same private qr.png file as the share paths, so each send
                            // overwrites the last one.
                            outputStream = activity.openFileOutput("qr.png", Context.MODE_PRIVATE);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception e) {
                            Defaults.buildMessageDialog(activity, activity.getResources().getString(R.string.error)).show();
                            return;
                        }

                        File file = new File(activity.getFilesDir() + "/qr.png");

                        uri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileprovider", file);
                    }
                    break;
                    case 1: {
                        // SVG only
                        emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                        try {
                            outputStream = activity.openFileOutput("qr.svg", Context.MODE_PRIVATE);
                            // dr.title is written out as the SVG file. getBytes() with no argument
                            // uses the platform default charset.
                            outputStream.write(dr.title.getBytes());
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception e) {
                            Defaults.buildMessageDialog(activity, activity.getResources().getString(R.string.error)).show();
                            return;
                        }

                        File file = new File(activity.getFilesDir() + "/qr.svg");

                        uri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileprovider", file);
                    }
                    break;
                    case 2: {
                        // PNG and SVG
                        emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                        try {
                            outputStream = activity.openFileOutput("qr.png", Context.MODE_PRIVATE);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
                            outputStream.flush();
                            outputStream.close();

                            // The second file is written only after the PNG succeeds. A failure in
                            // either file shows the error dialog and sends nothing.
                            outputStream = activity.openFileOutput("qr.svg", Context.MODE_PRIVATE);
                            outputStream.write(dr.title.getBytes());
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception e) {
                            Defaults.buildMessageDialog(activity, activity.getResources().getString(R.string.error)).show();
                            return;
                        }

                        ArrayList<Uri> uris = new ArrayList<>();
                        File file = new File(activity.getFilesDir() + "/qr.png");
                        uris.add(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileprovider", file));
                        file = new File(activity.getFilesDir() + "/qr.svg");
                        uris.add(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileprovider", file));
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                        activity.startActivity(Intent.createChooser(emailIntent,
                                activity.getResources().getString(R.string.send_by_email)));

                        // Returns here because this case starts its own chooser. The code after
                        // the switch handles only the single-URI cases 0 and 1.
                        return;
                    }
                    default:
                        // Any other index returns without sending, which also keeps emailIntent
                        // and uri from being used unset below.
                        return;
                }

                // Reached only from cases 0 and 1, both of which set uri and emailIntent before
                // breaking out of the switch.
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                activity.startActivity(Intent.createChooser(emailIntent,
                        activity.getResources().getString(R.string.send_by_email)));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Handles the colour dialog's result by re-encoding from text so the new colours apply, while
     * keeping the lock state. It uses the ENC: payload when a password is set and the plain code
     * otherwise.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == 1) { // Color Button pushed
            // Color image. Regenerate from barcode string.
            String codePrepended = code;

            if (password != null)
                codePrepended = "ENC:" + encryptedCode;

            if (results.size() > 0) {
                // As in the lock handler, QR, Aztec and Data Matrix are rebuilt as QR_CODE, and
                // other formats are rebuilt as they are.
                BarcodeFormat format = results.get(0).getFormat();

                // These have been constrained to qr code only
                if (format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC || format == BarcodeFormat.DATA_MATRIX)
                    format = BarcodeFormat.QR_CODE;

                ArrayList<DrawResult> updatedResults = CreateFragment.encodeAllFormats(activity, codePrepended, format);

                // Garbage collect bitmaps
                for (DrawResult dr : results) {
                    if (dr.getBitmap() != null) {
                        dr.getBitmap().recycle();
                    }
                }

                // The old bitmaps were recycled just above, so the old list is dropped entirely in
                // favour of the new one.
                results = new ArrayList<>(updatedResults);

                // The unlock target is replaced too, so after a recolour it holds the plain set in
                // the new colours.
                originalResults = password == null ? new ArrayList<>(results) : CreateFragment.encodeAllFormats(activity, code, format);

                // Force recreation from underlying draw results
                updateViews();
            }
        }
    }

    /**
     * On recreation, restores all five values from their MemoryStorage keys. On first creation, it
     * takes the list key and code from the arguments set by newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Each saved int is a key for MemoryStorage.retrieve. The casts rely on
            // onSaveInstanceState having stored the matching type under each key.
            results = (ArrayList<DrawResult>) MemoryStorage.getInstance().retrieve(savedInstanceState.getInt("lst"));
            originalResults = (ArrayList<DrawResult>) MemoryStorage.getInstance().retrieve(savedInstanceState.getInt("orig"));
            code = (String) MemoryStorage.getInstance().retrieve(savedInstanceState.getInt("code"));
            password = (String) MemoryStorage.getInstance().retrieve(savedInstanceState.getInt("pw"));
            encryptedCode = (String) MemoryStorage.getInstance().retrieve(savedInstanceState.getInt("enc"));
        } else if (getArguments() != null) {
            results = (ArrayList<DrawResult>) MemoryStorage.getInstance().retrieve(getArguments().getInt("lst"));
            // On first creation the list starts unlocked, so the unlock target is a copy of the
            // same results.
            originalResults = new ArrayList<>(results);
            code = getArguments().getString("code");
        }
    }

    /**
     * Finds the views, sets the lock icon from password, tints the tablet buttons, and only then
     * calls updateViews, which dereferences every one of these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_result, container, false);
        bottomImagesLayout = rootView.findViewById(R.id.fragment_create_ll_bottom_images);
        bigImageView = rootView.findViewById(R.id.fragment_create_result_iv_big);
        smallLeftImageView = rootView.findViewById(R.id.fragment_create_result_iv_small_left);
        smallRightImageView = rootView.findViewById(R.id.fragment_create_result_iv_small_right);
        encodingTextView = rootView.findViewById(R.id.fragment_create_result_tv_encoding);
        shareButton = rootView.findViewById(R.id.fragment_create_result_ib_share);
        settingsButton = rootView.findViewById(R.id.fragment_create_result_ib_settings);
        colorButton = rootView.findViewById(R.id.fragment_create_result_ib_color);
        lockButton = rootView.findViewById(R.id.fragment_create_result_ib_lock);
        // After recreation with a password still set, the locked icon is restored to match the
        // encrypted results.
        if (password != null)
            lockButton.setImageResource(R.drawable.ic_lock_locked);

        if (Defaults.getInstance().isTablet()) {
            // Set button backgrounds
            FrameLayout frameLayout = rootView.findViewById(R.id.fragment_create_result_fl_share);
            // Tints each button frame's background with the theme's primary colour. SRC_ATOP keeps
            // the background's shape and replaces its colour.
            frameLayout.getBackground().setColorFilter(Defaults.resolveThemeColor(activity, R.attr.themeColorPrimary), PorterDuff.Mode.SRC_ATOP);

            frameLayout = rootView.findViewById(R.id.fragment_create_result_fl_settings);
            frameLayout.getBackground().setColorFilter(Defaults.resolveThemeColor(activity, R.attr.themeColorPrimary), PorterDuff.Mode.SRC_ATOP);

            frameLayout = rootView.findViewById(R.id.fragment_create_result_fl_color);
            frameLayout.getBackground().setColorFilter(Defaults.resolveThemeColor(activity, R.attr.themeColorPrimary), PorterDuff.Mode.SRC_ATOP);

            frameLayout = rootView.findViewById(R.id.fragment_create_result_fl_lock);
            frameLayout.getBackground().setColorFilter(Defaults.resolveThemeColor(activity, R.attr.themeColorPrimary), PorterDuff.Mode.SRC_ATOP);

            // Only tablets with at least one result get a tap on the big image. It opens
            // BigViewActivity with the result named by the big view's tag as the extra dr, so
            // DrawResult must be Parcelable or Serializable for putExtra to accept it.
            if (results != null && results.size() > 0) {
                bigImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, BigViewActivity.class);
                        intent.putExtra("dr", results.get((Integer) bigImageView.getTag()));
                        startActivity(intent);
                    }
                });
            }
        }

        updateViews();

        // Logs this screen through CreateFragment.recordEvent, passing the current time in
        // milliseconds as a string.
        CreateFragment.recordEvent(rootView.getContext(), "", String.valueOf(System.currentTimeMillis()), 1, false);

        return rootView;
    }

    /**
     * Recycles each shown result's bitmap and nulls the reference before the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        // Garbage collect bitmaps
        for (DrawResult dr : results) {
            if (dr.getBitmap() != null) {
                dr.getBitmap().recycle();
                dr.setBitmap(null);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clearing drops any state the base classes put in before this. Only the MemoryStorage
        // keys survive. super is not called.
        outState.clear();
        // Stores the list that is on screen and the plain set with the lock state, so a restart
        // keeps an encrypted result locked and unlocking still returns to the plain codes.
        outState.putInt("lst", MemoryStorage.getInstance().store(results));
        // Each value gets its own MemoryStorage key, and onCreate reads them back under the same
        // five names.
        outState.putInt("orig", MemoryStorage.getInstance().store(originalResults));
        outState.putInt("code", MemoryStorage.getInstance().store(code));
        outState.putInt("pw", MemoryStorage.getInstance().store(password));
        outState.putInt("enc", MemoryStorage.getInstance().store(encryptedCode));
    }

}
