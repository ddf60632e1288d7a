/*
 * Holds one laid-out line: its code points, one width per code point and the link matches found in
 * it. BorderAlignTextView reads these to draw, then fills in hit rectangles and link texts for
 * touch handling. toString and getCharCache build their values from codePoints on the first call
 * and keep them, so codePoints must be set before either is called and not replaced afterwards.
 */
package org.priroto.snowflake.notes.widget.preview;

import android.graphics.RectF;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;

import java.util.ArrayList;

import org.priroto.snowflake.notes.util.LinkExtractor;
import org.priroto.snowflake.notes.widget.Offset;

public class TextBlock {

    /**
     * Sum of widths, filled on the first totalWidth call; a sum of 0 is recomputed on each call.
     */
    private float cachedWidth = 0;
    /**
     * One width per code point, indexed like codePoints; drawJustifiedLine advances x by these.
     */
    public float[] widths;
    private ArrayList<Offset> highlightRanges = new ArrayList<>();
    private RectF[] linkRects = null;
    private boolean autoLink = false;
    private char[] charCache = null;
    public int[] codePoints = null;
    private String text = null;
    private ArrayList<LinkExtractor.LinkInfo> linkMatches = new ArrayList<>();
    private ArrayList<Range> ranges = new ArrayList<>();
    private Spannable[] spans = null;


    public float totalWidth() {
        if (widths == null || widths.length == 0) {
            return 0;
        }
        if (cachedWidth == 0) {
            for (float w : widths) {
                cachedWidth += w;
            }
        }
        return cachedWidth;
    }

    /**
     * Returns the index of the first stored rectangle containing the point, or -1 when none does
     * or no layout was set. The index matches the spans array given to setLinkLayout.
     */
    public int linkAt(float x, float y) {
        if (linkRects != null) {
            for (int i = 0; i < linkRects.length; i++) {
                RectF rect = linkRects[i];
                if (rect.contains(x, y)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Linkify on the stored span text provides the click target. Returns null when no spans are
     * set or Linkify finds no link in the span text.
     */
    public ClickableSpan clickableSpanAt(int index) {
        if (spans == null || spans.length < 1) {
            return null;
        }
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(spans[index]);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        ClickableSpan[] clickableSpans = spannable.getSpans(0, spannable.length(), ClickableSpan.class);

        return clickableSpans.length > 0 ? clickableSpans[0] : null;
    }

    public void addHighlightRanges(ArrayList<Offset> newRanges) {
        highlightRanges.addAll(newRanges);
    }

    public void addLinkMatch(LinkExtractor.LinkInfo match) {
        linkMatches.add(match);
    }

    public void addHighlightRange(Offset range) {
        highlightRanges.add(range);
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    public void setLinkLayout(RectF[] linkRects, Spannable[] spans) {
        this.spans = spans;
        this.linkRects = linkRects;
    }

    public boolean getAutoLink() {
        return autoLink;
    }

    public boolean startsWithSpace() {
        return getAutoLink() && toString().startsWith(" ");
    }

    public ArrayList<LinkExtractor.LinkInfo> getLinkMatches() {
        return linkMatches;
    }

    /**
     * Converts each match's char offsets into code-point indices for drawJustifiedLine: start is
     * the code-point count before the char start, and end adds the match's char length. Example: a
     * surrogate pair before a match at chars 2 to 6 gives the range 1 to 5. The same list is
     * cleared and refilled on each call.
     */
    public ArrayList<Range> computeRanges() {
        ranges.clear();

        for (LinkExtractor.LinkInfo match : linkMatches) {

            int start = match.start;
            int end = match.end;

            Range range = new Range();
            range.start = toString().codePointCount(0, start);
            range.end = range.start + (end - start);
            ranges.add(range);
        }
        return ranges;
    }

    public boolean hasLinks() {
        return !linkMatches.isEmpty();
    }

    public char[] getCharCache() {
        if (charCache == null) {
            charCache = toString().toCharArray();
        }
        return charCache;
    }

    public int[] getCodePoints() {
        return codePoints;
    }

    public int textLength() {
        return toString().length();
    }

    @Override
    public String toString() {
        if (text == null) {
            text = new String(codePoints, 0, codePoints.length);
        }
        return text;
    }

    public static class Range {
        public int start;
        public int end;
    }


}
