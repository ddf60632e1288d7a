/*
 * Classifies characters and code points for line breaking and text measurement. Punctuation
 * lookups scan fixed arrays, CJK checks use Unicode blocks or a char range, and Tibetan checks use
 * a char range or two mark characters. The int overloads convert through Character.toChars, and
 * most of them return false for supplementary code points. canBreakAfter combines the
 * closing-punctuation, whitespace and unified-Hanzi tests, and measureCharSize uses the XML-range
 * test to choose between line height and glyph width.
 */
package org.priroto.snowflake.notes.util;

import android.graphics.Paint;

public class CharacterUtils {

    private static final char NEWLINE = '\n';

    /**
     * Matched by isOpeningPunct. Besides brackets and opening quotes, it holds the fullwidth pound
     * and yen signs.
     */
    private static final char[] openingPunctuationChars = new char[] {
            '(', '[', '{', '‘', '“', '〈', '《', '「', '『', '【', '〔', '〖', '（', '［', '｛', '￡', '￥'
    };

    /**
     * Holds the fullwidth colon and the Tibetan mark that also appears in tibetanMarkChars. The
     * ASCII colon is not here; colonChars covers it.
     */
    private static final char[] closingPunctuationChars = new char[]{
            '%', ')', ']', '}','’', '”', '〉', '》', '」', '』', '】', '〕', '〗','）', '］', '｝', ',', '，', '.', '。', '?', '!','？', '！', ';', '；', '：', '、', '་',
    };

    private static final char[] colonChars = new char[]{
            ':',
    };

    private static final char[] tibetanMarkChars = new char[]{
            '།','་',
    };



    public static boolean isColon(char c) {
        for (char candidate : colonChars) {
            if (c == candidate) {
                return true;
            }
        }
        return false;
    }

    public static boolean isColon(int codePoint) {
        // Character.toChars throws IllegalArgumentException for negative values or values above
        // 0x10FFFF. A supplementary code point yields two chars and so gives false.
        char[] chars = Character.toChars(codePoint);
        if (chars != null && chars.length <= 1) {
            return isColon(chars[0]);
        }
        return false;
    }

    public static boolean isTibetanBreakMark(int codePoint) {
        String str = new String(Character.toChars(codePoint));
        // Both marks are single BMP chars, so this is true only when the code point equals one of
        // them.
        if(str.contains("།") || str.contains("་")) {
            return true;
        } else {
            return false;
        }
    }

