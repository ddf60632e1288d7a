package org.priroto.snowflake.notes.widget.preview;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.priroto.snowflake.notes.util.CharacterUtils;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.LinkExtractor.LinkInfo;
import org.priroto.snowflake.notes.util.TextUtil;
import org.priroto.snowflake.notes.widget.Offset;

/**
 * Splits text into paragraphs at newlines, then wraps any paragraph wider than maxLineWidth into
 * lines. Each TextBlock holds its code points plus one width per code point, so all indices here
 * count code points, not chars.
 */
public class TextLayouter {
	private float lineHeight = 0;
	private Paint paint;
	private float maxLineWidth = 0;

	private List<TextBlock> lines = new ArrayList<TextBlock>();
	private List<TextBlock> paragraphs = new ArrayList<TextBlock>();

	public TextLayouter(Paint paint, float maxWidth) {
		this.paint = paint;

		highlightPaint = new Paint(this.paint);
		highlightPaint.setTypeface(Typeface.create(Typeface.DEFAULT,
				Typeface.BOLD));
		maxLineWidth = maxWidth;
		// Also used as the width of two-char and printable code points in layout(), which gives
		// them a square cell.
		lineHeight = this.paint.descent() - this.paint.ascent();
	}

	/**
	 * Returns the adjusted last index of a line that would end at mTail. It never moves when mTail
	 * is the last code point. A following colon or closing punctuation is pulled onto the line,
	 * opening punctuation or an "@" before a Latin letter is pushed to the next one, and a word
	 * split by the break moves back to the nearest spacing code point after start.
	 */
	private int adjustBreakPoint(int[] mCodePoints, int start, int mTail) {
        DebugLog.debug("getTailPointer" + "start" );
		if (mTail != mCodePoints.length - 1) {
			if (CharacterUtils.isTibetanCodePoint(mCodePoints[mTail])
					&& !CharacterUtils.isTibetanBreakMark(mCodePoints[mTail])) {
				DebugLog.debug("shouldAdjustBreakLine: Tibet Need adjust");
                // The search stops above start, so if no match is found mTail stays where it was.
                for (int i = mTail; i > start ; i--) {
                    if (CharacterUtils.isTibetanBreakMark(mCodePoints[i])) {
     					DebugLog.debug("TAG_getTailPointer: " + String.valueOf(Character.toChars(mCodePoints[i])));
     					mTail = i;
                        break;
     				}
                }
			} else if (CharacterUtils.isColon(mCodePoints[mTail + 1])) {
				mTail = mTail + 1;
			} else if (CharacterUtils.isOpeningPunct(mCodePoints[mTail])) {
				mTail = mTail - 1;
			} else if (CharacterUtils.isClosingPunct(mCodePoints[mTail + 1])) {
                DebugLog.debug("getTailPointer" + "CharacterUtils.isEndPun" );
				// Both checks test index mTail + 2, so at most one of them adds. Example: tail 9
				// followed by ")" at 10 and "]" at 11 gives 11.
				int tail = mTail + 1;
				if (mTail + 2 < mCodePoints.length
						&& CharacterUtils.isClosingPunct(mCodePoints[mTail + 2])) {
					tail = tail + 1;
				}
				
				if (mTail + 2 < mCodePoints.length
						&& mCodePoints[mTail + 2] == "\n".codePointAt(0)) {
					tail = tail + 1;
				}
				mTail = tail;
			} else if (mCodePoints[mTail] == "@".codePointAt(0) && CharacterUtils.isLatinLetterCodePoint(mCodePoints[mTail + 1])) {
				mTail = mTail - 1;
			} else if (CharacterUtils.isLetterOrDigitCodePoint(mCodePoints[mTail])
					&& CharacterUtils.isLetterOrDigitCodePoint(mCodePoints[mTail + 1])) {
                for (int i = mTail; i > start ; i--) {
                    if (CharacterUtils.canBreakAfter(mCodePoints[i])) {
     					DebugLog.debug("TAG_getTailPointer: " + String.valueOf(Character.toChars(mCodePoints[i])));
     					mTail = i;
                        break;
     				}
                }
			} else {
				mTail = 0;
			}
		}

		return mTail;
	}

