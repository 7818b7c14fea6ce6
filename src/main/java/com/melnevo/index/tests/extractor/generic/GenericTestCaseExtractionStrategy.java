package com.melnevo.index.tests.extractor.generic;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extract transform with the goal to identify and extract test cases for arbitrary tests. */
public class GenericTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PatternList filePatterns;

	/**
	 * @param filePatterns List of patterns for file paths to match test cases on. The matching is based on
	 *                     {@link AntPatternUtils Ant patterns}.
	 */
	public GenericTestCaseExtractionStrategy(List<String> filePatterns) {
		// Patterns that fail to convert are logged and dropped, so the strategy may end up with
		// fewer patterns than given, or none at all.
		this.filePatterns = compilePatterns(filePatterns);
	}

	/** Converts the given Ant file path patterns into a pattern list that can check file paths. */
	private static PatternList compilePatterns(List<String> filePatterns) {
		PatternList patternList = new PatternList();
		for (String pattern : filePatterns) {
			try {
				patternList.add(AntPatternUtils.convertPattern(pattern, false));
			} catch (PatternSyntaxException e) {
				LOGGER.error("Failed to convert Ant pattern '{}'. Skipping this pattern!", pattern, e);
			}
		}
		return patternList;
	}

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndexCache) {
		PairList<String, TestImplementation> result = new PairList<>();

		// With no usable patterns nothing can match, so every file yields an empty result instead
		// of being tested against an empty list.
		if (filePatterns.isEmpty()) {
			return result;
		}

		String filePath = context.getUniformPath();
		if (!filePatterns.matchesAny(filePath)) {
			return result;
		}

		// This check must precede building the location: for empty text the end offset would be
		// -1.
		if (context.getTokenElementInfo().getText().isEmpty()) {
			// We cannot create a test case if we don't have any file content.
			return result;
		}

		UniformPath testUniformPath = TestCaseExtractionUtils.convertToTestImplementationUniformPath(filePath);
		result.add(testUniformPath.toString(), buildTestImplementation(filePath, context.getTokenElementInfo()));
		return result;
	}

	private static TestImplementation buildTestImplementation(String filePath, TokenElementInfo tokenElementInfo) {
		// The hash is taken from the filtered text, while the location spans the raw text, so
		// changes that only touch filtered-out content keep the same hash.
		String implementationHash = TestCaseExtractionUtils.buildImplementationHash(tokenElementInfo.getFilteredText());
		String rawText = tokenElementInfo.getText();
		// The end offset is inclusive, e.g. a 120-character file spans offsets 0 to 119.
		int endOffset = rawText.length() - 1;
		int endLine = new LineOffsetConverter(rawText).getLine(endOffset);
		// The whole file is one test region, starting at offset 0 on line 1.
		TextRegionLocation location = new TextRegionLocation(filePath, 0, endOffset, 1, endLine);
		// The same location serves both location arguments, since the whole file is the test.
		return new TestImplementation(filePath, implementationHash, location, location);
	}
}