    //to judge chinese region symbol
    private static boolean isCjkBlock(Character.UnicodeBlock block) {
        // GENERAL_PUNCTUATION covers curly quotes, dashes and the ellipsis, so isCjkChar gives
        // true for '“' even in Latin text.
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||

                // compatibility ideographs
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||

                // Extensions A+B
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||

                // symbols and punctuation
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||

                // fullwidth ASCII variants and punctuation
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                block == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    public static boolean isOpeningPunct(char c) {
        for (char candidate : openingPunctuationChars) {
            if (c == candidate) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOpeningPunct(int codePoint) {
        char[] chars = Character.toChars(codePoint);
        if (chars != null && chars.length <= 1) {
            return isOpeningPunct(chars[0]);
        }
        return false;
    }

    public static boolean isClosingPunct(char c) {
        for (char candidate : closingPunctuationChars) {
            if (c == candidate) {
                DebugLog.debug("isEndPun" + "isEndPuntrue");
                return true;
            }
        }

        return false;
    }

    public static boolean isClosingPunct(int codePoint) {
        // Unlike the char overload, this logs every call before the lookup.
        char[] chars = Character.toChars(codePoint);

        DebugLog.debug("isEndPun" + "isStartPun: String:  "+String.valueOf(chars));

        if (null != chars && chars.length <= 1) {
            return isClosingPunct(chars[0]);
        }
        return false;
    }

    public static boolean isNewline(char c) {
        return c == NEWLINE;
    }

    public static boolean isNewline(int codePoint) {
        char[] chars = Character.toChars(codePoint);
        DebugLog.debug("isEndPun" + "inCodePoint len: "+chars.length+String.valueOf(chars));
        if (null != chars && chars.length <= 1) {
            return isNewline(chars[0]);
        }
        return false;
    }

    public static boolean isCjkChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return isCjkBlock(block);
    }

    public static boolean isCjkChar(int codePoint) {
        char[] chars = Character.toChars(codePoint);
        if (null != chars && chars.length <= 1) {
            return isCjkChar(chars[0]);
        }
        return false;
    }

    public static boolean isCjkUnifiedChar(char c) {
        // This range is narrower than the block test. For example, '。' (0x3002) gives false here
        // but true from isCjkChar.
        return (c >= 0x4e00 && c <= 0x9fa5);
    }

    public static boolean isCjkCodePoint(int codePoint) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        return isCjkBlock(block);
    }

    //judge if the char is Tibetan
    public static boolean isTibetanChar(char c) {
        // The range is the whole Tibetan block, 0x0F00 to 0x0FFF, including its marks and digits.
        return (c >= 0x0f00 && c <= 0x0fff);
    }

    public static boolean isCjkUnifiedCodePoint(int codePoint) {
        // For a supplementary code point the first char is a high surrogate (0xD800 to 0xDBFF),
        // outside the range. An Extension B ideograph therefore gives false here but true from
        // isCjkCodePoint.
        return isCjkUnifiedChar(Character.toChars(codePoint)[0]);
    }

    public static boolean isLatinLetter(char c) {
        return (c >= 'A' && c <= 'Z') ||
                (c >= 'a' && c <= 'z');
    }

    public static boolean isTibetanCodePoint(int codePoint) {
        return isTibetanChar(Character.toChars(codePoint)[0]);
    }

    public static boolean isLatinLetterCodePoint(int codePoint) {
        return isLatinLetter(Character.toChars(codePoint)[0]);
    }

    public static boolean isLetterOrDigit(char c) {
        // Character.isDigit accepts any Unicode decimal digit, such as fullwidth '１', but the
        // letter test accepts ASCII letters only.
        return (isLatinLetter(c) || Character.isDigit(c));
    }

    public static boolean isLetterOrDigitCodePoint(int codePoint) {
        return isLetterOrDigit(Character.toChars(codePoint)[0]);
    }

    /**
     * True for code points outside the XML 1.0 character ranges: control characters below 0x20
     * other than tab, newline and carriage return, surrogates, U+FFFE, U+FFFF and values above
     * U+10FFFF. NUL is the exception and gives false. Printable characters give false.
     */
    public static boolean isOutsideXmlCharRange(int codePoint) {
        // Trace for 0x01: the first four tests pass, then below 0x20, below 0xE000 and below
        // 0x10000 all hold, so it gives true. For 'A' (0x41), the third clause fails, so it gives
        // false. For 0xFFFE, above 0xD7FF, above 0xFFFD and below 0x10000 all hold, so it gives
        // true.
        return (codePoint != 0 &&
                codePoint != '\t' &&
                codePoint != '\n' &&
                codePoint != '\r' &&
                (codePoint < 0x20 || codePoint > 0xd7ff) &&
                (codePoint < 0xe000 || codePoint > 0xfffd) &&
                (codePoint < 0x10000 || codePoint > 0x10ffff));
    }

    /**
     * The default size is the line height from ascent to descent. Single-char code points that
     * isOutsideXmlCharRange accepts use their measured advance width instead.
     */
    public static float measureCharSize(Paint paint, int codePoint) {

        // Ascent is negative, so descent minus ascent is the positive full line height.
        float charSize = paint.descent() - paint.ascent();

        // The measured width is used when the code point is one char and isOutsideXmlCharRange
        // returns false. For example, 'A' gets its advance width, while 0x01 or a supplementary
        // emoji keeps the line height.
        if (charCount(codePoint) == 1 && !isOutsideXmlCharRange(codePoint)) {
            float[] widths = new float[1];
            paint.getTextWidths(String.valueOf(Character.toChars(codePoint)), widths);
            charSize = widths[0];
        }

        return charSize;
    }

    public static int charCount(int cp) {
        return Character.charCount(cp);
    }

    // a line may break after closing punctuation, whitespace or a Hanzi
    public static boolean canBreakAfter(int cp) {
        // For example, '，' passes through the closing test, a space through whitespace, and '中'
        // (0x4E2D) through the Hanzi range. 'a' gives false, so Latin words break only at spaces
        // or punctuation. Opening punctuation never allows a break after it.
        boolean isEndPun = isClosingPunct(cp);
        boolean isWS = Character.isWhitespace(cp);
        boolean isHanzi = isCjkUnifiedCodePoint(cp);

        DebugLog.debug("CharacterUtils" + "isEndPun:"+isEndPun+"  isWS:"+isWS+"   isHZ:"+isHanzi);

        return (isEndPun  ||
                isWS  ||
                isHanzi);
    }
}
