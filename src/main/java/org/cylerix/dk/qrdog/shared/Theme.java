/*
 * Sets an activity's theme from the integer "sp_theme" preference, which defaults to 0. Values 0
 * to 8 select light color themes and 9 to 18 dark ones. Any other value leaves the activity's
 * theme unchanged, because the method returns before setTheme. Call it before the activity
 * inflates its views, since setTheme does not restyle views that already exist.
 */
package org.cylerix.dk.qrdog.shared;

import android.app.Activity;

import org.cylerix.dk.barkcode.R;

public class Theme {
    public static void applyTheme(Activity activity) {
        int selectedTheme = Defaults.getInstance().getPreferences().getInt("sp_theme", 0);
        // This starting value is replaced by whichever case matches before setTheme runs.
        int theme = R.style.AppThemeCoral;

        switch (selectedTheme) {
            case 0:
                theme = R.style.AppThemeCoral;
                break;

            case 1:
                theme = R.style.AppThemeBlue;
                break;

            case 2:
                theme = R.style.AppThemeLightGreen;
                break;

            case 3:
                theme = R.style.AppThemeMaroon;
                break;

            case 4:
                theme = R.style.AppThemeViolet;
                break;

            case 5:
                theme = R.style.AppThemeGreen;
                break;

            case 6:
                theme = R.style.AppThemeLightBlue;
                break;

            case 7:
                theme = R.style.AppThemeOrange;
                break;

            case 8:
                theme = R.style.AppThemeLightRed;
                break;

            // dark theme

            case 9:
                theme = R.style.AppThemeDark;
                break;

            case 10:
                theme = R.style.AppThemeCoral_Dark;
                break;

            case 11:
                theme = R.style.AppThemeBlue_Dark;
                break;

            // For example, a stored 12 selects AppThemeLightGreen_Dark.
            case 12:
                theme = R.style.AppThemeLightGreen_Dark;
                break;

            case 13:
                theme = R.style.AppThemeMaroon_Dark;
                break;

            case 14:
                theme = R.style.AppThemeViolet_Dark;
                break;

            case 15:
                theme = R.style.AppThemeGreen_Dark;
                break;

            case 16:
                theme = R.style.AppThemeLightBlue_Dark;
                break;

            case 17:
                theme = R.style.AppThemeOrange_Dark;
                break;

            case 18:
                theme = R.style.AppThemeLightRed_Dark;
                break;

            // An out-of-range value such as 19 or -1 returns without calling setTheme.
            default:
                return;
        }

        activity.setTheme(theme);
    }
}