	/**
	 * Wraps one over-wide paragraph. Link offsets from extractLinks are char offsets, so they are
	 * converted to code point indices to match codePoints and widths. Example: in "😀ab" a link at
	 * char 2 has codePointStart 1.
	 */
	private List<TextBlock> wrapSegment(TextBlock segment, int flags) {
		String source = segment.toString();
		List<TextBlock> lines = new ArrayList<TextBlock>();

		ArrayList<LinkInfo> links = TextUtil.extractLinks(source, flags);
		for (LinkInfo link : links) {
			link.text = source.substring(link.start, link.end);
			link.codePointStart = Character.codePointCount(source, 0, link.start);
			link.codePointEnd = link.codePointStart
					+ Character.codePointCount(source, link.start, link.end);
		}

		int lastBreak = 0;
		int start = -1;

		float accum = 0;
		float[] widths = segment.widths;
		int[] pointers = segment.codePoints;
		for (int i = 0, l = pointers.length; i < l; i++) {
			if (start == -1) {
				start = i;
			}

			accum += widths[i];
			// On overflow, the code point that crossed the limit is left for the next line.
			if (accum > maxLineWidth || i == l - 1) {
				int tail = i;

				if (accum > maxLineWidth) {
					accum -= widths[i];
					tail -= 1;
				}

				TextBlock block = new TextBlock();
				block.setAutoLink(true);

				if (needsBreakAfter(pointers, tail)) {
					int shouldBreak = adjustBreakPoint(pointers, lastBreak, tail);
					int backWards = tail - shouldBreak;
					if (backWards > 0) {
						for (int b = 0; b < backWards; b++) {
							accum -= widths[tail - b];
						}
					} else if (backWards < 0) {
						for (int b = 0; b < -backWards; b++) {
							accum += widths[tail + b + 1];
						}
					}

					tail = shouldBreak;
				} else if (isInsideLink(links, start, tail)) {
					int shouldBreak = findLinkBreak(links, start, tail);
					int backWards = tail - shouldBreak;
					for (int b = 0; b < backWards; b++) {
						accum -= widths[tail - b];
					}

					tail = shouldBreak;
				}

				block.codePoints = new int[tail - lastBreak + 1];
				block.widths = new float[tail - lastBreak + 1];
				System.arraycopy(pointers, lastBreak, block.codePoints, 0,
						tail - lastBreak + 1);
				System.arraycopy(widths, lastBreak, block.widths, 0, tail
						- lastBreak + 1);

				// Together with i = tail and the loop's i++, the next line starts at lastBreak.
				lastBreak = tail + 1;
				// continue scanning right after the chosen break point
				i = tail;
				// Must run before lines.add, because applyLinks sums the lengths of the lines
				// already added to find this block's offset.
				applyLinks(lines, links, block);
				lines.add(block);

				accum = 0;
				start = -1;
			}
		}

		return lines;
	}

