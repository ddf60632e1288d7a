/*
 * Breaks text into display lines that fit a maximum pixel width, measuring each code point with a
 * regular or bold paint. layout first cuts the text at newlines into paragraph blocks with
 * per-code-point widths and highlight ranges. It keeps a paragraph that fits as one line and
 * passes wider ones to wrapSegment. wrapSegment adds widths up to the limit, moves the break
 * through needsBreakAfter and adjustBreakPoint or to just before a link, and copies each line with
 * its link ranges. The lines list that layout returns is reused, so the next call clears and
 * refills it.
 */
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

public class TextLayouter {
	/**
	 * Height of one text line; it also serves as the fixed width of code points that are not
	 * measured.
	 */
	private float lineHeight = 0;
	private Paint paint;
	private float maxLineWidth = 0;

	private List<TextBlock> lines = new ArrayList<TextBlock>();
	private List<TextBlock> paragraphs = new ArrayList<TextBlock>();

	public TextLayouter(Paint paint, float maxWidth) {
		this.paint = paint;

		// Bold copy of the paint, used only to measure code points that fall inside a highlight
		// range.
		highlightPaint = new Paint(this.paint);
		highlightPaint.setTypeface(Typeface.create(Typeface.DEFAULT,
				Typeface.BOLD));
		maxLineWidth = maxWidth;
		lineHeight = this.paint.descent() - this.paint.ascent();
	}

	/**
	 * Returns the adjusted last index of a line that would end at tail. It never moves when tail
	 * is the last code point. A following colon or closing punctuation is pulled onto the line,
	 * opening punctuation or an "@" before a Latin letter is pushed to the next one, and a word
	 * split by the break moves back to the nearest code point after start that a line may break
	 * after.
	 */
	private int adjustBreakPoint(int[] codePoints, int start, int tail) {
        DebugLog.debug("getTailPointer" + "start" );
		// Every case below reads tail + 1, which this guard keeps in range.
		if (tail != codePoints.length - 1) {
			if (CharacterUtils.isTibetanCodePoint(codePoints[tail])
					&& !CharacterUtils.isTibetanBreakMark(codePoints[tail])) {
				DebugLog.debug("shouldAdjustBreakLine: Tibet Need adjust");
                // The search stops above start, so if no match is found tail stays where it was.
                for (int i = tail; i > start ; i--) {
                    if (CharacterUtils.isTibetanBreakMark(codePoints[i])) {
     					DebugLog.debug("TAG_getTailPointer: " + String.valueOf(Character.toChars(codePoints[i])));
     					tail = i;
                        break;
     				}
                }
			} else if (CharacterUtils.isColon(codePoints[tail + 1])) {
				// A colon right after the break joins this line, making it one code point longer.
				tail = tail + 1;
			} else if (CharacterUtils.isOpeningPunct(codePoints[tail])) {
				// Opening punctuation at the end moves down with whatever follows it.
				tail = tail - 1;
			} else if (CharacterUtils.isClosingPunct(codePoints[tail + 1])) {
                DebugLog.debug("getTailPointer" + "CharacterUtils.isEndPun" );
				// Both checks test index tail + 2, so at most one of them adds. Example: tail 9
				// followed by ")" at 10 and "]" at 11 gives 11.
				int newTail = tail + 1;
				if (tail + 2 < codePoints.length
						&& CharacterUtils.isClosingPunct(codePoints[tail + 2])) {
					newTail = newTail + 1;
				}
				
				if (tail + 2 < codePoints.length
						&& codePoints[tail + 2] == "\n".codePointAt(0)) {
					newTail = newTail + 1;
				}
				tail = newTail;
			} else if (codePoints[tail] == "@".codePointAt(0) && CharacterUtils.isLatinLetterCodePoint(codePoints[tail + 1])) {
				tail = tail - 1;
			} else if (CharacterUtils.isLetterOrDigitCodePoint(codePoints[tail])
					&& CharacterUtils.isLetterOrDigitCodePoint(codePoints[tail + 1])) {
                // The search goes back no further than start + 1; if it finds no breakable code
                // point, the line keeps the split at tail.
                for (int i = tail; i > start ; i--) {
                    if (CharacterUtils.canBreakAfter(codePoints[i])) {
     					DebugLog.debug("TAG_getTailPointer: " + String.valueOf(Character.toChars(codePoints[i])));
     					tail = i;
                        break;
     				}
                }
			} else {
				tail = 0;
			}
		}

		return tail;
	}

