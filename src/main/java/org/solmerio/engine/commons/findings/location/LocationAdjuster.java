package org.solmerio.engine.commons.findings.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Maps locations in an original text to a changed version of it (e.g. pretty-printed or slightly edited). Both texts
 * are split into words (runs of non-whitespace characters), which are aligned with a longest common subsequence
 * (Myers' diff). Lines of the same words are aligned first and keep their words, and the words of the other lines
 * between two aligned ones are aligned with each other, unless that aligns fewer words than aligning the words of the
 * whole texts (e.g. where lines were split or joined). Positions in aligned words map to the same position in the
 * counterpart word. Positions in words without counterpart are moved to the nearest aligned word within the mapped
 * range.
 */
public class LocationAdjuster implements ILineAdjuster {

	/** The start offsets of the words of the original text. */
	private final int[] originalWordStarts;

	/** The end offsets (exclusive) of the words of the original text. */
	private final int[] originalWordEnds;

	/** The start offsets of the words of the adjusted text. */
	private final int[] adjustedWordStarts;

	/** The end offsets (exclusive) of the words of the adjusted text. */
	private final int[] adjustedWordEnds;

	/** For each original word, the index of the aligned adjusted word or -1. */
	private final int[] alignment;

	/** Converts offsets of the original text. */
	private final LineOffsetConverter originalLines;

	/** Converts offsets of the adjusted text. */
	private final LineOffsetConverter adjustedLines;

	/** The uniform path of adjusted locations, or {@code null} to keep that of the location. */
	private final @Nullable String uniformPath;

	/** Constructor. */
	public LocationAdjuster(String originalText, String adjustedText) {
		this(originalText, adjustedText, null);
	}

	/** Constructor; adjusted locations get the given uniform path. */
	public LocationAdjuster(String originalText, String adjustedText, @Nullable String uniformPath) {
		this.uniformPath = uniformPath;
		List<int[]> originalWords = splitWords(originalText);
		List<int[]> adjustedWords = splitWords(adjustedText);
		originalWordStarts = originalWords.stream().mapToInt(word -> word[0]).toArray();
		originalWordEnds = originalWords.stream().mapToInt(word -> word[1]).toArray();
		adjustedWordStarts = adjustedWords.stream().mapToInt(word -> word[0]).toArray();
		adjustedWordEnds = adjustedWords.stream().mapToInt(word -> word[1]).toArray();
		originalLines = new LineOffsetConverter(originalText);
		adjustedLines = new LineOffsetConverter(adjustedText);
		String[] first = words(originalText, originalWords);
		String[] second = words(adjustedText, adjustedWords);
		int[] byWords = align(first, second);
		int[] byLines = alignLinesThenWords(first, lineStarts(originalWordStarts, originalLines), second,
				lineStarts(adjustedWordStarts, adjustedLines));
		alignment = countAligned(byLines) < countAligned(byWords) ? byWords : byLines;
	}

	/** Returns the [start, end) offsets of the words of the text. */
	private static List<int[]> splitWords(String text) {
		List<int[]> words = new ArrayList<>();
		int index = 0;
		while (index < text.length()) {
			if (Character.isWhitespace(text.charAt(index))) {
				index++;
				continue;
			}
			int start = index;
			while (index < text.length() && !Character.isWhitespace(text.charAt(index))) {
				index++;
			}
			words.add(new int[] { start, index });
		}
		return words;
	}

	/** Returns the words of the text. */
	private static String[] words(String text, List<int[]> offsets) {
		return offsets.stream().map(word -> text.substring(word[0], word[1])).toArray(String[]::new);
	}

	/** Returns the indexes of the words that start a line, followed by the number of words. */
	private static int[] lineStarts(int[] wordStarts, LineOffsetConverter lines) {
		return IntStream.rangeClosed(0, wordStarts.length).filter(word -> word == 0 || word == wordStarts.length
				|| lines.getLine(wordStarts[word]) != lines.getLine(wordStarts[word - 1])).toArray();
	}

	/**
	 * Aligns the lines (given by the indexes of their first words) by their words first, so an unchanged line keeps
	 * all its words, and then the words of the lines between two aligned lines; returns, for each word of the first
	 * sequence, the index of its counterpart in the second one or -1.
	 */
	private static int[] alignLinesThenWords(String[] first, int[] firstLineStarts, String[] second,
			int[] secondLineStarts) {
		int[] lines = align(lineTexts(first, firstLineStarts), lineTexts(second, secondLineStarts));
		int[] result = new int[first.length];
		int firstGap = 0;
		int secondGap = 0;
		for (int line = 0; line <= lines.length; line++) {
			if (line < lines.length && lines[line] < 0) {
				continue;
			}
			int counterpart = line < lines.length ? lines[line] : secondLineStarts.length - 1;
			int from = firstLineStarts[firstGap];
			int secondFrom = secondLineStarts[secondGap];
			int[] gap = align(Arrays.copyOfRange(first, from, firstLineStarts[line]),
					Arrays.copyOfRange(second, secondFrom, secondLineStarts[counterpart]));
			for (int word = 0; word < gap.length; word++) {
				result[from + word] = gap[word] < 0 ? -1 : secondFrom + gap[word];
			}
			for (int word = firstLineStarts[line]; line < lines.length && word < firstLineStarts[line + 1]; word++) {
				result[word] = secondLineStarts[counterpart] + word - firstLineStarts[line];
			}
			firstGap = line + 1;
			secondGap = counterpart + 1;
		}
		return result;
	}

	/** Returns the number of words that the alignment gives a counterpart. */
	private static long countAligned(int[] alignment) {
		return Arrays.stream(alignment).filter(index -> index >= 0).count();
	}

	/** Returns the words of each line (given by the indexes of their first words), joined by blanks. */
	private static String[] lineTexts(String[] words, int[] lineStarts) {
		return IntStream.range(0, lineStarts.length - 1).mapToObj(line -> String.join(" ",
				Arrays.copyOfRange(words, lineStarts[line], lineStarts[line + 1]))).toArray(String[]::new);
	}

	/**
	 * Aligns the sequences (of words or lines) by a longest common subsequence (Myers' greedy diff) and returns, for
	 * each element of the first sequence, the index of its counterpart in the second one or -1.
	 */
	private static int[] align(String[] first, String[] second) {
		int[] result = new int[first.length];
		Arrays.fill(result, -1);
		int n = first.length;
		int m = second.length;
		int max = n + m;
		int offset = max + 1;
		int[] furthest = new int[2 * max + 3];
		List<int[]> trace = new ArrayList<>();
		int finalD = -1;
		for (int d = 0; d <= max && finalD < 0; d++) {
			trace.add(furthest.clone());
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || k != d && furthest[offset + k - 1] < furthest[offset + k + 1]) {
					x = furthest[offset + k + 1];
				} else {
					x = furthest[offset + k - 1] + 1;
				}
				int y = x - k;
				while (x < n && y < m && first[x].equals(second[y])) {
					x++;
					y++;
				}
				furthest[offset + k] = x;
				if (x >= n && y >= m) {
					finalD = d;
					break;
				}
			}
		}
		int x = n;
		int y = m;
		for (int d = finalD; d > 0; d--) {
			int[] previous = trace.get(d);
			int k = x - y;
			int previousK;
			if (k == -d || k != d && previous[offset + k - 1] < previous[offset + k + 1]) {
				previousK = k + 1;
			} else {
				previousK = k - 1;
			}
			int previousX = previous[offset + previousK];
			int previousY = previousX - previousK;
			while (x > previousX && y > previousY) {
				result[--x] = --y;
			}
			x = previousX;
			y = previousY;
		}
		while (x > 0 && y > 0) {
			result[--x] = --y;
		}
		return result;
	}

	/**
	 * Returns the offset region (inclusive) in the adjusted text that corresponds to the original region (inclusive
	 * offsets), or {@code null} if no part of it has a counterpart.
	 */
	public @Nullable Region getAdjustedRegion(int originalStartOffset, int originalEndOffset) {
		int firstWord = firstWordEndingAfter(originalStartOffset);
		int lastWord = lastWordStartingAtOrBefore(originalEndOffset);
		while (firstWord <= lastWord && alignment[firstWord] < 0) {
			firstWord++;
		}
		while (lastWord >= firstWord && alignment[lastWord] < 0) {
			lastWord--;
		}
		if (firstWord > lastWord) {
			return null;
		}
		int startInWord = Math.max(0, originalStartOffset - originalWordStarts[firstWord]);
		int adjustedFirst = alignment[firstWord];
		int adjustedStart = adjustedWordStarts[adjustedFirst]
				+ Math.min(startInWord, adjustedWordEnds[adjustedFirst] - adjustedWordStarts[adjustedFirst] - 1);
		int adjustedLast = alignment[lastWord];
		int endInWord = Math.min(originalEndOffset, originalWordEnds[lastWord] - 1) - originalWordStarts[lastWord];
		int adjustedEnd = adjustedWordStarts[adjustedLast]
				+ Math.min(endInWord, adjustedWordEnds[adjustedLast] - adjustedWordStarts[adjustedLast] - 1);
		return new Region(adjustedStart, Math.max(adjustedStart, adjustedEnd));
	}

	/** Returns the index of the first word that ends after the offset (the number of words if there is none). */
	private int firstWordEndingAfter(int offset) {
		int index = Arrays.binarySearch(originalWordEnds, offset + 1);
		if (index < 0) {
			index = -index - 1;
		}
		return index;
	}

	/** Returns the index of the last word that starts at or before the offset (-1 if there is none). */
	private int lastWordStartingAtOrBefore(int offset) {
		int index = Arrays.binarySearch(originalWordStarts, offset);
		if (index < 0) {
			index = -index - 2;
		}
		return index;
	}

	/**
	 * Returns the location in the adjusted text that corresponds to the original location, or {@code null} if it has
	 * no counterpart. Locations without offsets are mapped by their lines.
	 */
	public @Nullable TextRegionLocation adjustLocation(TextRegionLocation location) {
		int startOffset = location.getRawStartOffset();
		int endOffset = location.getRawEndOffset();
		if (startOffset < 0 || endOffset < 0) {
			if (location.getRawStartLine() < 1 || location.getRawStartLine() > originalLines.getLineCount()) {
				return null;
			}
			startOffset = originalLines.getOffset(location.getRawStartLine());
			endOffset = originalLines.getOffset(Math.min(location.getRawEndLine(), originalLines.getLineCount()) + 1)
					- 1;
		}
		Region region = getAdjustedRegion(startOffset, endOffset);
		if (region == null) {
			return null;
		}
		String path = uniformPath == null ? location.getUniformPath() : uniformPath;
		String elementLocation = uniformPath == null ? location.getLocation() : uniformPath;
		return new TextRegionLocation(elementLocation, path, region.getStart(), region.getEnd(),
				adjustedLines.getLine(region.getStart()), adjustedLines.getLine(region.getEnd()));
	}

	@Override
	public @Nullable SimpleRegion adjustLine(int originalLine, Set<Integer> invalidLines) {
		if (originalLine < 1 || originalLine > getOriginalLineCount()) {
			invalidLines.add(originalLine);
			return null;
		}
		int lineStart = originalLines.getOffset(originalLine);
		int lineEnd = originalLines.getOffset(originalLine + 1) - 1;
		Region region = getAdjustedRegion(lineStart, lineEnd);
		if (region == null) {
			return null;
		}
		return new LineBasedRegion(adjustedLines.getLine(region.getStart()), adjustedLines.getLine(region.getEnd()));
	}

	@Override
	public int getOriginalLineCount() {
		return originalLines.getLineCount();
	}
}
