/*
 * Shows a color picker dialog that edits two colors, a foreground and a background, and saves them
 * to the shared preferences as "fg_color" and "bg_color" when Done is tapped. A segmented control
 * picks which color the picker, the white and black swatches and the picker callbacks change, and
 * applyColor is the one path that stores a color, paints its preview views, fills its hex field
 * and updates the contrast warning. The luminance of each color is kept in a field, and a warning
 * icon appears when the two differ by less than 0.72. createContentView must run before any
 * applyColor call, since it assigns all the views that applyColor paints.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class ColorDialogFragment extends DialogFragment {

    protected FragmentActivity activity;
    private View rootView;
    private Button resetButton;
    private ColorPicker colorPicker;
    private SaturationBar saturationBar;
    private ValueBar valueBar;
    private FrameLayout backgroundLayoutA;
    private ImageView warningIcon;
    private FrameLayout backgroundLayoutB;
    private FrameLayout foregroundLayout;
    private View foregroundViewA;
    private View foregroundViewB;
    private View backgroundView;
    private SegmentedGroup placeGroup;
    private View whiteSwatch;
    private View blackSwatch;
    private EditText foregroundColorText;
    private EditText backgroundColorText;
    /**
     * Working ARGB colors, loaded from preferences in createContentView and written back only by
     * the Done button; Cancel leaves the stored values unchanged.
     */
    private int foregroundColor;
    private int backgroundColor;
    /**
     * Relative luminance of each color in the range 0 to 1; updateLuminance recomputes only the
     * side whose color just changed.
     */
    private double foregroundLuminance;
    private double backgroundLuminance;
    /**
     * Id of the checked segment; any id other than the foreground button is treated as the
     * background.
     */
    private int selectedPlaceId = R.id.fragment_color_dialog_rb_foreground;
    /**
     * When true, picker changes are applied. false means the next picker
     * callback is ignored once and then the flag is reset to true. This keeps setColor from
     * overwriting the color of the other place.
     */
    private boolean applyPickerChanges = true;

    /**
     * Factory method.
     */
    public static ColorDialogFragment newInstance(){
        // No arguments are passed; all starting state comes from preferences.
        Bundle args = new Bundle();

        ColorDialogFragment fragment = new ColorDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Inflate and implement content view.
     * @param inflater Inflater used to inflate view from layout xml.
     * @param container Root view group.
     * @return Inflated view.
     */
    private View createContentView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_color_dialog, container, false);
        placeGroup = (SegmentedGroup) rootView.findViewById(R.id.fragment_color_dialog_rg_place);
        placeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                selectedPlaceId = checkedId;
                // Moving the picker to the other place's color fires the color callback; clearing
                // the flag first keeps that color from being written into the place just left.
                applyPickerChanges = false;

                if (selectedPlaceId == R.id.fragment_color_dialog_rb_foreground) {
                    colorPicker.setColor(foregroundColor);
                } else {
                    colorPicker.setColor(backgroundColor);
                }
            }
        });

        resetButton = (Button) rootView.findViewById(R.id.fragment_color_dialog_but_reset);

        colorPicker = (ColorPicker) rootView.findViewById(R.id.fragment_color_dialog_color_picker);
        saturationBar = (SaturationBar) rootView.findViewById(R.id.fragment_color_dialog_saturation);
        valueBar = (ValueBar) rootView.findViewById(R.id.fragment_color_dialog_value);

        // Linking the bars to the picker lets them adjust saturation and value of the picker's
        // current color.
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);

        backgroundLayoutA = (FrameLayout) rootView.findViewById(R.id.fragment_color_dialog_fl_background_a);
        warningIcon = (ImageView) rootView.findViewById(R.id.fragment_color_dialog_iv_warning);
        backgroundLayoutB = (FrameLayout) rootView.findViewById(R.id.fragment_color_dialog_fl_background_b);
        foregroundLayout = (FrameLayout) rootView.findViewById(R.id.fragment_color_dialog_fl_foreground);
        foregroundViewA = rootView.findViewById(R.id.fragment_color_dialog_v_foreground_a);
        foregroundViewB = rootView.findViewById(R.id.fragment_color_dialog_v_foreground_b);
        backgroundView = rootView.findViewById(R.id.fragment_color_dialog_v_background);
        whiteSwatch = rootView.findViewById(R.id.fragment_color_dialog_v_color_white);
        blackSwatch = rootView.findViewById(R.id.fragment_color_dialog_v_color_black);
        foregroundColorText = (EditText) rootView.findViewById(R.id.fragment_color_dialog_et_foreground_color);
        backgroundColorText = (EditText) rootView.findViewById(R.id.fragment_color_dialog_et_background_color);

        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restores black on white, applied directly to both places; the picker wheel
                // itself is not moved.
                applyColor(true, Color.BLACK);
                applyColor(false, Color.WHITE);
            }
        });

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int selectedColor) {
                // The flag is true again after one skipped callback, so later drags by the user
                // are applied to the selected place.
                if (applyPickerChanges) {
                    boolean isForeground = selectedPlaceId == R.id.fragment_color_dialog_rb_foreground;
                    applyColor(isForeground, selectedColor);
                } else {
                    applyPickerChanges = true;
                }
            }
        });

        warningIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new ThemeAlertDialog.Builder(getContext());
                alert.setTitle(R.string.warning);
                alert.setMessage(R.string.the_luminance_difference_between_the_background_and_foreground_colors_is_low_and_the_resulting_image_may_not_be_scannable__this_is_just_an_estimation_and_cannot_be_calculated_precisely_);
                alert.setPositiveButton(R.string.ok, null);
                alert.show();
            }
        });

        whiteSwatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The swatch color is also applied directly, so the selected place gets exactly
                // white or black whatever the picker reports back.
                colorPicker.setColor(Color.WHITE);
                boolean isForeground = selectedPlaceId == R.id.fragment_color_dialog_rb_foreground;
                applyColor(isForeground, Color.WHITE);
            }
        });

        blackSwatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorPicker.setColor(Color.BLACK);
                boolean isForeground = selectedPlaceId == R.id.fragment_color_dialog_rb_foreground;
                applyColor(isForeground, Color.BLACK);
            }
        });

        Defaults defaults = Defaults.getInstance();
        SharedPreferences sharedPreferences = defaults.getPreferences();
        // With nothing saved yet the dialog starts at black on white.
        foregroundColor = sharedPreferences.getInt("fg_color", Color.BLACK);
        backgroundColor = sharedPreferences.getInt("bg_color", Color.WHITE);

        // The flag is cleared so the picker's callback for this setColor does not overwrite a
        // color before both are applied below.
        applyPickerChanges = false;
        if (selectedPlaceId == R.id.fragment_color_dialog_rb_foreground) {
            colorPicker.setColor(foregroundColor);
        } else {
            colorPicker.setColor(backgroundColor);
        }
        // Both calls are needed: each sets only its own luminance field, so the warning is correct
        // only after the second one.
        applyColor(true, foregroundColor);
        applyColor(false, backgroundColor);

        return rootView;
    }

    /**
     * Calculate relative luminance of colors.
     * @param isForeground Foreground or background.
     */
    public void updateLuminance(boolean isForeground) {
        if (isForeground) {
            // Channels are scaled to 0..1 and weighted 0.2126, 0.7152 and 0.0722, without
            // linearizing the sRGB values; for example pure red 0xFF0000 gives 0.2126 and mid gray
            // 0x808080 gives about 0.502.
            float fr = Color.red(foregroundColor) / 255F;
            float fg = Color.green(foregroundColor) / 255F;
            float fb = Color.blue(foregroundColor) / 255F;
            foregroundLuminance = 0.2126 * fr + 0.7152 * fg + 0.0722 * fb;
        } else {
            float br = Color.red(backgroundColor) / 255F;
            float bg = Color.green(backgroundColor) / 255F;
            float bb = Color.blue(backgroundColor) / 255F;
            backgroundLuminance = 0.2126 * br + 0.7152 * bg + 0.0722 * bb;
        }
    }

    /**
     * Check if the difference in luminance of foreground and background colors is too low.
     */
    public void updateWarningVisibility () {

        // Example: black on white gives 1.0 and hides the icon; mid gray on white gives about
        // 0.498, so the icon is shown; red on white gives about 0.787 and hides it.
        double luminanceDifference = Math.abs(foregroundLuminance - backgroundLuminance);
        int visibility = View.VISIBLE;

        if (luminanceDifference >= 0.72) {
            visibility = View.GONE;
        }

        warningIcon.setVisibility(visibility);
    }

    /**
     * Create RGB hex value.
     * @param col RGB color value to convert to (specified) string.
     */
    public String toHexString(int col) {

        // Remove higher order bits for alpha channel
        return String.format("%06X", col & 0xFFFFFF);
    }

    /**
     * @param isForeground Foreground or background.
     * @param col RGB color value to apply to (specified) view.
     */
    public void applyColor(boolean isForeground, int col) {

        // The hex field is only written here and shows the RGB part alone, for example Color.BLACK
        // as "000000", so alpha is not visible.
        if (isForeground) {
            foregroundColor = col;
            foregroundLayout.setBackgroundColor(col);
            foregroundViewA.setBackgroundColor(col);
            foregroundViewB.setBackgroundColor(col);

            foregroundColorText.setText(toHexString(col));
        } else {
            backgroundColor = col;
            backgroundLayoutA.setBackgroundColor(col);
            backgroundLayoutB.setBackgroundColor(col);
            backgroundView.setBackgroundColor(col);

            backgroundColorText.setText(toHexString(col));
        }

        // Luminance must be updated after the color field is set, and before the warning is
        // checked.
        updateLuminance(isForeground);
        updateWarningVisibility();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Keeps the host activity for use before onCreate runs.
        this.activity = (FragmentActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to BaseActivity.getCurrent() when the fragment has no activity at this point.
        activity = getActivity();
        if (activity == null) {
            activity = BaseActivity.getCurrent();
        }
    }

    /**
     * Create dialog.
     * @param savedInstance Bundle containing data from previous state.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(getActivity());
        // A null container is passed because the content is placed in the dialog by the builder,
        // not in a parent view.
        builder.setView(createContentView(getActivity().getLayoutInflater(), null));

        builder.setPositiveButton(
            R.string.done,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // On a low contrast the warning is shown again, but the colors are still saved
                    // and the dialog still closes.
                    if(warningIcon.getVisibility() == View.VISIBLE) {
                        warningIcon.callOnClick();
                    }
                    // commit writes synchronously, so the new colors are in the preferences before
                    // the target fragment is told below.
                    Defaults.getInstance().getPreferences().edit().putInt("fg_color", foregroundColor).putInt("bg_color", backgroundColor).commit();
                    // Requires a target fragment set by the caller; it receives request code 0 and
                    // result code 1, with no data, as the signal to reload the colors.
                    getTargetFragment().onActivityResult(0, 1, null);
                }
            }
        );

        builder.setNegativeButton(
            R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int id) {
                    // nop
                }
            }
        );

        return builder.create();
    }

    /**
     * Inflate and set layout.
     * @param inflater Layout inflater.
     * @param container Optional (containing) view.
     * @param savedInstanceState Data from previous state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the content comes from onCreateDialog; only when embedded as a plain
        // fragment is the content view built here.
        if(getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            return createContentView(inflater, container);
        }
    }
}
