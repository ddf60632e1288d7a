/*
 * Parses note content into TEXT blocks and IMAGE blocks, using inline tags of the form img w= h=
 * alt= src=, and sizes those blocks so image rows line up with the text line grid. The constructor
 * and updateViews derive the shared metrics from the TextView font and a background drawable's
 * height. The metrics are lineHeight, paddingTop, lineSpacing and contentOffset, and every other
 * method reads them. splitIntoLines breaks TEXT blocks into TEXT_LINE items using a DynamicLayout
 * with the TextView's paint and width. mergeTextLines rebuilds blocks from those lines. The layout
 * methods write the computed heights into each block's lineOffset and into the item view's padding
 * and layout params.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;

/**
 * 文本和图片混排的文档内容解析和布局助手类
 */
public class NoteContentLayoutHelper {

    public enum BlockType {
        IMAGE,
        TEXT,
        TEXT_LINE,
    }

    private TextView textView;
    private ImageView imageView;
    /**
     * Full glyph box height, from the font metrics top to bottom.
     */
    private int textHeight;
    /**
     * Height between ascent and descent, which is smaller than textHeight.
     */
    private int textRealHeight;
    /**
     * The grid unit for every alignment calculation, taken from the drawable's height rather than
     * from the font.
     */
    private int lineHeight;
    private int paddingTop;
    private int lineSpacing;
    private boolean portrait = true;
    private final int targetImageHeight;
    private final int targetImageWidth;
    /**
     * Vertical distance from the row top to the text, equal to paddingTop plus the gap between the
     * full glyph box and the ascent-descent span.
     */
    private int contentOffset;
    private int screenWidth;

    private Context context;

