package com.melnevo.core.findings;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utilities for findings stored in the index. */
public final class IndexFindingUtils {

	private IndexFindingUtils() {
		// static only
	}

	/**
	 * Returns copies (made by the copier) of the findings with locations (and statement path locations) mapped by the
	 * adjuster. Findings whose location has no counterpart are dropped, as are statement path elements without one.
	 */
	public static <T extends DetachedFinding> List<T> adjustFindingLocations(ILineAdjuster adjuster, List<T> findings,
			UnaryOperator<T> copier) {
		List<T> adjusted = new ArrayList<>();
		for (T finding : findings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			if (newLocation == null) {
				continue;
			}
			T copy = copier.apply(finding);
			copy.setLocation(newLocation);
			if (!copy.getStatementPath().isEmpty()) {
				List<StatementPathElement> statementPath = new ArrayList<>(copy.getStatementPath());
				Iterator<StatementPathElement> iterator = statementPath.iterator();
				while (iterator.hasNext()) {
					StatementPathElement element = iterator.next();
					if (adjuster.adjustLocation(element.getLocation()) instanceof TextRegionLocation location) {
						element.setLocation(location);
					} else {
						iterator.remove();
					}
				}
				copy.setStatementPath(statementPath);
			}
			adjusted.add(copy);
		}
		return adjusted;
	}

	/** Whether the text region has offsets (and not only lines). */
	public static boolean hasValidOffsets(TextRegionLocation location) {
		return location.getRawStartOffset() >= 0 && location.getRawEndOffset() >= location.getRawStartOffset();
	}

	/**
	 * Returns the location with offsets computed from its lines: from the first to the last non-whitespace character
	 * of the lines. The lines must lie in the content.
	 */
	public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location, LineOffsetConverter converter,
			String content) {
		int startOffset = converter.getOffset(location.getRawStartLine());
		int lineEnd = Math.min(content.length(), converter.getOffset(location.getRawEndLine() + 1));
		int endOffset = lineEnd - 1;
		while (startOffset < lineEnd && Character.isWhitespace(content.charAt(startOffset))) {
			startOffset++;
		}
		while (endOffset > startOffset && Character.isWhitespace(content.charAt(endOffset))) {
			endOffset--;
		}
		if (startOffset >= lineEnd) {
			// blank lines: the region is the start of the first line
			startOffset = Math.min(converter.getOffset(location.getRawStartLine()), Math.max(0, content.length() - 1));
			endOffset = startOffset;
		}
		return new TextRegionLocation(location.getLocation(), location.getUniformPath(), startOffset, endOffset,
				location.getRawStartLine(), location.getRawEndLine());
	}

	/**
	 * Adds offsets to the (text region) location and statement path of the finding if it has only lines. Findings whose
	 * lines do not lie in the content get the location of the whole file.
	 */
	public static void fillInMissingOffsets(IndexFinding finding, String content, LineOffsetConverter converter) {
		if (finding.getLocation() instanceof TextRegionLocation location && !hasValidOffsets(location)) {
			if (!isValidLine(location.getRawStartLine(), converter)
					|| !isValidLine(location.getRawEndLine(), converter)) {
				finding.setLocation(new ElementLocation(location.getUniformPath()));
				return;
			}
			finding.setLocation(fillInMissingOffsets(location, converter, content));
		}
		for (StatementPathElement element : finding.getStatementPath()) {
			TextRegionLocation elementLocation = element.getLocation();
			if (!hasValidOffsets(elementLocation) && isValidLine(elementLocation.getRawStartLine(), converter)
					&& isValidLine(elementLocation.getRawEndLine(), converter)) {
				element.setLocation(fillInMissingOffsets(elementLocation, converter, content));
			}
		}
	}

	/** Sets the guideline rules to which the check of the finding belongs for the language. */
	public static void setGuidelineMapping(IndexFinding finding, String checkId, ELanguage language) {
		setGuidelineMapping(finding, checkId, Set.of(language));
	}

	/** Sets the guideline rules to which the check of the finding belongs for the languages. */
	public static void setGuidelineMapping(IndexFinding finding, String checkId, Set<ELanguage> languages) {
		SetMap<String, String> rules = GuidelineMapping.getInstance().getRulesByGuidelineName(checkId, languages);
		finding.setGuidelineMapping(rules);
	}

	/** Whether the line lies in the text. */
	private static boolean isValidLine(int line, @Nullable LineOffsetConverter converter) {
		return converter != null && line >= 1 && line <= converter.getLineCount();
	}
}
