package org.priroto.snowflake.notes.widget.mixed;

import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.TextUtil;

/**
 * One block of note content. textCount holds NoteUtil.countCodePoints(source) for non-empty
 * TEXT blocks and 0 otherwise. The constructor and setSource keep it current.
 */
public final class NoteLineItem {

  /**
   * Shared by all items and keyed by text size only. Access is guarded by locking the map itself.
   */
  private static final Map<Float, Integer> spacingCache = new HashMap<>();
  private NoteContentLayoutHelper.BlockType type;
  private int height;
  private String source;
  private int offset;
  private int width;
  private String altText = "";
  private boolean endsParagraph;
  private int rangeEnd;
  private int rangeStart;
  private int lineOffset;
  private int fallbackSpacing;
  private int textCount;

  /**
   * Instantiates a new line item.
   * 实例化新的行项目
   *
   * @param type            the type
   * @param source          the source
   * @param offset          the offset
   * @param fallbackSpacing the fallback spacing
   */
  protected NoteLineItem(
      final NoteContentLayoutHelper.BlockType type, final String source, final int offset, final int fallbackSpacing) {
    this.type = type;
    this.source = source;
    this.offset = offset;
    this.fallbackSpacing = fallbackSpacing;
    updateTextCount();
  }

  /**
   * Measure spacing.
   *
   * @param inflater the inflater
   * @return the int
   */
  private int measureSpacing(final LayoutInflater inflater) {
    // A throwaway editor view is inflated only to read the text paint's font metrics.
    final View row = inflater.inflate(R.layout.detail_note_item_edittext, null);
    final TextView textView = (TextView) row.findViewById(R.id.detail_note_editor);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TemplateManager.getInstance().getDimension(R.dimen.detail_note_item_text__text_size));
    final Paint.FontMetricsInt metricsInt = textView.getPaint().getFontMetricsInt();
    final int textHeight = Math.abs(metricsInt.ascent - metricsInt.descent);
    // Example: a drawable height of 60 with ascent -28 and descent 7 gives a text height of 35 and
    // a spacing of 25.
    return NoteUtil.getDrawableHeight(null, R.drawable.detail_dummy_middle) - textHeight;
  }

  private void updateTextCount() {
    if (!TextUtils.isEmpty(source) && type == NoteContentLayoutHelper.BlockType.TEXT) {
      textCount = NoteUtil.countCodePoints(source);
    } else {
      textCount = 0;
    }
  }

  /**
   * Gets the offset.
   *
   * @return the offset
   */
  protected int getOffset() {
    return offset;
  }

  /**
   * Gets the spacing.
   *
   * @param inflater the inflater
   * @return the spacing
   */
  public int getSpacing(final LayoutInflater inflater, final float textSize) {
    // Only the first call per text size measures, and the lock is held while inflating. The inflater
    // is used only on a miss.
    synchronized (spacingCache) {
      try {
        if (!spacingCache.containsKey(textSize)) {
          final int spacing = measureSpacing(inflater);
          spacingCache.put(textSize, spacing);
          return spacing;
        } else {
          return spacingCache.get(textSize);
        }
      } catch (final Exception e) {
        // On failure the item's own fallbackSpacing is returned and nothing is cached, so the next
        // call measures again.
        e.printStackTrace();
        return getFallbackSpacing();
      }
    }
  }


  /**
   * Sets the offset.
   *
   * @param offset the offset to set
   */
  protected void setOffset(final int offset) {
    this.offset = offset;
  }


  /**
   * Sets the source.
   *
   * @param source the source to set
   */
  protected void setSource(final String source) {
    this.source = source;
    updateTextCount();
  }


  /**
   * Sets whether this line ended in a newline, so it closes a paragraph.
   *
   * @param endsParagraph whether the line closes a paragraph
   */
  protected void setEndsParagraph(final boolean endsParagraph) {
    this.endsParagraph = endsParagraph;
  }


  /**
   * Check whether two line lineitems have the same range.
   *
   * @param item the thing in question
   * @return true, if successful
   */
  protected boolean hasSameRange(final NoteLineItem item) {
    // Both ends must match.
    return item.getRangeStart() == rangeStart && item.getRangeEnd() == rangeEnd;
  }


  /**
   * Gets the line offset.
   *
   * @return the line offset
   */
  public int getLineOffset() {
    return lineOffset;
  }


  /**
   * Sets the line offset.
   *
   * @param lineOffset the line offset
   */
  protected void setLineOffset(final int lineOffset) {
    this.lineOffset = lineOffset;
  }


  /**
   * Sets the alt text.
   *
   * @param altText the altText to set
   */
  protected void setAltText(final String altText) {
    // Stored unescaped. toEscapedHtml escapes it again, while toHtml writes it as is.
    this.altText = TextUtil.unescapeHtml(altText);
  }


  /**
   * Gets the fallback spacing.
   *
   * @return the fallback spacing
   */
  protected int getFallbackSpacing() {
    Log.d("line", type + "  spacing -> " + fallbackSpacing);
    return fallbackSpacing;
  }


  /**
   * Sets the width.
   *
   * @param width the new width
   */
  protected void setWidth(final int width) {
    this.width = width;
  }


  /**
   * Gets the source.
   *
   * @return the source
   */
  protected String getSource() {
    return source;
  }


  /**
   * Sets the height.
   *
   * @param height the new height
   */
  protected void setHeight(final int height) {
    this.height = height;
  }


  /**
   * Gets the type.
   *
   * @return the type
   */
  protected NoteContentLayoutHelper.BlockType getType() {
    return type;
  }


  /**
   * Sets the range start.
   *
   * @param rangeStart the new range start
   */
  protected void setRangeStart(final int rangeStart) {
    this.rangeStart = rangeStart;
  }


  /**
   * Gets the range start.
   *
   * @return the range start
   */
  protected int getRangeStart() {
    return rangeStart;
  }


  /**
   * Sets the range end.
   *
   * @param rangeEnd the new range end
   */
  protected void setRangeEnd(final int rangeEnd) {
    this.rangeEnd = rangeEnd;
  }


  /**
   * Gets the range end.
   *
   * @return the range end
   */
  protected int getRangeEnd() {
    return rangeEnd;
  }


  /**
   * Checks if the given block index falls in the range.
   *
   * @param index the index
   * @return true, if the index is in range
   */
  protected boolean isInRange(final int index) {
    // Inclusive at both ends: with range 3..7, indexes 3 and 7 are in range and 8 is not.
    return index >= rangeStart && index <= rangeEnd;
  }


  /**
   * Gets the width.
   *
   * @return the width
   */
  public int getWidth() {
    return width;
  }

  /**
   * Gets the height.
   *
   * @return the height
   */
  public int getHeight() {
    return height;
  }


  /**
   * Checks if this line item is an image.
   *
   * @return true, if is image
   */
  protected boolean isImage() {
    return type == NoteContentLayoutHelper.BlockType.IMAGE;
  }

  /**
   * Checks if this line has been marked as closing a paragraph.
   *
   * @return true, if the line ends a paragraph
   */
  protected boolean endsParagraph() {
    return endsParagraph;
  }


  /**
   * Gets this line item as an HTML string.
   *
   * @return the string
   */
  protected String toHtml() {
    // alt and src are inserted raw, unlike in toEscapedHtml.
    return String.format(
        Locale.ROOT,
        "<img w=%1$d h=%2$d alt=%3$s src=%4$s>", width,
        height,
        altText,
        source);
  }


  /**
   * Gets this line item as an escaped HTML string.
   *
   * @return the string
   */
  protected String toEscapedHtml() {
    return String.format(
        Locale.ROOT,
        "<img w=%1$d h=%2$d alt=%3$s src=%4$s>",
        width, height,
        TextUtil.escapeHtml(altText),
        source);
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */

  @Override
  public String toString() {
    return "type: " + getType() + "  src=" + getSource() + "  hashCode=" + this.hashCode();
  }


}
