/*
 * Wraps a fixed text and colours the matches of a keyword with ForegroundColorSpans. Matching runs
 * on lower-cased copies of the text and keyword. The offsets found are placed either on a fresh
 * SpannableString kept in result, or on a spannable the caller passes in.
 */
package org.priroto.snowflake.notes.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

/**
 * Colours every occurrence of a keyword in a text, ignoring case. Either setHighlight then build,
 * apply(keyword, color) then getResult, or apply(spannable, keyword, color) on a spannable that
 * holds the same text.
 */
public class HighlightText {

    private final String text;
    /**
     * Null until the first apply; until then getResult falls back to an unstyled copy of the text.
     */
    private Spannable result;

    public HighlightText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setHighlight(String keyword, int color) {
        apply(keyword, color);
    }

    public CharSequence build() {
        return getResult();
    }

    public void apply(String keyword, int color) {
        result = apply(new SpannableString(text), keyword, color);
    }

    /**
     * Spans the occurrences of the keyword in this text on the given spannable.
     */
    public Spannable apply(Spannable spannable, String keyword, int color) {
        if (!TextUtils.isEmpty(keyword)) {
            String lowerText = text.toLowerCase(Locale.ROOT);
            String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
            // Matches that would run past the end of a shorter spannable are skipped, so no span
            // is set out of its range.
            int end = Math.min(lowerText.length(), spannable.length());
            int start = lowerText.indexOf(lowerKeyword);
            while (start >= 0 && start + lowerKeyword.length() <= end) {
                spannable.setSpan(new ForegroundColorSpan(color), start, start + lowerKeyword.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after each match, so matches never overlap. In "aaaa" the
                // keyword "aa" spans 0-2 and 2-4, and "Ab ab" with "AB" gives 0-2 and 3-5.
                start = lowerText.indexOf(lowerKeyword, start + lowerKeyword.length());
            }
        }
        return spannable;
    }

    /**
     * The highlighted text; the plain text before apply.
     */
    public Spannable getResult() {
        return result != null ? result : new SpannableString(text);
    }
}
