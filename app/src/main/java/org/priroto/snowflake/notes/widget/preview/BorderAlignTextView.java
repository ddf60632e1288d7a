/*
 * Draws text line by line itself instead of through the TextView layout, and justifies lines that
 * are nearly full by spreading the slack between glyphs. setText stores the text with CJK spacing
 * added and clears measuredHeight. The next onMeasure then takes the text style, breaks the text
 * into TextBlock lines with TextLayouter and fixes the height. onDraw draws each line plain or
 * justified and, when auto-link is on, stores per-link hit rectangles in the TextBlock, which
 * onTouchEvent tests on ACTION_DOWN.
 */
package org.priroto.snowflake.notes.widget.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewStructure;

import com.dalrira.android.memo.R;

import java.util.ArrayList;
import java.util.List;

import org.priroto.snowflake.notes.util.CharacterUtils;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.LinkExtractor;
import org.priroto.snowflake.notes.util.TextUtil;

public class BorderAlignTextView extends AppCompatTextView {

    private List<TextBlock> lines;
    private TextPaint linkPaint;
    private Paint textPaint;
    /**
     * Baseline of the first line, read from a dimension resource.
     */
    private int startY = 0;
    /**
     * 0 means lines and height must be rebuilt on the next measure.
     */
    private int measuredHeight = 0;
    private float lineSpacingExtra = 0;
    private float lineHeight = 0;
    private float lineStep = 0;
    /**
     * Width available for text inside the padding; buildLines can narrow it to the text's own
     * width.
     */
    private float contentWidth = 0;
    private float measuredWidth = 0;
    private float lineSpacingMultiplier = 1.2f;
    // No initializer: the superclass constructor already sets this through setText.
    private String textContent;

    public BorderAlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startY = (int) getResources().getDimension(R.dimen.two_side_align_view_start_y);


        textPaint = new Paint();
        textPaint.setAntiAlias(true);


