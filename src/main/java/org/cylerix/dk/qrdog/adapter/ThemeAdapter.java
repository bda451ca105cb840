/*
 * Supplies the rows of a theme picker list, one row per theme with four color swatches.
 * fromResources reads four integer color arrays and a string array from resources, boxes them into
 * lists and builds the adapter through the private constructor. getView then paints each row from
 * the colors at the same index in all four lists. The row count comes from the primary list alone,
 * so each other color array must hold at least as many entries or getView throws
 * IndexOutOfBoundsException.
 */
package org.cylerix.dk.qrdog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;

public class ThemeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    ArrayList<Integer> primaryColors;
    ArrayList<Integer> secondaryColors;
    ArrayList<Integer> thirdColors;
    ArrayList<Integer> backgroundColors;

    /**
     * Private, so fromResources is the only way to build one; each list is copied, so later
     * changes to the caller's lists do not reach the adapter.
     */
    private ThemeAdapter(final Context context, final ArrayList<Integer> primaryColors, final ArrayList<Integer> secondaryColors, final ArrayList<Integer> thirdColors, final ArrayList<Integer> backgroundColors, final ArrayList<String> values) {
        inflater = LayoutInflater.from(context);
        this.primaryColors = new ArrayList<Integer>(primaryColors);
        this.secondaryColors = new ArrayList<Integer>(secondaryColors);
        this.thirdColors = new ArrayList<Integer>(thirdColors);
        this.backgroundColors = new ArrayList<Integer>(backgroundColors);
        new ArrayList<String>(values);
    }

    public static ThemeAdapter fromResources(final Context context) {
        final ArrayList<Integer> primaryColors = new ArrayList<>();
        final int[] primaryColorsArray = context.getResources().getIntArray(R.array.theme_colors_primary);
        // Each int is boxed into the list one by one; the same pattern repeats for the other three
        // color arrays and the string array.
        for (int i = 0; i < primaryColorsArray.length; i++) {
            primaryColors.add(primaryColorsArray[i]);
        }

        final ArrayList<Integer> secondaryColors = new ArrayList<>();
        final int[] secondaryColorsArray = context.getResources().getIntArray(R.array.theme_colors_secondary);
        for (int i = 0; i < secondaryColorsArray.length; i++) {
            secondaryColors.add(secondaryColorsArray[i]);
        }

        final ArrayList<Integer> thirdColors = new ArrayList<>();
        final int[] thirdColorsArray = context.getResources().getIntArray(R.array.theme_colors_third);
        for (int i = 0; i < thirdColorsArray.length; i++) {
            thirdColors.add(thirdColorsArray[i]);
        }

        final ArrayList<Integer> backgroundColors = new ArrayList<>();
        final int[] backgroundColorsArray = context.getResources().getIntArray(R.array.theme_colors_background);
        for (int i = 0; i < backgroundColorsArray.length; i++) {
            backgroundColors.add(backgroundColorsArray[i]);
        }

        final ArrayList<String> values = new ArrayList<>();
        final String[] valuesArray = context.getResources().getStringArray(R.array.theme_values);
        for (int i = 0; i < valuesArray.length; i++) {
            values.add(valuesArray[i]);
        }

        return new ThemeAdapter(context, primaryColors, secondaryColors, thirdColors, backgroundColors, values);
    }

    @Override
    public int getCount() {
        // Only the primary list sets the count, which is why the other lists must be at least as
        // long.
        return primaryColors.size();
    }

    @Override
    public Object getItem(int i) {
        // An item is the boxed primary color of that theme, not a theme object.
        return primaryColors.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, which are stable because the lists never change after
        // construction.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        // A row is inflated only when there is no recycled view to reuse. All four swatches are
        // then always recolored, so a reused row never keeps colors from the theme it showed
        // before.
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_theme_item, viewGroup, false);
        }

        final int primaryColor = primaryColors.get(i);
        final int secondaryColor = secondaryColors.get(i);
        final int thirdColor = thirdColors.get(i);
        final int backgroundColor = backgroundColors.get(i);

        final View primaryColorView = v.findViewById(R.id.dialog_theme_item_v_color_primary);
        primaryColorView.setBackgroundColor(primaryColor);

        final View secondaryColorView = v.findViewById(R.id.dialog_theme_item_v_color_secondary);
        secondaryColorView.setBackgroundColor(secondaryColor);

        final View thirdColorView = v.findViewById(R.id.dialog_theme_item_v_color_third);
        thirdColorView.setBackgroundColor(thirdColor);

        final View backgroundColorView = v.findViewById(R.id.dialog_theme_item_v_color_background);
        backgroundColorView.setBackgroundColor(backgroundColor);

        return v;
    }
}