	/**
	 * Converts text-wide ranges into ranges relative to each line, the first line starting at char
	 * textStart of the text. offsetY is treated as the range start and offsetX as its end, and
	 * lines are measured in chars through toString().
	 */
	private void applyHighlights(List<TextBlock> lines,
			ArrayList<Offset> offsetList, int textStart) {
		if (offsetList == null || offsetList.isEmpty()) {
			return;
		}

		int lineStart = textStart;
		int lineEnd = textStart;

		for (TextBlock block : lines) {
			int totalOffset = block.toString().length();
			lineEnd += totalOffset;

			for (Offset offset : offsetList) {
				if (lineEnd < offset.offsetY || lineStart >= offset.offsetX) {
					continue;
				}

				Offset temp = new Offset();
				if (lineStart < offset.offsetY
						&& lineEnd >= offset.offsetY
						&& lineEnd <= offset.offsetX) {
					temp.offsetY = offset.offsetY - lineStart;
					temp.offsetX = lineEnd - lineStart;
					block.addClickHandler(temp);
				} else if (lineStart < offset.offsetY
						&& lineEnd >= offset.offsetX) {
					temp.offsetY = offset.offsetY - lineStart;
					temp.offsetX = offset.offsetX - lineStart;
					block.addClickHandler(temp);
				} else if (lineStart >= offset.offsetY
						&& lineStart <= offset.offsetX
						&& lineEnd <= offset.offsetX) {
					temp.offsetY = 0;
					temp.offsetX = lineEnd - lineStart;
					block.addClickHandler(temp);
				} else if (lineStart >= offset.offsetY
						&& lineStart <= offset.offsetX
						&& lineEnd >= offset.offsetX) {
					temp.offsetY = 0;
					temp.offsetX = offset.offsetX - lineStart;
					block.addClickHandler(temp);
				}
			}

			lineStart = lineEnd;
		}
	}

	/**
	 * This block's char offset is the total textLength of the lines that come before it.
	 */
	private void applyLinks(List<TextBlock> lines,
			ArrayList<LinkInfo> linkInfos, TextBlock block) {
		int lineStart = 0;
		int lineEnd = 0;

		int totalOffset = block.textLength();
		for (TextBlock line : lines) {
			lineStart += line.textLength();
		}
		lineEnd += lineStart + totalOffset;

		for (LinkInfo info : linkInfos) {
			LinkInfo temp = new LinkInfo();
			temp.text = info.text;
			temp.url = info.url;
			if (lineStart <= info.start && lineEnd > info.start
					&& lineEnd <= info.end) {
				temp.start = info.start - lineStart;
				temp.end = totalOffset;
			} else if (lineStart >= info.start && lineEnd > info.start
					&& lineEnd <= info.end) {
				temp.start = 0;
				temp.end = totalOffset;
			} else if (lineStart <= info.start && lineEnd >= info.end) {
				temp.start = info.start - lineStart;
				temp.end = info.end - lineStart;
			} else if (lineStart >= info.start && lineStart < info.end
					&& lineEnd >= info.end) {
				temp.start = 0;
				temp.end = info.end - lineStart;
			}

			DebugLog.debug("drawLongLineLinks_" + "url:" + temp.url+"    start:"+temp.start+"    end:"+temp.end);
			block.addLinkMatch(temp);
		}
	}

	private Paint highlightPaint;

