package org.solmerio.engine.index.analysis;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Searches the source code of elements for patterns and creates a finding for each line of a token in which one of
 * the patterns is found. The search can be limited to tokens of certain classes (e.g. comments).
 */
public class SourceCodeSearchFindingAnalyzer {

	/** The patterns searched for. */
	private final PatternList patterns;

	/** The group of the findings. */
	private final String findingGroup;

	/** The category of the findings. */
	private final String findingCategory;

	/** The message of the findings, or null to use the matched text. */
	private final @Nullable String findingMessage;

	/** The token classes searched; all tokens are searched if empty. */
	private final Set<ETokenClass> tokenClasses = EnumSet.noneOf(ETokenClass.class);

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/**
	 * Constructor.
	 *
	 * @param findingMessage
	 *            the message of the findings, or null to use the (trimmed) matched text as message
	 */
	public SourceCodeSearchFindingAnalyzer(PatternList patterns, String findingGroup, String findingCategory,
			@Nullable String findingMessage) {
		this.patterns = patterns;
		this.findingGroup = findingGroup;
		this.findingCategory = findingCategory;
		this.findingMessage = findingMessage;
	}

	/** Limits the search to tokens of the given class (in addition to classes added before). */
	public void addTokenClass(ETokenClass tokenClass) {
		tokenClasses.add(tokenClass);
	}

	/** Searches the (unfiltered) tokens of the elements and records findings. */
	public void process(List<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
			for (IToken token : element.getRawTokens()) {
				if (tokenClasses.isEmpty() || tokenClasses.contains(token.getType().getTokenClass())) {
					searchToken(element.getUniformPath(), token, lineOffsetConverter);
				}
			}
		}
	}

	/** Searches each line of the token's text and records a finding for each line with a match. */
	private void searchToken(String uniformPath, IToken token, LineOffsetConverter lineOffsetConverter) {
		String text = token.getText();
		int lineStart = 0;
		while (lineStart <= text.length()) {
			int lineEnd = text.indexOf('\n', lineStart);
			if (lineEnd < 0) {
				lineEnd = text.length();
			}
			String line = text.substring(lineStart, lineEnd);
			for (Pattern pattern : patterns) {
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					int startOffset = token.getOffset() + lineStart + matcher.start();
					int endOffset = token.getOffset() + lineStart + Math.max(matcher.start(), matcher.end() - 1);
					String message = findingMessage;
					if (message == null) {
						message = matcher.group().trim();
					}
					findings.add(uniformPath, new IndexFinding(findingGroup, findingCategory, message,
							new TextRegionLocation(uniformPath, startOffset, endOffset,
									lineOffsetConverter.getLine(startOffset), lineOffsetConverter.getLine(endOffset))));
					break;
				}
			}
			lineStart = lineEnd + 1;
		}
	}

	/** Returns the findings by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}
}
