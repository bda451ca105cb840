package org.cylerix.dk.qrdog.shared;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts an edit while the resulting text matches the pattern or can still become a match when
 * more characters are typed; any other edit is refused and the field keeps its text.
 */
public class PartialRegexInputFilter implements InputFilter {
    private final Pattern pattern;

    public PartialRegexInputFilter(String regex, boolean ignoreCase) {
        pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = pattern.matcher(result);
        if (matcher.matches() || matcher.hitEnd()) {
            return null;
        }
        return dest.subSequence(dstart, dend);
    }
}
