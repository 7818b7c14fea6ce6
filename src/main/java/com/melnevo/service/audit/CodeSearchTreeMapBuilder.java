package com.melnevo.service.audit;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A metric builder which incorporates the relevance for code-search.
 */
public class CodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Search pattern to be found in the code. */
	private final Pattern searchPattern;
	/** Index holding the tokens of the files. */
	private final TokenElementIndex tokenIndex;
	/** Set of token-classes to identify certain types like whitespace and code. */
	private final Set<ETokenType.ETokenClass> tokenClasses;
	/** Represents if color gradation is active or not. */
	private final boolean isColorGradationActive;

	/** Caches the number of search matches corresponding to a file. */
	private Map<String, Integer> matchCountByUniformPath;
	/** Color value to mark the maximum search result in the treemap. */
	private double colorMetricMaxValue;

	/** Caches the tree map used to analyze the code. */
	private FilteredTreeMapWrapper treemapWrapper;
	private TreeMapNode treemap;

	/**
	 * <p> - searchPattern      -    Search pattern to be found in the code. </p> <p> - tokenIndex      -    Index
	 * holding the tokens of the files. </p> <p> - tokenClasses      -    Set of token-classes to identify certain types
	 * like whitespace and code. </p> <p> - isColorGradationActive    -   Represents if color gradation is active or
	 * not. </p>
	 */
	protected CodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
									   IMetricRetrievalStrategy metricRetrievalStrategy,
									   HistoryAccessOption historyAccessOption, int areaMetricIndex,
									   int colorMetricIndex, Object colorMetricDefaultValue, Color baseColor,
									   Pattern searchPattern, TokenElementIndex tokenIndex,
									   Set<ETokenType.ETokenClass> tokenClasses, boolean isColorGradationActive) {

		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex,
						colorMetricDefaultValue, baseColor));
		this.searchPattern = searchPattern;
		this.tokenIndex = tokenIndex;
		this.tokenClasses = tokenClasses;
		this.isColorGradationActive = isColorGradationActive;
	}

	/**
	 * Creates the node of a file.
	 * <p>
	 * If no search term is entered or no match is found, the node is colored white. Otherwise it is colored by the
	 * number of matches if color gradation is enabled, or blue if not.
	 */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);
		if (searchPattern.toString().isEmpty()) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "No search term.", Color.WHITE);
		}
		int matchCount = matchCountByUniformPath.getOrDefault(entry.getUniformPath(), 0);
		String searchResult = "Not found.";
		if (matchCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.WHITE);
		}
		searchResult = "Matches " + searchPattern.toString() + " " + matchCount + " times.";
		if (isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult,
					determineColorForNumber(matchCount));
		} else {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.BLUE);
		}
	}

	/** Uses 0 as minimum since intended coloring starts from this. */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		return new Pair<>(0d, colorMetricMaxValue);
	}

	/** Method to retrieve the wrapper, which stores the treemap for the search hits with filtered files list. */
	protected FilteredTreeMapWrapper getWrapper(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		colorMetricMaxValue = 0;
		matchCountByUniformPath = new HashMap<>(entries.size());
		if (!searchPattern.toString().isEmpty()) {
			computeSearchCountValues(entries);
		} else {
			treemapWrapper = new FilteredTreeMapWrapper(new ArrayList<>(), null, 1, 0, 0, 0);
		}
	}

	/**
	 * Computes the set of matches for the searchPattern inside the tokens of every metric entry.
	 * <p>
	 * These counters are used to later retrieve the matches for a given
	 * {@link MetricDirectoryEntry#getUniformPath()}.
	 * <p>
	 * Additionally computes the maximum value, which is used to determine the color of a file.
	 * <p>
	 * Also computes the other values for filtered tree map to display results.
	 */
	private void computeSearchCountValues(List<MetricDirectoryEntry> entries) throws StorageException {
		int overallFiles = (int) entries.get(0).getDoubleValue(0);
		int affectedLoc = 0;
		int affectedFiles = 0;
		int overallHits = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();

		for (MetricDirectoryEntry entry : entries) {
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
			TokenElementInfo tokenElementInfo = tokenIndex.getTokenElement(cleanPath);
			if (tokenElementInfo == null) {
				continue;
			}

			int matchesCount = tokensContainSearchPatternCount(tokenElementInfo);
			if (matchesCount != 0) {
				affectedFiles += 1;
				affectedPaths.add(entry.getUniformPath());
				affectedLoc += (int) entry.getDoubleValue(1);
			}
			overallHits += matchesCount;
			matchCountByUniformPath.put(entry.getUniformPath(), matchesCount);
			colorMetricMaxValue = Math.max(matchesCount, colorMetricMaxValue);
		}
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles,
				overallHits);

	}

	/**
	 * Counts how often the search pattern matches in the given tokens of a project.
	 *
	 * @return the number of times the search pattern matches
	 */
	private int tokensContainSearchPatternCount(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();
		String tokenString = getFilteredTokenString(
				tokenElementInfo.getUniformPath(),
				tokenElementInfo.getText(),
				tokens,
				tokenClasses);
		int matchCount = 0;
		Matcher matcher = searchPattern.matcher(tokenString);
		while (matcher.find()) {
			matchCount++;
		}
		return matchCount;
	}

	/**
	 * Appends the tokens of a file that belong to the given token classes. If whitespace is among the token classes,
	 * the text in between them is included.
	 *
	 * @param text the text of the file from which the tokens are derived.
	 * @return the combined tokens of the file
	 */
	protected static String getFilteredTokenString(
			String uniformPath,
			String text,
			List<IToken> tokens,
			Set<ETokenType.ETokenClass> tokenClasses
	) {
		StringBuilder builder = new StringBuilder();
		int endOffsetOfLastToken = -1;
		for (IToken token : tokens) {
			if (tokenClasses.contains(token.getType().getTokenClass())) {
				// NOTE: Whitespace tokens are derived from file content. However, if whitespace is configured to be
				//  omitted, don't retrieve the text corresponding to the whitespace.
				if (tokenClasses.contains(ETokenType.ETokenClass.WHITESPACE) &&
						isValidRange(uniformPath, text, endOffsetOfLastToken + 1, token.getOffset())) {
					builder.append(text, endOffsetOfLastToken + 1, token.getOffset());
				}
				builder.append(token.getText());
			}
			endOffsetOfLastToken = token.getEndOffset();
		}
		return builder.toString();
	}

	/**
	 * Checks if a range of text is valid.
	 *
	 * @param start the inclusive offset to where the slicing starts
	 * @param end   the exclusive offset to where the slicing ends
	 * @return whether or not the given range is valid
	 */
	private static boolean isValidRange(String uniformPath, String text, int start, int end) {
		if (start < 0 || start > end || end > text.length()) {
			LOGGER.warn("Found invalid range while processing " + uniformPath + ": " + start + " - " + end);
			return false;
		}
		return true;
	}
}
