package org.priroto.snowflake.notes.util;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spannable;

import com.dalrira.android.memo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.priroto.snowflake.notes.NotesApplication;

public class TextUtil {

    /**
     * The locale comes from system resources, not the app. " with" is added only for English and
     * only when the string is exactly "Share".
     */
    public static String getShareLabel() {
        String shareWithLabel = NotesApplication.getAppContext().getString(R.string.share);
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0) : Resources.getSystem()
                .getConfiguration().locale;
        if (Locale.US.getLanguage().equals(locale.getLanguage()) && "Share".equals(shareWithLabel)) {
            shareWithLabel += " with";
        }
        return shareWithLabel;
    }

    public static ArrayList<LinkExtractor.LinkInfo> extractLinks(String text, int mask) {
        return LinkExtractor.extractLinks(text, mask);
    }

    public static Spannable toSpannable(String string) {
        return Spannable.Factory.getInstance().newSpannable(string);
    }

    /**
     * Gets number of trailing newlines for a given string.
     */
    public static int countTrailingNewlines(CharSequence text) {
        return countTrailingChars(text, '\n');
    }

    /**
     * Trims trailing characters specified.
     * 
     * @param text
     *            input string from which to trim trailing characters
     * @param toRemove
     *            input chars to be trimmed
     * @param cursorPos
     *            index from which trailing characters may be trimmed;
     *            characters before it are kept.
     * @return
     *            string without the trimmed trailing characters.
     */
    public static CharSequence trimTrailingChar(CharSequence text, char toRemove, final int cursorPos) {
        // Characters before cursorPos are never trimmed, and a negative cursorPos counts as 0.
        // Example: "ab\n\n\n" with cursorPos 3 gives "ab\n".
        int minTrimIndex = Math.max(cursorPos, 0);

        int trailingChars = 0;
        int length = text.length();
        for (int i = length - 1; i >= 0 && text.charAt(i) == toRemove && i >= minTrimIndex; i--) {
            trailingChars++;
        }

        return text.subSequence(0, length - trailingChars);
    }

    /**
     * Similar to {@link #trimTrailingChar(CharSequence, char, int)} but allows set of characters for trimming.
     */
    public static CharSequence trimTrailingCharSet(CharSequence text, final int cursorPos, char... charsToTrim) {
        int minTrimIndex = Math.max(cursorPos, 0);
        int trailingChars = 0;

        // Sorts the caller's array in place, because binarySearch needs it sorted.
        Arrays.sort(charsToTrim);

        int length = text.length();
        for (int i = length - 1; i >= 0
                && i >= minTrimIndex
                && Arrays.binarySearch(charsToTrim, text.charAt(i)) >= 0; i--) {
            trailingChars++;
        }

        return text.subSequence(0, length - trailingChars);
    }
    

    /**
     * Count a chain of trailing characters for a given string.
     *
     * @param charToCount
     *            character to count
     * @param str
     *            string containing chars
     * @return
     *            count of trailing characters
     */
    private static int countTrailingChars(CharSequence str, char charToCount) {
        int count = 0;
        int length = str.length();
        // Stops at the first different character. Empty text gives 0.
        for (int i = length - 1; i >= 0 && str.charAt(i) == charToCount; i--) {
            count++;
        }
        return count;
    }
    
    
    
    /**
     * Checks whether the code points contain a letter that is neither Latin nor CJK.
     */
    public static boolean containsOtherScriptLetter(int[] codePoints) {
        // True at the first letter that CharacterUtils treats as neither Latin nor CJK. An empty
        // array gives false.
        boolean hasLetter = false;

        for (int codePoint : codePoints) {
            if (Character.isLetter(codePoint) && !CharacterUtils.isLatinLetterCodePoint(codePoint) && !CharacterUtils.isCjkCodePoint(codePoint)) {
                hasLetter = true;
                break;
            }
        }
        return hasLetter;
    }

    public static int[] toCodePoints(String s) {
        int length = s.length();

        // Sized by code points, so a surrogate pair fills one slot. "a" plus one supplementary
        // character has length 3 but gives 2 entries.
        int codePoints[] = new int[s.codePointCount(0, s.length())];
        int codePointOffset = 0;
        for (int i = 0; i < length;) {
            int codePoint = s.codePointAt(i);
            codePoints[codePointOffset] = codePoint;
            i = s.offsetByCodePoints(i, 1);
            codePointOffset++;
        }

        return codePoints;
    }

    public static boolean exceedsWidth(Paint paint, String string, float maxWidth) {
        boolean result = false;

        int codePoints[] = toCodePoints(string);
        float accWidth = 0;
        for (int c : codePoints) {
            final float size = CharacterUtils.measureCharSize(paint, c);
            // Stops summing as soon as the running width passes maxWidth. A width exactly equal to
            // maxWidth does not count as exceeding.
            if ((accWidth += size) > maxWidth) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static float measureTextWidth(Paint paint, String string) {
        float result = 0.f;

        int codePoints[] = toCodePoints(string);
        for (int c : codePoints) {
            result += CharacterUtils.measureCharSize(paint, c);
        }

        return result;
    }

    /**
     * Compares strings after removing the given sequences from both.
     * 
     * @param sequencesToIgnore
     *            - sequences of chars to remove before comparison
     * @return
     *            true if strings equals by rule specified
     */
    public static boolean equalsIgnoringSequences(String first, String second, CharSequence... sequencesToIgnore) {
        String strippedFirst = first;
        String strippedSecond = second;
        // Sequences are removed in the order given, from both strings. With "-" and " ", "1-2 3"
        // equals "123".
        for (CharSequence sequence : sequencesToIgnore) {
            strippedFirst = strippedFirst.replace(sequence, "");
            strippedSecond = strippedSecond.replace(sequence, "");
        }
        return strippedFirst.equals(strippedSecond);
    }

    public static String addCjkSpacing(String inputText) {
        final char[] chars = inputText.toCharArray();
        final int charsCount = chars.length;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < charsCount; ++i) {
            // At the ends, the neighbours repeat the nearest real character: prevChar is chars[0]
            // at the start, and nextChar and nnextChar repeat the last one. Lookups never leave
            // the array, and empty input gives "".
            final char prevChar = chars[i - 1 < 0 ? 0 : i - 1];
            final char currChar = chars[i];
            final char nextChar = i + 1 < charsCount ? chars[i + 1] : currChar;
            final char nnextChar = i + 2 < charsCount ? chars[i + 2] : nextChar;
            builder.append(currChar);

            if (shouldInsertSpace(prevChar, currChar, nextChar, nnextChar))
                builder.append(' ');
        }

        return builder.toString();
    }

    /**
     * Decides whether a space is inserted after the current character.
     */
    private static boolean shouldInsertSpace(char prevChar, char currChar, char nextChar, char nnextChar) {
        // A space follows the current character for CJK then letter or digit, letter or digit then
        // CJK, CJK then '@', Latin letter then '@' then CJK, and digit then '%' when no space
        // follows. "50%off" becomes "50% off". A final "50%" also gets a trailing space, because
        // nextChar repeats the '%'.
        return CharacterUtils.isCjkChar(currChar) && CharacterUtils.isLetterOrDigit(nextChar) ||
        CharacterUtils.isLetterOrDigit(currChar) && CharacterUtils.isCjkChar(nextChar) ||
        CharacterUtils.isCjkChar(currChar) && nextChar == '@' ||
        CharacterUtils.isLatinLetter(currChar) && nextChar == '@' && CharacterUtils.isCjkChar(nnextChar) ||
        currChar == '%' && Character.isDigit(prevChar) && nextChar != ' ';
    }
    
    /**
     * Escapes HTML special characters, spaces and newlines.
     */
    public static String escapeHtml(String text) {
        // '&' goes first so the entities added after it are not escaped again. Newlines become the
        // custom token "&brnn;", and single quotes are left as they are.
        return text.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace(" ", "&nbsp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\n", "&brnn;");
    }
    
    /**
     * Reverts the escaping done by {@link #escapeHtml(String)}.
     */
    public static String unescapeHtml(String text) {
        // "&amp;" is decoded after the other entities and the newline token, so "&amp;lt;" becomes
        // "&lt;", not "<", and "&amp;brnn;" becomes "&brnn;", not a newline.
        return text.replace("&quot;", "\"")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&brnn;", "\n")
            .replace("&amp;", "&");
    }
}