    public NoteContentLayoutHelper(Context context, TextView textView, ImageView imageView) {
        this.context = context;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.textView = textView;
        this.imageView = imageView;
        Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
        textHeight = Math.abs(metrics.top - metrics.bottom);
        textRealHeight = Math.abs(metrics.ascent - metrics.descent);
        lineHeight = NoteUtil.getDrawableHeight(context, R.drawable.detail_dummy_middle);
        // Example: textHeight 40, lineHeight 80 and a padding dimension of 20 give (1 - 0.5) / 2 *
        // 20 = 5.
        paddingTop = (int) ((1.0f - (float) textHeight / lineHeight) / 2.0f * context.getResources().getDimensionPixelSize(R.dimen.detail_notes_padding_top));
        // With lineHeight 80 and textRealHeight 34 this gives 46.
        lineSpacing = lineHeight - textRealHeight;
        targetImageWidth = context.getResources().getDimensionPixelSize(R.dimen.detail_notes_pic_target_width);
        targetImageHeight = context.getResources().getDimensionPixelSize(R.dimen.detail_notes_pic_target_height);
        // Continuing the example: 5 + 40 - 34 = 11.
        contentOffset = paddingTop + textHeight - textRealHeight;
        DebugLog.verbose("mTextHeight=" + textHeight + "  mTextRealHeight=" + textRealHeight
                + " mPaddingTop=" + paddingTop + " mLineHeight=" + lineHeight + " mLineSpacing=" + lineSpacing);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //fixme TODO:目前拿不到横竖屏的状态，默认为竖屏
            portrait = false;
            portrait |= true;
        }
        Log.d("t24", "orientation ======================= " + context.getResources().getConfiguration().orientation);

    }

    /**
     * Stores a TEXT block's pixel height in its lineOffset as its wrapped line count times
     * lineHeight, not the layout's own height. Empty text stores 0, and blocks of other types are
     * left untouched.
     */
    private void measureTextBlock(NoteLineItem block) {
        int measuredHeight = 0;
        if (block.getType() == BlockType.TEXT) {
            if (!TextUtils.isEmpty(block.getSource())) {
                int width = textView.getMeasuredWidth();
                if (width <= 0) {
                    width = screenWidth;//这里不准确，后期需要处理好
                }
                DynamicLayout dynamicLayout = new DynamicLayout(block.getSource(), textView.getPaint(),
                        width - textView.getPaddingStart() - textView.getPaddingEnd(),
                        Layout.Alignment.ALIGN_NORMAL,
                        textView.getLineSpacingMultiplier(),
                        textView.getLineSpacingExtra(),
                        textView.getIncludeFontPadding());
                // Example: text that wraps to 3 lines with lineHeight 80 measures 240.
                measuredHeight = dynamicLayout.getLineCount() * getLineHeight();
            }
            block.setLineOffset(measuredHeight);
        }
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * 调整图片块的高度和上下边距，使其与文本行对齐
     *
     * @param contentView 显示文档的view item
     * @param block       文档中的item block
     * @return 该图片的高度
     */
    public int layoutImageBlock(View contentView, NoteLineItem block) {
        int height = 0;
        if (contentView != null) {
            // A null block is read from the view's tag. If there is no tag either, 0 is returned
            // and the view is not changed.
            if (block == null) {
                block = (NoteLineItem) contentView.getTag();
                if (null == block) {
                    return height;
                }
            }
            View imageContent = contentView.findViewById(R.id.detail_note_image_content);
            View realImageView = contentView.findViewById(R.id.detail_note_image);
            View realBlurImageView = contentView.findViewById(R.id.detail_note_image_blur);
            // Outside portrait the measured height stands in for the width. An unmeasured view,
            // where this is 0 or less, falls back to the target width.
            int viewWidth = portrait ? imageView.getMeasuredWidth() : imageView.getMeasuredHeight();  //portrait 竖屏
            if (viewWidth <= 0) {
                viewWidth = targetImageWidth;
            }

            // Example: view width 1000 and a 2000x1500 image give 750, which is then capped at
            // targetImageHeight. A width of 0 makes the float division infinite. A height of 0
            // then gives NaN, which casts to 0, so the stored height is used.
            float scaledHeight = (float) viewWidth / block.getWidth() * block.getHeight();
            int imageHeight = (int) scaledHeight;
            if (imageHeight <= 0) {
                imageHeight = block.getHeight();
            } else if (targetImageHeight > 0 && imageHeight > targetImageHeight) {
                imageHeight = targetImageHeight;
            }
            block.setLineOffset(imageHeight);

            int contentPadding = imageContent.getPaddingTop() + imageContent.getPaddingBottom() +
                    realImageView.getPaddingTop() + realImageView.getPaddingBottom() + getContentOffset();
            int realHeight = imageHeight + contentPadding;
            // Images shorter than two lines are stretched so the row fills exactly two lines.
            // Example: lineHeight 80 and contentPadding 30 give an image height of 130 and bottom
            // padding 0.
            if (realHeight < lineHeight * 2) {
                height = lineHeight * 2 - contentPadding;
                realImageView.getLayoutParams().height = (lineHeight * 2) - contentPadding;
                realBlurImageView.getLayoutParams().height = (lineHeight * 2) - contentPadding;
                block.setLineOffset(lineHeight * 2 - contentPadding);
                contentView.setPaddingRelative(contentView.getPaddingStart(), block.getOffset(), contentView.getPaddingEnd(), 0);
            } else {
                int offsetPadding = 0;
                // The bottom gap rounds the row up to the next multiple of lineHeight. Example:
                // realHeight 250 and lineHeight 80 leave 10 over, so offsetPadding is 70.
                if (realHeight % lineHeight != 0) {
                    offsetPadding = lineHeight - realHeight % lineHeight;
                }
                int shift = 0;
                // A gap wider than contentOffset is partly moved to the top. Example:
                // contentOffset 11 and gap 70 give shift 81 / 2 - 11 = 29, so the bottom keeps 41.
                // The total padding is unchanged, so the row still ends on the grid.
                if (offsetPadding > getContentOffset()) {
                    shift = (offsetPadding + getContentOffset()) / 2 - getContentOffset();
                    offsetPadding -= shift;
                }
                // In this branch the height is the scaled and capped image height stored above.
                height = block.getLineOffset();
                realImageView.getLayoutParams().height = block.getLineOffset();
                realBlurImageView.getLayoutParams().height = block.getLineOffset();
                contentView.setPaddingRelative(contentView.getPaddingStart(), block.getOffset() + shift,
                        contentView.getPaddingEnd(), offsetPadding);
            }
        }
        return height;
    }

    /**
     * Repeats the alignment math of layoutImageBlock but reuses a stored non-zero lineOffset. It
     * returns the absolute value of the two-line height left after top padding and the padding
     * difference. The view is changed only when apply is true.
     */
    public int layoutDraggedImageBlock(View contentView, NoteLineItem block, boolean apply) {
        int dragHeight = 0;
        if (contentView != null) {
            if (block == null) {
                block = (NoteLineItem) contentView.getTag();
                if (null == block) {
                    return dragHeight;
                }
            }
            int offset = block.getOffset();
            View imageContent = contentView.findViewById(R.id.detail_note_image_content);
            View realImageView = contentView.findViewById(R.id.detail_note_image);
            View realBlurImageView = contentView.findViewById(R.id.detail_note_image_blur);
            int imageHeight = block.getLineOffset();

            // The height is computed only when none is stored yet. It uses the same scaling rule
            // as layoutImageBlock, but always with the measured width, whatever the orientation.
            if (imageHeight == 0) {
                int viewWidth = imageView.getMeasuredWidth();
                if (viewWidth <= 0) {
                    viewWidth = targetImageWidth;
                }
                float scaledHeight = (float) viewWidth / block.getWidth() * block.getHeight();
                imageHeight = (int) scaledHeight;
                if (imageHeight <= 0) {
                    imageHeight = block.getHeight();
                } else if (targetImageHeight > 0 && imageHeight > targetImageHeight) {
                    imageHeight = targetImageHeight;
                }
                Log.d("t24", "1111111111111111111"+imageHeight);
                block.setLineOffset(imageHeight);
            }

            int realHeight = imageHeight + imageContent.getPaddingTop() + imageContent.getPaddingBottom() +
                    realImageView.getPaddingTop() + realImageView.getPaddingBottom() + getContentOffset();
            // Short images keep the block's offset unchanged as top padding.
            if (realHeight < lineHeight * 2) {
                offset = block.getOffset();
            } else {
                int offsetPadding = 0;
                if (realHeight % lineHeight != 0) {
                    offsetPadding = lineHeight - realHeight % lineHeight;
                }
                // Uses the same shift as layoutImageBlock, but here it only moves the top offset
                // down.
                if (offsetPadding > getContentOffset()) {
                    int shift = (offsetPadding + getContentOffset()) / 2 - getContentOffset();
                    offset += shift;
                }
            }
            // The bottom gap minus the top gap between the container and the image, read from the
            // current layout positions. It is meaningful only after the views have been laid out.
            int gapDifference = imageContent.getBottom() - realImageView.getBottom() - (imageContent.getTop() - realImageView.getTop());
            // Example: lineHeight 80, offset 11 and gapDifference 4 give 160 - 11 - 4 = 145. The
            // image height only influences this through the shift.
            int collapsedHeight = (lineHeight * 2) - offset - gapDifference;
            if (apply) {
                realImageView.getLayoutParams().height = collapsedHeight;
                realBlurImageView.getLayoutParams().height = collapsedHeight;
                contentView.setPaddingRelative(contentView.getPaddingStart(), offset, contentView.getPaddingEnd(), 0);
            }
            dragHeight = collapsedHeight >= 0 ? collapsedHeight : -collapsedHeight;
        }
        return dragHeight;
    }

    /**
     * Empty content yields one empty TEXT block. Otherwise text before, between and after tags
     * becomes measured TEXT blocks, and each IMAGE block is preceded by a TEXT block. Tag
     * attributes must appear in the order w, h, alt, src with one separator between them, because
     * each value is cut off just before the next key.
     */
    public List<NoteLineItem> parseContent(String content) {
        List<NoteLineItem> items = new ArrayList<NoteLineItem>();
        NoteLineItem imageBlock;
        int textStart = 0;
        long startTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(content)) {
            items.add(new NoteLineItem(BlockType.TEXT, "", paddingTop, lineSpacing));
        } else {
            String regex = "<img w=.*? h=.*? alt=.*? src=.*?>";
            Pattern imagePattern = Pattern.compile(regex);
            Matcher matcher = imagePattern.matcher(content);
            String text;
            while (matcher.find()) {
                String imgTagStr = matcher.group();
                int tagStart = matcher.start();

                String wTag = "w=";
                String hTag = "h=";
                String altTag = "alt=";
                String srcTag = "src=";

                // Each start index points just past its key, and each value ends one character
                // before the next key begins.
                int wStart = imgTagStr.indexOf(wTag) + wTag.length();
                int hStart = imgTagStr.indexOf(hTag) + hTag.length();
                int altStart = imgTagStr.indexOf(altTag) + altTag.length();
                int srcStart = imgTagStr.indexOf(srcTag) + srcTag.length();


                int imageWidth = 0;
                int imageHeight = 0;
                String srcStr = "";
                String altStr = "";
                // Example: for a tag img w=640 h=480 alt=cat src=a.png, the width covers indices 7
                // to 10 and gives 640. The src value runs to the character before the closing
                // bracket and gives a.png.
                int wEnd = hStart - hTag.length() - 1;
                int hEnd = altStart - altTag.length() - 1;
                int srcEnd = srcStart - srcTag.length() - 1;
                int imgTagEnd = imgTagStr.length() - 1;

                try {
                    // A missing width stays 0. A non-numeric width throws
                    // IllegalArgumentException, which aborts parsing of the whole content.
                    if (wEnd > wStart) {
                        imageWidth = Integer.parseInt(imgTagStr.substring(wStart, wEnd));
                    }
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Parse image width NumberFormatException -> " + imgTagStr.substring(wStart, wEnd));
                }
                try {
                    if (hEnd > hStart) {
                        imageHeight = Integer.parseInt(imgTagStr.substring(hStart, hEnd));
                    }
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Parse image height NumberFormatException -> " + imgTagStr.substring(hStart, hEnd));
                }
                // Missing alt or src values leave empty strings.
                if (srcEnd > altStart) {
                    altStr = imgTagStr.substring(altStart, srcEnd);
                }
                if (imgTagEnd > srcStart) {
                    srcStr = imgTagStr.substring(srcStart, imgTagEnd);
                }

                if (textStart < tagStart) {
                    text = content.substring(textStart, tagStart);
                    NoteLineItem textBlock = new NoteLineItem(BlockType.TEXT, text, paddingTop, lineSpacing);
                    measureTextBlock(textBlock);
                    items.add(textBlock);
                }
                imageBlock = createImageBlock(srcStr, imageWidth, imageHeight);
                if (items.isEmpty() || items.get(items.size() - 1).getType() != BlockType.TEXT) {
                    items.add(createTextBlock(""));
                } else {
                    // An image that directly follows text gets no top offset of its own.
                    imageBlock.setOffset(0);
                }
                imageBlock.setAltText(altStr);
                items.add(imageBlock);
                textStart = matcher.end();
            }
            // Any text after the last tag, or the whole content when there are no tags, becomes
            // the final block.
            if (textStart < content.length()) {
                text = content.substring(textStart, content.length());
                NoteLineItem textBlock = new NoteLineItem(BlockType.TEXT, text, paddingTop, lineSpacing);
                measureTextBlock(textBlock);
                items.add(textBlock);
            }
        }
        DebugLog.verbose("parseContent used time =" + (System.currentTimeMillis() - startTime));
        return items;
    }

    /**
     * split文本块成文本行，图片块直接返回。
     *
     * @param items 文档块
     * @return 文档行
     * @see #parseContent
     */
    public List<NoteLineItem> splitIntoLines(List<NoteLineItem> items) {
        ArrayList<NoteLineItem> lines = new ArrayList<NoteLineItem>();
        for (int i = 0; i < items.size(); i++) {
            NoteLineItem block = items.get(i);
            if (block.getType() == BlockType.IMAGE) {
                // Images get contentOffset as their top offset, and their range is set to their
                // index in the block list.
                block.setOffset(getContentOffset());
                block.setRangeStart(i);
                block.setRangeEnd(i);
                lines.add(block);
            } else if (block.getType() == BlockType.TEXT) {
                int width = textView.getMeasuredWidth();
                if (width <= 0) {
                    width = screenWidth;//fixme TODO:暂时不精确吧
                }
                DynamicLayout dynamicLayout = new DynamicLayout(block.getSource(), textView.getPaint(),
                        width - textView.getPaddingStart() - textView.getPaddingEnd(), Layout.Alignment.ALIGN_NORMAL,
                        textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
                String sub;
                NoteLineItem line;
                // Every layout line of block i gets range i. mergeTextLines uses these shared
                // ranges through hasSameRange to tell soft wraps from paragraph breaks.
                for (int j = 0; j < dynamicLayout.getLineCount(); j++) {
                    sub = block.getSource().substring(dynamicLayout.getLineStart(j), dynamicLayout.getLineEnd(j));
                    // Single lines carry no line spacing; spacing is restored when they are merged
                    // back into a TEXT block.
                    line = new NoteLineItem(BlockType.TEXT_LINE, sub, paddingTop, 0);
                    // A line ending in a newline closes a paragraph. The newline is stripped and
                    // marked via setEndsParagraph(true), which mergeTextLines reads to put a "\n"
                    // back.
                    if (sub.length() > 0 && '\n' == sub.charAt(sub.length() - 1)) {
                        line.setEndsParagraph(true);
                        line.setSource(sub.substring(0, sub.length() - 1));
                    }
                    line.setRangeStart(i);
                    line.setRangeEnd(i);
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * The block starts with zero padding, and setImageInfo fills in its scaled height.
     */
    public NoteLineItem createImageBlock(String image, int width, int height) {
        NoteLineItem block = new NoteLineItem(BlockType.IMAGE, image, 0, 0);
        setImageInfo(block, width, height);
        return block;
    }

    /**
     * Recomputes the same font and grid metrics as the constructor for the new views. The target
     * image sizes and the screen width keep their constructor values.
     */
    public void updateViews(TextView text, ImageView image) {
        this.textView = text;
        this.imageView = image;
        Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
        textHeight = Math.abs(metrics.top - metrics.bottom);
        textRealHeight = Math.abs(metrics.ascent - metrics.descent);
        lineHeight = NoteUtil.getDrawableHeight(context, R.drawable.detail_dummy_middle);
        paddingTop = (int) ((1.0f - (float) textHeight / lineHeight) / 2.0f * context.getResources().getDimensionPixelSize(R.dimen.detail_notes_padding_top));
        lineSpacing = lineHeight - textRealHeight;
        contentOffset = paddingTop + textHeight - textRealHeight;
    }

    /**
     * Only IMAGE blocks are changed. Their lineOffset gets the view-width-scaled height, with the
     * same fallback to the stored height and the same cap as layoutImageBlock.
     */
    public void setImageInfo(NoteLineItem imageBlock, int width, int height) {
        if (imageBlock.getType() == BlockType.IMAGE) {
            imageBlock.setWidth(width);
            imageBlock.setHeight(height);
            int viewWidth = imageView.getMeasuredWidth();
            Log.d("t24", "vwidth = " + viewWidth);
            if (viewWidth <= 0) {
                viewWidth = targetImageWidth;
            }
            float scaledHeight = imageBlock.getHeight() * ((float) viewWidth / imageBlock.getWidth());
            int imageHeight = (int) scaledHeight;
            Log.d("t24", "vwidth = " + viewWidth + " ,getImageHeight = " + imageBlock.getHeight() + ", getImageWidth = " + imageBlock.getWidth());
            if (imageHeight <= 0) {
                imageHeight = imageBlock.getHeight();
            } else if (targetImageHeight > 0 && imageHeight > targetImageHeight) {
                imageHeight = targetImageHeight;
            }
            Log.d("t24", "setImageInfoHeight 4444444444444= " + imageHeight);
            imageBlock.setLineOffset(imageHeight);
        }
    }

    public int getContentOffset() {
        return contentOffset;
    }

    /**
     * 把同一段落中的文本块合并
     *
     * @param items 文档line item
     * @return 合并后的item block
     */
    public List<NoteLineItem> mergeTextLines(List<NoteLineItem> items) {
        ArrayList<NoteLineItem> blocks = new ArrayList<NoteLineItem>();
        int size = items.size();
        String sourceParagraph = null;
        NoteLineItem prevLine = null;
        // An empty list is not accepted, because items.get(0) throws IndexOutOfBoundsException.
        NoteLineItem currLine = items.get(0);
        int offset = getContentOffset();
        for (int j = 0; j < size; j++) {
            NoteLineItem nextLine = j < size - 1 ? items.get(j + 1) : null;
            if (currLine.getType() == BlockType.IMAGE) {
                // Mirrors parseContent: an image gets contentOffset unless it directly follows a
                // TEXT block.
                if (blocks.isEmpty() || blocks.get(blocks.size() - 1).getType() != BlockType.TEXT) {
                    currLine.setOffset(offset);
                } else {
                    currLine.setOffset(0);
                }
                // Ranges are reset to positions in this line list, not to the original block
                // indices.
                currLine.setRangeStart(j);
                currLine.setRangeEnd(j);
                blocks.add(currLine);
            } else if (currLine.getType() == BlockType.TEXT_LINE) {
                // A run of consecutive TEXT_LINE items starts a new TEXT block. sourceParagraph
                // collects the run's text until its last line.
                if (prevLine == null || prevLine.getType() != BlockType.TEXT_LINE) {
                    NoteLineItem textBlock = new NoteLineItem(BlockType.TEXT, currLine.getSource(), paddingTop, lineSpacing);
                    textBlock.setEndsParagraph(currLine.endsParagraph());
                    textBlock.setRangeStart(j);
                    textBlock.setRangeEnd(j);
                    if (nextLine != null && nextLine.getType() == BlockType.TEXT_LINE) {
                        sourceParagraph = textBlock.getSource();
                    } else {
                        measureTextBlock(textBlock);
                    }
                    blocks.add(textBlock);
                } else {
                    NoteLineItem lastBlock = blocks.get(blocks.size() - 1);
                    // Lines from the same range without a paragraph end are soft wraps and are
                    // joined directly. Example: lines a and b give ab, but if a ended a paragraph
                    // the result is a, newline, b.
                    if (!lastBlock.endsParagraph() && prevLine.hasSameRange(currLine)) {
                        sourceParagraph += currLine.getSource();
                    } else {
                        sourceParagraph += "\n" + currLine.getSource();
                    }
                    // The block takes the current line's paragraph flag, so the join decision for
                    // the next line sees it.
                    lastBlock.setEndsParagraph(currLine.endsParagraph());
                    lastBlock.setRangeEnd(j);
                    // The source and the measured height are written only on a run's last line. A
                    // single-line run is measured when it is created.
                    if (nextLine == null || nextLine.getType() != BlockType.TEXT_LINE) {
                        lastBlock.setSource(sourceParagraph);
                        measureTextBlock(lastBlock);
                    }
                }
            }
            prevLine = currLine;
            currLine = nextLine;
        }
        return blocks;
    }

    /**
     * The block is measured immediately, so its lineOffset already holds its height.
     */
    public NoteLineItem createTextBlock(String text) {
        NoteLineItem block = new NoteLineItem(BlockType.TEXT, text, paddingTop, lineSpacing);
        measureTextBlock(block);
        return block;
    }

    /**
     * Returns 0 or less before the image view has been measured.
     */
    public int getImageWidth() {
        return imageView.getMeasuredWidth();
    }
}