        linkPaint = new TextPaint();
        linkPaint.setAntiAlias(true);
        linkPaint.setUnderlineText(true);
        linkPaint.setColor(Color.BLUE);
    }

    /**
     * Takes the text colour, size, typeface and line spacing the view has now, which a template
     * may have changed since construction.
     */
    private void applyTextStyle() {
        lineSpacingExtra = getLineSpacingExtra();
        textPaint.setColor(getTextColors().getDefaultColor());
        textPaint.setTextSize(getTextSize());
        textPaint.setTypeface(getTypeface());
        linkPaint.setTextSize(getTextSize());

        Paint.FontMetrics fm = textPaint.getFontMetrics();

        lineHeight = fm.descent - fm.top;
        // Example: top -30, descent 8 and extra 10 give lineHeight 38 and lineStep 38 + 10 * 1.2 =
        // 50.
        lineStep = lineHeight + lineSpacingExtra * lineSpacingMultiplier;
    }

    /**
     * AT_MOST and EXACTLY update the widths. UNSPECIFIED returns the stored width, which is 0 until
     * one of the others.
     */
    private int measureWidth(int widthMeasureSpec) {
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                contentWidth = measuredWidth - getPaddingStart() - getPaddingEnd();
                break;
        }
        return (int) measuredWidth;
    }

    /**
     * Records a hit rectangle in view coordinates for each link in the line, together with the
     * text to linkify on touch. Horizontal bounds are the measured widths of the line up to the
     * link's start and end, with the end clamped to the line length. With auto-link the span holds
     * the link's URL, otherwise the visible link text.
     */
    private void layoutLinks(float lineY, TextBlock tb, Canvas canvas) {

        ArrayList<LinkExtractor.LinkInfo> linkMatches = tb.getLinkMatches();
        String lineText = tb.toString();
        char[] lineChars = lineText.toCharArray();
        Spannable[] spans = new Spannable[linkMatches.size()];
        RectF[] rects = new RectF[linkMatches.size()];

        for (int i = 0; i < linkMatches.size(); i++) {
            LinkExtractor.LinkInfo link = linkMatches.get(i);

            int linkStartX = (int) TextUtil.measureTextWidth(textPaint, String.valueOf(lineChars, 0, link.start));
            int left = linkStartX + getPaddingStart();

            int linkEndX = (int) TextUtil.measureTextWidth(textPaint, String.valueOf(lineChars, 0, (link.end > tb.textLength() ? tb.textLength() : link.end)));
            int right = linkEndX + getPaddingStart();

            if (tb.getAutoLink()) {
                spans[i] = TextUtil.toSpannable(link.url);

            } else {
                spans[i] = TextUtil.toSpannable(lineText.substring(link.start, link.end));
            }

            // Example: lineY 100, lineStep 50, extra 10, multiplier 1.2 and top padding 0 give top
            // 100 - 50 + 24 = 74 and bottom 112.
            float top = lineY - lineStep + lineSpacingExtra * lineSpacingMultiplier * 2 + getPaddingTop();
            float bottom = lineY + lineSpacingExtra * lineSpacingMultiplier + getPaddingTop();

            RectF rect = new RectF(left, top, right, bottom);
            rects[i] = rect;
        }
        tb.setLinkLayout(rects, spans);
    }

    /**
     * Draws the line as one string from the start padding. With auto-link on, it then redraws each
     * link's characters over it with the underlined blue paint at their measured offset.
     */
    private void drawPlainLine(Canvas canvas, float lineY, TextBlock tb) {
        float startX = getPaddingStart();


        // startsWithSpace is true only for auto-link blocks; their leading space is pulled left by
        // its width so the visible text starts at the padding.
        if (tb.startsWithSpace()) {
            startX -= textPaint.measureText(" ");
        }

        canvas.drawText(tb.toString(), startX, lineY + getPaddingTop(), textPaint);

        if (hasAutoLink() && tb.hasLinks()) {
            ArrayList<LinkExtractor.LinkInfo> linkMatches = tb.getLinkMatches();

            for (LinkExtractor.LinkInfo link : linkMatches) {
                int linkStartX = (int) TextUtil.measureTextWidth(textPaint, String.valueOf(tb.getCharCache(), 0, link.start));
                int linkLength = (link.end > tb.textLength() ? tb.textLength() : link.end) - link.start;
                canvas.drawText(tb.getCharCache(), link.start, linkLength, startX + linkStartX, lineY + getPaddingTop(), linkPaint);
                DebugLog.debug("drawLinkString: " + String.valueOf(tb.getCharCache()));
            }
        }
    }

    /**
     * Draws the line one code point at a time and spreads the difference between the target width
     * and the glyph widths over the gaps. Gaps next to a space get no extra, so the slack goes
     * between non-space neighbours. Code points inside a link range use linkPaint.
     */
    private void drawJustifiedLine(Canvas canvas, Paint textPaint, TextBlock tb, float width,float lineY) {
        int spaceCode = " ".codePointAt(0);
        int[] textCodes = tb.getCodePoints();
        ArrayList<TextBlock.Range> linkRanges = tb.computeRanges();
        float[] widths = tb.widths;
        float totalWidth = tb.totalWidth();

        boolean hasLinks = hasAutoLink() && tb.hasLinks();


        // widen the line for a trailing closing punctuation mark
        if (CharacterUtils.isClosingPunct(textCodes[textCodes.length - 1])) {
            // The mark gets 40% of its own width added to the target, so it reaches past the right
            // edge: a 20-pixel mark adds 8.
            width += (widths[widths.length - 1] * 0.4f);
        }

        float leftOffset = 0;
        // For a leading space the target widens by a space width, and x starts at minus that width
        // and one default gap, which places the space left of the padding.
        if (tb.startsWithSpace()) {
            leftOffset = textPaint.measureText(" ");
            width += leftOffset;
        }

        // Example: target 100, glyph sum 80 and 11 code points give defaultGap 2.
        float defaultGap = (width - totalWidth) / (textCodes.length - 1);
        float x = tb.startsWithSpace() ? -(leftOffset + defaultGap) : 0;

        // count transitions between spaces and non-space characters
        int spaceNumber = 0;
        for (int i = 0; i < textCodes.length - 1; i++) {
            if ((textCodes[i] != spaceCode && textCodes[i + 1] == spaceCode)
                    || (textCodes[i] == spaceCode && textCodes[i + 1] != spaceCode)) {
                spaceNumber++;
            }
        }
        // Example: "ab cd" has 2 transitions, so slack 10 gives extraGap 10 / (5 - 1 - 2) = 5,
        // which goes into the a-b and c-d gaps.
        float extraGap = (spaceNumber == 0) ? defaultGap : ((width - totalWidth) / (textCodes.length - 1 - spaceNumber));

        for (int i = 0; i < textCodes.length; i++) {
            boolean isLink = false;
            if (hasLinks) {
                for (TextBlock.Range range : linkRanges) {
                    if ((i >= range.start && i < range.end) && (range.end > range.start)) {
                        isLink = true;
                    }
                }
            }

            Paint drawPaint = isLink ? this.linkPaint : textPaint;
            char[] ch = Character.toChars(textCodes[i]);

            canvas.drawText(ch, 0, ch.length, x + getPaddingStart(), lineY + getPaddingTop(), drawPaint);
            // A code point at a space boundary advances only by its width, and any other one also
            // gets extraGap. The last code point compares with -1, which is never a space.
            if ((textCodes[i] != spaceCode && (i < textCodes.length - 1 ? textCodes[i + 1] : -1) == spaceCode)
                    || (textCodes[i] == spaceCode && ((i < textCodes.length - 1 ? textCodes[i + 1] : -1)) != spaceCode)) {
                x += widths[i];
            } else {
                x = x + extraGap;
                x += widths[i];
            }
        }
    }

    private boolean hasAutoLink() {
        return getAutoLinkMask() != 0;
    }


    /**
     * Computes lines times lineStep plus vertical padding: 3 lines, lineStep 50 and padding 8 and
     * 8 give 166. An AT_MOST or EXACTLY spec replaces this with the spec size, so only UNSPECIFIED
     * keeps the computed height.
     */
    private int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        int result = 0;
        if (lines != null && lines.size() > 0) {
            result = (int) (lines.size() * lineStep + getPaddingBottom() + getPaddingTop());
        }
        if (mode == MeasureSpec.AT_MOST) {
            result = size;
        } else if (mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }

    /**
     * Needs contentWidth from measureWidth first. When TextUtil.exceedsWidth reports that the text
     * does not exceed contentWidth, contentWidth narrows to the text's own width, and the
     * lineRatio test in onDraw then compares against that width. postInvalidate requests a redraw
     * with the new lines.
     */
    private void buildLines() {
        applyTextStyle();
        if (!TextUtil.exceedsWidth(textPaint, textContent, contentWidth)) {
            contentWidth = TextUtil.measureTextWidth(textPaint, textContent);
        }

        DebugLog.debug("formatAndDrawLine :" + getWidth() + "   height:" + getHeight());

        TextLayouter layouter = new TextLayouter(textPaint, contentWidth);
        lines = layouter.layout(0, textContent, getAutoLinkMask(), null);

        postInvalidate();
    }

    /**
     * toString drops any spans of the content. Zeroing measuredHeight makes the requested layout
     * rebuild the lines.
     */
    private void setTextContent(CharSequence content) {
        String preprocessedContent = content.toString();
        preprocessedContent = TextUtil.addCjkSpacing(preprocessedContent);
        textContent = preprocessedContent;
        measuredHeight = 0;
        requestLayout();
    }

    /**
     * Walks the lines from startY, advancing lineStep per line; blank lines only advance. A line
     * that fills under 90% of contentWidth, or one that TextUtil.containsOtherScriptLetter flags,
     * is drawn plain; the others are justified. Example: totalWidth 80 of contentWidth 100 gives
     * ratio 0.8, so the line is drawn plain.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float lineY = startY;
        int numLines = lines.size();
        if (lines != null && numLines > 0) {

            for (int i = 0; i < numLines; i++) {
                TextBlock tb = lines.get(i);

                String lineText = tb.toString();
                String nextLineText = (i < numLines - 1) ? lines.get(i + 1).toString() : "";

                if (TextUtils.isEmpty(lineText.trim())) {
                    lineY += lineStep;
                } else {
                    float lineRatio = tb.totalWidth() / contentWidth;

                    boolean isPlainText = false;

                    if (lineRatio < 0.9f || TextUtil.containsOtherScriptLetter(tb.getCodePoints())) {
                        isPlainText = true;
                    } else {
                        isPlainText = false;
                    }

                    if (isPlainText) {
                        this.drawPlainLine(canvas, lineY, tb);
                    } else {
                        this.drawJustifiedLine(canvas, textPaint, tb, contentWidth, lineY);
                    }

                    if (hasAutoLink() && tb.hasLinks()) {
                        // Link hit rectangles are rebuilt on each draw, so onTouchEvent tests the
                        // positions of the latest frame.
                        layoutLinks(lineY, tb, canvas);
                    }

                    lineY = (lineText.endsWith("\n") && !TextUtils.isEmpty(nextLineText.trim())) ? lineY + lineStep : lineY + lineStep;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);

        // Lines and height are computed only while measuredHeight is 0, which each new text sets.
        // The bottom offset is added once.
        if (measuredHeight == 0) {
            buildLines();
            measuredHeight = measureHeight(heightMeasureSpec);

            measuredHeight = (int) (measuredHeight + getResources().getDimension(R.dimen.two_side_align_view_bottom_offset));
        }
        setMeasuredDimension(width, measuredHeight);
    }

    /**
     * Puts nothing into the structure and does not call the superclass, so the view's text is not
     * reported there.
     */
    @Override
    public void onProvideStructure(ViewStructure structure) {
    }

    /**
     * On ACTION_DOWN with auto-link on, the first TextBlock whose stored rectangle contains the
     * touch and whose span Linkify resolves has its ClickableSpan clicked. Returning false then
     * means the rest of that gesture is not delivered to this view. Every other case goes to the
     * superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hasAutoLink()) {
                    float x = event.getX();
                    float y = event.getY();

                    for (TextBlock tb : lines) {
                        int eventLinkIndex = tb.linkAt(x, y);
                        ClickableSpan span = eventLinkIndex != -1 ? tb.clickableSpanAt(eventLinkIndex) : null;
                        if (span != null) {
                            span.onClick(this);
                            return false;
                        }
                    }
                }
                // no link was hit: fall through to the default handling
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    /**
     * Does not call the superclass, so this call leaves TextView's own text unchanged and ignores
     * the buffer type; only textContent drives layout and drawing.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        setTextContent(text);
    }

}
