/*
 * Provides alert dialogs that follow the app's light or dark setting. The Builder picks the
 * DarkAlert or LightAlert style from Defaults.usesDarkTheme. In dark mode it also recolors any
 * custom view group passed to setView, through applyDarkTheme. The recoloring reads
 * DARK_THEME_COLORS.themeTextColor, so resolveColors must run with a Context before any dark
 * dialog is built.
 */
package org.cylerix.dk.qrdog.shared;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import org.cylerix.dk.barkcode.R;

public class ThemeAlertDialog extends AlertDialog
{
    public static class DARK_THEME_COLORS
    {
        public static int mostlyBlackId = R.color.mostlyBlack;
        public static int lightBlackId = R.color.lightBlack;
        public static int darkBlackId = R.color.darkBlack;
        public static int smoothWhiteId = R.color.smoothWhite;

        /**
         * Stays 0 until resolveColors runs. As a color, 0 is fully transparent, so text recolored
         * before then would be invisible.
         */
        public static int themeTextColor;

        /**
         * Of the four color lookups, only smoothWhite is kept, as themeTextColor.
         */
        public static void resolveColors(Context context)
        {
            context.getResources().getColor(mostlyBlackId);
            context.getResources().getColor(lightBlackId);
            context.getResources().getColor(darkBlackId);
            themeTextColor = context.getResources().getColor(smoothWhiteId);
        }
    }

    /**
     * Recursively recolors texts, check boxes, hints and images of the group for the dark theme.
     */
    public static void applyDarkTheme(ViewGroup viewGroup)
    {
        // Visits direct children and recurses into nested groups. The ViewGroup branch is tried
        // last, so a view matching TextView or ImageView is recolored itself and is not descended
        // into.
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View view = viewGroup.getChildAt(i);

            if (view instanceof TextView)
            {
                // Check boxes are TextViews, so they get both this button tint and the text color
                // below; the tint is applied only on API 23 or later.
                if (view instanceof AppCompatCheckBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // The unchecked state uses the light text color, and the checked state uses
                    // the theme's primary color attribute.
                    ColorStateList buttonColors = new ColorStateList(
                            new int[][]
                                    {
                                            new int[] { -android.R.attr.state_checked },
                                            new int[] { android.R.attr.state_checked }
                                    },
                            new int[]
                                    {
                                            DARK_THEME_COLORS.themeTextColor,
                                            Defaults.resolveThemeColor(viewGroup.getContext(), R.attr.themeColorPrimary)
                                    });
                    ((AppCompatCheckBox)view).setSupportButtonTintList(buttonColors);
                }

                // Edit texts also get the light color for their hint text.
                if (view instanceof AppCompatEditText)
                {
                    AppCompatEditText t = (AppCompatEditText)view;

                    t.setHintTextColor(DARK_THEME_COLORS.themeTextColor);
                }

                ((TextView)view).setTextColor(DARK_THEME_COLORS.themeTextColor);
            }
            else if (view instanceof ImageView)
            {
                ((ImageView)view).setColorFilter(DARK_THEME_COLORS.themeTextColor, PorterDuff.Mode.SRC_ATOP);
            }
            else if (view instanceof ViewGroup)
                applyDarkTheme((ViewGroup)view);
        }
    }

    protected ThemeAlertDialog()
    {
        super(null, 0);
    }

    /**
     * setView is overridden so custom layouts are recolored when they are attached.
     */
    public static class  Builder extends AlertDialog.Builder
    {
        public  Builder(Context  context)
        {
            // The style is DarkAlert when Defaults.usesDarkTheme is true, LightAlert otherwise.
            super(context, Defaults.usesDarkTheme() ? R.style.DarkAlert : R.style.LightAlert);
        }

        @Override
        public AlertDialog.Builder setView(View view)
        {
            super.setView(view);

            // In light mode, or for a view that is not a group, the view keeps its own colors.
            if (Defaults.usesDarkTheme() && view instanceof ViewGroup)
                ThemeAlertDialog.applyDarkTheme((ViewGroup)view);

            // Returns this builder so chained calls keep working on it.
            return this;
        }
    }
}