	/**
	 * Splits one paragraph wider than maxLineWidth into lines. Link positions come back in chars
	 * and are also converted to code-point indices, because the loop and the link checks below
	 * work in code points.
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
		// -1 means no line is open; the next code point starts one.
		int start = -1;

		float lineWidth = 0;
		float[] widths = segment.widths;
		int[] codePoints = segment.codePoints;
		for (int i = 0, l = codePoints.length; i < l; i++) {
			if (start == -1) {
				start = i;
			}

			lineWidth += widths[i];
			// A line closes on overflow or at the last code point; on overflow, the code point
			// that overflowed is left for the next line.
			if (lineWidth > maxLineWidth || i == l - 1) {
				int tail = i;

				if (lineWidth > maxLineWidth) {
					lineWidth -= widths[i];
					tail -= 1;
				}

				TextBlock block = new TextBlock();
				block.setAutoLink(true);

				// A break that would split a word, a punctuation pair or a similar run is moved by
				// adjustBreakPoint, which searches back only within this line.
				if (needsBreakAfter(codePoints, tail)) {
					int breakIndex = adjustBreakPoint(codePoints, lastBreak, tail);
					int stepsBack = tail - breakIndex;
					if (stepsBack > 0) {
						for (int b = 0; b < stepsBack; b++) {
							lineWidth -= widths[tail - b];
						}
					} else if (stepsBack < 0) {
						for (int b = 0; b < -stepsBack; b++) {
							lineWidth += widths[tail + b + 1];
						}
					}

					tail = breakIndex;
				} else if (isInsideLink(links, start, tail)) {
					// A link that starts on this line and runs past tail moves whole to the next
					// line, with the break falling just before it.
					int breakIndex = findLinkBreak(links, start, tail);
					int stepsBack = tail - breakIndex;
					for (int b = 0; b < stepsBack; b++) {
						lineWidth -= widths[tail - b];
					}

					tail = breakIndex;
				}

				// Copies lastBreak through tail inclusive. Example: lastBreak 0 and tail 9 give a
				// line of ten code points.
				block.codePoints = new int[tail - lastBreak + 1];
				block.widths = new float[tail - lastBreak + 1];
				System.arraycopy(codePoints, lastBreak, block.codePoints, 0,
						tail - lastBreak + 1);
				System.arraycopy(widths, lastBreak, block.widths, 0, tail
						- lastBreak + 1);

				// Setting i to tail lets the loop's i++ resume at lastBreak, so code points
				// dropped by a backward move are measured again on the next line.
				lastBreak = tail + 1;
				// continue scanning right after the chosen break point
				i = tail;
				// Called before add, so the lines already in the list give this block's start
				// offset.
				applyLinks(lines, links, block);
				lines.add(block);

				lineWidth = 0;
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
			ArrayList<Offset> highlightRanges, int textStart) {
		if (highlightRanges == null || highlightRanges.isEmpty()) {
			return;
		}

		int lineStart = textStart;
		int lineEnd = textStart;

		for (TextBlock block : lines) {
			int blockLength = block.toString().length();
			lineEnd += blockLength;

			for (Offset offset : highlightRanges) {
				// Skips a range that starts past this line's end or ends at or before its start.
				if (lineEnd < offset.offsetY || lineStart >= offset.offsetX) {
					continue;
				}

				Offset lineRange = new Offset();
				// The four cases clip the range to this line: it starts inside and runs to or past
				// the end, lies wholly inside, covers the line, or starts before it and ends
				// inside. Example: a line spanning chars 10 to 20 and a range of 15 to 30 give 5
				// to 10.
				if (lineStart < offset.offsetY
						&& lineEnd >= offset.offsetY
						&& lineEnd <= offset.offsetX) {
					lineRange.offsetY = offset.offsetY - lineStart;
					lineRange.offsetX = lineEnd - lineStart;
					block.addHighlightRange(lineRange);
				} else if (lineStart < offset.offsetY
						&& lineEnd >= offset.offsetX) {
					lineRange.offsetY = offset.offsetY - lineStart;
					lineRange.offsetX = offset.offsetX - lineStart;
					block.addHighlightRange(lineRange);
				} else if (lineStart >= offset.offsetY
						&& lineStart <= offset.offsetX
						&& lineEnd <= offset.offsetX) {
					lineRange.offsetY = 0;
					lineRange.offsetX = lineEnd - lineStart;
					block.addHighlightRange(lineRange);
				} else if (lineStart >= offset.offsetY
						&& lineStart <= offset.offsetX
						&& lineEnd >= offset.offsetX) {
					lineRange.offsetY = 0;
					lineRange.offsetX = offset.offsetX - lineStart;
					block.addHighlightRange(lineRange);
				}
			}

			lineStart = lineEnd;
		}
	}

	/**
	 * Re-bases the segment-wide link ranges onto block, whose start is the summed textLength of
	 * the lines before it. Each link adds one LinkInfo to block, with start and end set only when
	 * one of the overlap cases matches. Example: earlier lines totalling 12, a block of 8 and a
	 * link from 15 to 25 give start 3 and end 8.
	 */
	private void applyLinks(List<TextBlock> lines,
			ArrayList<LinkInfo> linkInfos, TextBlock block) {
		int lineStart = 0;
		int lineEnd = 0;

		int blockLength = block.textLength();
		for (TextBlock line : lines) {
			lineStart += line.textLength();
		}
		lineEnd += lineStart + blockLength;

		for (LinkInfo info : linkInfos) {
			LinkInfo lineLink = new LinkInfo();
			lineLink.text = info.text;
			lineLink.url = info.url;
			if (lineStart <= info.start && lineEnd > info.start
					&& lineEnd <= info.end) {
				lineLink.start = info.start - lineStart;
				lineLink.end = blockLength;
			} else if (lineStart >= info.start && lineEnd > info.start
					&& lineEnd <= info.end) {
				lineLink.start = 0;
				lineLink.end = blockLength;
			} else if (lineStart <= info.start && lineEnd >= info.end) {
				lineLink.start = info.start - lineStart;
				lineLink.end = info.end - lineStart;
			} else if (lineStart >= info.start && lineStart < info.end
					&& lineEnd >= info.end) {
				lineLink.start = 0;
				lineLink.end = info.end - lineStart;
			}

			DebugLog.debug("drawLongLineLinks_" + "url:" + lineLink.url+"    start:"+lineLink.start+"    end:"+lineLink.end);
			block.addLinkMatch(lineLink);
		}
	}