	private boolean isHighlighted(ArrayList<Offset> offsetList,
			int currentOffset) {
		if (offsetList == null || offsetList.isEmpty()) {
			return false;
		}

		for (int i = 0; i < offsetList.size(); i++) {
			Offset offset = offsetList.get(i);
			if (currentOffset >= offset.offsetY
					&& currentOffset <= offset.offsetX) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only links that start after the line start count. Breaking before a link that starts at or
	 * before start would leave nothing on the line.
	 */
	private boolean isInsideLink(ArrayList<LinkInfo> links, int start, int end) {
		boolean result = false;
		for (LinkInfo link : links) {
			if (end <= link.codePointEnd && end >= link.codePointStart
					&& start < link.codePointStart) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Mirrors the cases adjustBreakPoint handles. It is always false for the last code point.
	 */
	private boolean needsBreakAfter(int[] pointers, int tail) {
		if (tail != pointers.length - 1) {
			if (CharacterUtils.isTibetanCodePoint(pointers[tail])
					&& !CharacterUtils.isTibetanBreakMark(pointers[tail])) {
				DebugLog.debug("shouldAdjustBreakLine: Tibet Need adjust");
				return true;
			} else if (CharacterUtils.isColon(pointers[tail + 1])) {
				return true;
			} else if (CharacterUtils.isLetterOrDigitCodePoint(pointers[tail])
					&& CharacterUtils
							.isLetterOrDigitCodePoint(pointers[tail + 1])) {
				return true;
			} else if (CharacterUtils.isOpeningPunct(pointers[tail])
					|| CharacterUtils.isClosingPunct(pointers[tail + 1])) {
				return true;
			} else if (pointers[tail] == "@".codePointAt(0)
					&& CharacterUtils
							.isLatinLetterCodePoint(pointers[tail + 1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index just before the link start, or end when no link matches.
	 */
	private int findLinkBreak(ArrayList<LinkInfo> links, int start, int end) {
		int result = end;
		for (LinkInfo link : links) {
			if (end <= link.codePointEnd && end >= link.codePointStart
					&& start < link.codePointStart) {
				result = link.codePointStart - 1;
				break;
			}
		}

		return result;
	}

	/**
	 * Shifts the caller's Offset objects in place, so calling again with the same list shifts them
	 * again. A positive width with a null offsetList throws in the loop.
	 */
	public List<TextBlock> layout(int linenumberPlusExtraWidth, String text,
			int linkFlags, ArrayList<Offset> offsetList) {
		if (linenumberPlusExtraWidth > 0) {
			for (Offset offset : offsetList) {
				offset.offsetY -= linenumberPlusExtraWidth;
				offset.offsetX -= linenumberPlusExtraWidth;
			}
		}

		// The returned list is this field, so the next layout() call clears what an earlier caller
		// received.
		paragraphs.clear();
		lines.clear();

		int lastBreak = 0;

		int[] pointers = TextUtil.toCodePoints(text);
		float[] widths = new float[pointers.length];
		float[] array = new float[1];

		int length = pointers.length;
		for (int i = 0; i < length; i++) {
			int point = pointers[i];
			// Other code points are measured with the bold paint when highlighted, so their widths
			// match how they are drawn.
			if (CharacterUtils.charCount(point) != 1) {
				widths[i] = lineHeight;
			} else if (CharacterUtils.isOutsideXmlCharRange(point)) {
				widths[i] = lineHeight;
			} else {
				if (offsetList != null && !offsetList.isEmpty()
						&& isHighlighted(offsetList, i)) {
					highlightPaint.getTextWidths(
							String.valueOf(Character.toChars(point)), array);
				} else {
					paint.getTextWidths(String.valueOf(Character.toChars(point)), array);
				}
				widths[i] = array[0];
			}

			// A paragraph includes its trailing newline. The final paragraph ends at the last code
			// point even without one, and empty text yields no paragraphs.
			if (CharacterUtils.isNewline(point) || i == length - 1) {
				TextBlock block = new TextBlock();
				block.codePoints = new int[i - lastBreak + 1];
				block.widths = new float[i - lastBreak + 1];
				System.arraycopy(pointers, lastBreak, block.codePoints, 0, i
						- lastBreak + 1);
				System.arraycopy(widths, lastBreak, block.widths, 0, i
						- lastBreak + 1);

				lastBreak = i + 1;

				if (offsetList != null) {
					// This paragraph starts where the text before it ends.
					applyHighlights(Collections.singletonList(block), offsetList,
							text.offsetByCodePoints(0, lastBreak) - block.textLength());
				}

				paragraphs.add(block);
			}
		}

		int textStart = 0;
		for (int i = 0, listSize = paragraphs.size(); i < listSize; i++) {
			// Paragraphs that fit stay as a single line and get their links directly.
			if (paragraphs.get(i).totalWidth() <= maxLineWidth) {
				TextBlock block = paragraphs.get(i);

				ArrayList<LinkInfo> linkInfoList = TextUtil.extractLinks(block
						.toString(), linkFlags);
				for (LinkInfo l : linkInfoList) {
					block.addLinkMatch(l);
				}

				block.setAutoLink(false);
				lines.add(block);
			} else {
				TextBlock block = paragraphs.get(i);
				block.setAutoLink(true);
				List<TextBlock> segmentLines = wrapSegment(block, linkFlags);
				applyHighlights(segmentLines, offsetList, textStart);
				lines.addAll(segmentLines);

			}
			textStart += paragraphs.get(i).textLength();
		}

		paragraphs.clear();

		return lines;
	}
}
