/*
 * Checks how TextLayouter splits text into TextBlock lines at a given width: paragraph ends,
 * breaks between words, punctuation rules in CJK text, CJK spacing from TextUtil, and where link
 * matches fall on each line. Robolectric runs with native graphics, so Paint measures real glyph
 * widths. Most cases check that joining the lines gives back the input, so no character is lost or
 * added at a break.
 */
package org.priroto.snowflake.notes.widget.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.text.util.Linkify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.util.CharacterUtils;
import org.priroto.snowflake.notes.util.LinkExtractor;
import org.priroto.snowflake.notes.util.TextUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The layout rules of the picture preview: paragraphs, line breaks, CJK spacing, link bounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayouterTest {

    /**
     * Every layout and every width() call uses a fresh paint of text size 40, so the widths
     * measured in a test match the ones the layouter uses.
     */
    private static Paint paint() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        return paint;
    }

    private static List<TextBlock> layout(String text, float width, int linkFlags) {
        // Copied into an ArrayList so the tests can index the lines and call indexOf on them.
        return new ArrayList<>(new TextLayouter(paint(), width).layout(0, text, linkFlags, null));
    }

    /**
     * A line's toString includes its trailing '\n' or space, which is why joining these strings
     * rebuilds the whole input.
     */
    private static List<String> texts(List<TextBlock> lines) {
        List<String> result = new ArrayList<>();
        for (TextBlock line : lines) {
            result.add(line.toString());
        }
        return result;
    }

    private static float width(String text) {
        return TextUtil.measureTextWidth(paint(), text);
    }

    @Test
    public void paragraphsSplitAtLineEndsAndLongOnesWrapBetweenWords() {
        // Paragraphs end at '\n' (kept on the line), not at closing punctuation.
        assertEquals(Arrays.asList("Call (me) now.\n", "\n", "Second, line"),
                texts(layout("Call (me) now.\n\nSecond, line", 10000, 0)));
        // Pins the character classes the cases below exercise: ')' closes but is no newline, '('
        // opens, ':' is a colon and '中' counts as CJK.
        assertTrue(CharacterUtils.isNewline((int) '\n') && !CharacterUtils.isNewline((int) ')'));
        assertTrue(CharacterUtils.isClosingPunct((int) ')') && CharacterUtils.isOpeningPunct((int) '('));
        assertTrue(CharacterUtils.isColon((int) ':') && CharacterUtils.isCjkChar((int) '中'));

        // A wrapped paragraph breaks after a space, every line fits, and nothing is lost.
        String text = "hello world again and again and again";
        // The extra 1 px fits "hello world " and no further word, so the text must wrap onto more
        // than two lines.
        float max = width("hello world ") + 1;
        List<TextBlock> lines = layout(text, max, 0);
        assertEquals(text, String.join("", texts(lines)));
        assertTrue(lines.size() > 2);
        for (int i = 0; i < lines.size(); i++) {
            // The width counts the trailing space, and every line but the last ends in the space
            // it broke after.
            assertTrue(lines.get(i).totalWidth() <= max);
            assertTrue(i == lines.size() - 1 || lines.get(i).toString().endsWith(" "));
        }

        // Closing punctuation and a colon stay on the line before them, opening punctuation moves
        // to the next line, also in CJK text where any character may end a line.
        String cjk = "今天下午三点开会（地点：三楼），请准时参加，谢谢。明天上午还有一个会。";
        // A width of seven ideographs plus 1 px forces a break every few characters, and some
        // breaks fall next to '（', '）', '：', '，' or '。'.
        lines = layout(cjk, width("今天下午三点开") + 1, 0);
        assertEquals(cjk, String.join("", texts(lines)));
        for (TextBlock line : lines) {
            String s = line.toString();
            // No line may start with a closing mark or a colon, or end with an opening
            // parenthesis; s is passed as the failure message.
            assertFalse(s, "，。）：".indexOf(s.charAt(0)) >= 0);
            assertFalse(s, s.endsWith("（"));
        }

        // An '@' before a digit at the break leaves the line as it is.
        lines = layout("abcdefgh@163", width("abcdefgh@") + 1, 0);
        // The width fits "abcdefgh@" and nothing more, so the break falls between '@' and '1', and
        // the expected lines show that it stays there.
        assertEquals(Arrays.asList("abcdefgh@", "163"), texts(lines));
    }

    @Test
    public void cjkTextIsSpacedFromLatinLettersAndDigits() {
        // A space goes between a CJK character and a Latin letter or digit in either direction, so
        // "中文abc" becomes "中文 abc".
        assertEquals("中文 abc 和 123 个", TextUtil.addCjkSpacing("中文abc和123个"));
        // "50%" stays together, with a space before it after "打折" and another between '%' and
        // "off".
        assertEquals("打折 50% off", TextUtil.addCjkSpacing("打折50%off"));
        // A space goes before '@' but not between '@' and the CJK character after it.
        assertEquals("邮件 @你 a @我", TextUtil.addCjkSpacing("邮件@你a@我"));
        assertEquals("plain text", TextUtil.addCjkSpacing("plain text"));
    }

    @Test
    public void linksKeepTheirBoundsOnTheirLine() {
        // A line that fits keeps the link at its char offsets.
        TextBlock single = layout("go to example.com", 10000, Linkify.WEB_URLS).get(0);
        // Only WEB_URLS were asked for, and exactly one link is found; offsets 6 and 17 frame the
        // 11 chars of "example.com" after "go to ", with the end exclusive.
        assertEquals(1, single.getLinkMatches().size());
        LinkExtractor.LinkInfo link = single.getLinkMatches().get(0);
        assertEquals(6, link.start);
        assertEquals(17, link.end);
        assertEquals("http://example.com", link.url);

        // A wrapped paragraph breaks before a link rather than inside it, and the line holding
        // the link knows its text and bounds; an emoji before it counts as one code point.
        String text = "\uD83D\uDE00 see you at http://example.com today";
        // The width stops partway into the URL, so filling by width alone would split it; the
        // expected result is that the whole URL starts a new line.
        List<TextBlock> lines = layout(text, width("\uD83D\uDE00 see you at http://exa") + 1, Linkify.WEB_URLS);
        assertEquals(text, String.join("", texts(lines)));
        TextBlock holder = null;
        for (TextBlock line : lines) {
            if (line.toString().contains("http")) {
                holder = line;
            }
        }
        // holder is the last line that contains "http", and it must begin with the complete URL.
        assertTrue(holder.toString().startsWith("http://example.com"));
        LinkExtractor.LinkInfo match = null;
        for (LinkExtractor.LinkInfo info : holder.getLinkMatches()) {
            // Only a match with a non-empty span is kept, so an empty match on the line is
            // skipped.
            if (info.end > info.start) {
                match = info;
            }
        }
        assertEquals("http://example.com", match.url);
        assertEquals("http://example.com", match.text);
        assertEquals(0, match.start);
        // start is checked exactly, while end only needs to reach at least the end of the URL.
        assertTrue(match.end >= "http://example.com".length());
        // computeRanges is indexed like getLinkMatches, so the match's index picks its range,
        // which must also begin at the start of the line.
        assertEquals(0, holder.computeRanges().get(holder.getLinkMatches().indexOf(match)).start);
    }
}