	private Paint highlightPaint;

	/**
	 * Both ends are inclusive, with offsetY as start and offsetX as end; one matching range is
	 * enough.
	 */
	private boolean isHighlighted(ArrayList<Offset> highlightRanges,
			int currentOffset) {
		if (highlightRanges == null || highlightRanges.isEmpty()) {
			return false;
		}

		for (int i = 0; i < highlightRanges.size(); i++) {
			Offset offset = highlightRanges.get(i);
			if (currentOffset >= offset.offsetY
					&& currentOffset <= offset.offsetX) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when end falls inside a link, both ends inclusive, that begins after start, so breaking
	 * at end would cut that link.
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
	 * Uses the same cases as adjustBreakPoint to decide whether the break after tail must move:
	 * inside a Tibetan syllable, before a colon or closing punctuation, after opening punctuation,
	 * between two letters or digits, or between @ and a Latin letter. Always false at the last
	 * code point.
	 */
	private boolean needsBreakAfter(int[] codePoints, int tail) {
		if (tail != codePoints.length - 1) {
			if (CharacterUtils.isTibetanCodePoint(codePoints[tail])
					&& !CharacterUtils.isTibetanBreakMark(codePoints[tail])) {
				DebugLog.debug("shouldAdjustBreakLine: Tibet Need adjust");
				return true;
			} else if (CharacterUtils.isColon(codePoints[tail + 1])) {
				return true;
			} else if (CharacterUtils.isLetterOrDigitCodePoint(codePoints[tail])
					&& CharacterUtils
							.isLetterOrDigitCodePoint(codePoints[tail + 1])) {
				return true;
			} else if (CharacterUtils.isOpeningPunct(codePoints[tail])
					|| CharacterUtils.isClosingPunct(codePoints[tail + 1])) {
				return true;
			} else if (codePoints[tail] == "@".codePointAt(0)
					&& CharacterUtils
							.isLatinLetterCodePoint(codePoints[tail + 1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index just before the first link that isInsideLink would match, or end when no
	 * link matches.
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
	 * again. A positive offsetShift with a null highlightRanges throws in the loop.
	 */
	public List<TextBlock> layout(int offsetShift, String text,
			int linkFlags, ArrayList<Offset> highlightRanges) {
		if (offsetShift > 0) {
			for (Offset offset : highlightRanges) {
				offset.offsetY -= offsetShift;
				offset.offsetX -= offsetShift;
			}
		}

		paragraphs.clear();
		lines.clear();

		int lastBreak = 0;

		int[] codePoints = TextUtil.toCodePoints(text);
		float[] widths = new float[codePoints.length];
		float[] widthOut = new float[1];

		int length = codePoints.length;
		for (int i = 0; i < length; i++) {
			int point = codePoints[i];
			// Code points that take two chars, or that fall outside the XML char range, get the
			// fixed width lineHeight instead of a measured one.
			if (CharacterUtils.charCount(point) != 1) {
				widths[i] = lineHeight;
			} else if (CharacterUtils.isOutsideXmlCharRange(point)) {
				widths[i] = lineHeight;
			} else {
				if (highlightRanges != null && !highlightRanges.isEmpty()
						&& isHighlighted(highlightRanges, i)) {
					highlightPaint.getTextWidths(
							String.valueOf(Character.toChars(point)), widthOut);
				} else {
					paint.getTextWidths(String.valueOf(Character.toChars(point)), widthOut);
				}
				widths[i] = widthOut[0];
			}

			// A paragraph ends at each newline, which stays as its last code point, or at the end
			// of the text; text without newlines becomes one paragraph.
			if (CharacterUtils.isNewline(point) || i == length - 1) {
				TextBlock block = new TextBlock();
				block.codePoints = new int[i - lastBreak + 1];
				block.widths = new float[i - lastBreak + 1];
				System.arraycopy(codePoints, lastBreak, block.codePoints, 0, i
						- lastBreak + 1);
				System.arraycopy(widths, lastBreak, block.widths, 0, i
						- lastBreak + 1);

				lastBreak = i + 1;

				if (highlightRanges != null) {
					// This paragraph starts where the text before it ends.
					applyHighlights(Collections.singletonList(block), highlightRanges,
							text.offsetByCodePoints(0, lastBreak) - block.textLength());
				}

				paragraphs.add(block);
			}
		}

		int textStart = 0;
		for (int i = 0, listSize = paragraphs.size(); i < listSize; i++) {
			// A paragraph that fits becomes one line, with its links at paragraph positions and
			// autolink off; a wider one is wrapped, with autolink on for it and for its lines.
			if (paragraphs.get(i).totalWidth() <= maxLineWidth) {
				TextBlock block = paragraphs.get(i);

				ArrayList<LinkInfo> linkInfoList = TextUtil.extractLinks(block
						.toString(), linkFlags);
				for (LinkInfo link : linkInfoList) {
					block.addLinkMatch(link);
				}

				block.setAutoLink(false);
				lines.add(block);
			} else {
				TextBlock block = paragraphs.get(i);
				block.setAutoLink(true);
				List<TextBlock> segmentLines = wrapSegment(block, linkFlags);
				// Highlights here are clipped from textStart, the paragraph's start in the whole
				// text; null ranges return at once.
				applyHighlights(segmentLines, highlightRanges, textStart);
				lines.addAll(segmentLines);

			}
			textStart += paragraphs.get(i).textLength();
		}

		paragraphs.clear();

		return lines;
	}
}
