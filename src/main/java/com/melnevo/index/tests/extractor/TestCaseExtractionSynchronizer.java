package com.melnevo.index.tests.extractor;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.tests.extractor.generic.GenericTestCaseExtractionStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Extracts the test cases (test implementations) from the changed files of the content index and stores them in the
 * {@link TestImplementationIndex}. The {@link TestPathLookupIndex} remembers which test implementations were extracted
 * from which file, so that they can be removed when the file changes or is deleted.
 * <p>
 * Test cases are extracted by {@link ITestCaseExtractionStrategy strategies}. Currently, the
 * {@link GenericTestCaseExtractionStrategy} is used, which treats every file matching one of the configured
 * {@value #GENERIC_TEST_IMPLEMENTATION_PATTERNS_PARAMETER} as one test.
 */
public class TestCaseExtractionSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the parameter with the Ant patterns of files that are generic test implementations. */
	public static final String GENERIC_TEST_IMPLEMENTATION_PATTERNS_PARAMETER = "generic-test-implementation-patterns";

	/** The changes of the content index. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/** The content of the files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	/** The types of the project, used by extraction strategies to resolve types. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/** The extracted test implementations. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestImplementationIndex testImplementationIndex;

	/** The test implementation paths per file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestPathLookupIndex testPathLookupIndex;

	/** Ant patterns of files that are generic test implementations (one test per file). */
	@StepParameter(value = GENERIC_TEST_IMPLEMENTATION_PATTERNS_PARAMETER, optional = true)
	private @Nullable List<String> genericTestImplementationPatterns;

	@Override
	public void execute() throws StorageException {
		List<ITestCaseExtractionStrategy> strategies = createStrategies();

		Set<String> changedFiles = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		List<String> deletedFiles = contentDelta.getDeletedKeysAsStrings();

		List<String> affectedFiles = new ArrayList<>(changedFiles);
		affectedFiles.addAll(deletedFiles);
		Set<String> previousTestPaths = new HashSet<>(testPathLookupIndex.getTestPaths(affectedFiles));

		PairList<String, TestImplementation> extractedTests = new PairList<>();
		PairList<String, List<String>> testPathsByFile = new PairList<>();
		if (!strategies.isEmpty() && !changedFiles.isEmpty()) {
			TypeIndexCache typeIndexCache = new TypeIndexCache(typeIndex);
			Map<String, TokenElementInfo> elements = contentIndex
					.getTokenElementsByUniformPath(new ArrayList<>(changedFiles));
			for (Map.Entry<String, TokenElementInfo> element : elements.entrySet()) {
				PairList<String, TestImplementation> testsOfFile = extractTestCases(strategies,
						new TokenElementTransformContext(element.getKey(), element.getValue()), typeIndexCache);
				extractedTests.addAll(testsOfFile);
				testPathsByFile.add(element.getKey(), new ArrayList<>(testsOfFile.getFirstList()));
			}
		}
		// files that were changed but yield no tests (anymore) must lose their lookup entry
		Set<String> filesWithTests = new HashSet<>(testPathsByFile.getFirstList());
		for (String changedFile : changedFiles) {
			if (!filesWithTests.contains(changedFile)) {
				testPathsByFile.add(changedFile, List.of());
			}
		}

		Set<String> removedTestPaths = new HashSet<>(previousTestPaths);
		removedTestPaths.removeAll(extractedTests.getFirstList());
		if (!removedTestPaths.isEmpty()) {
			testImplementationIndex.removeTestImplementations(removedTestPaths);
		}
		if (!extractedTests.isEmpty()) {
			testImplementationIndex.setTestImplementations(extractedTests, getSchedulingCommit().getTimestamp());
		}
		testPathLookupIndex.setTestPaths(testPathsByFile);
		if (!deletedFiles.isEmpty()) {
			testPathLookupIndex.removeFiles(deletedFiles);
		}
	}

	/** Creates the configured extraction strategies. */
	private List<ITestCaseExtractionStrategy> createStrategies() {
		List<ITestCaseExtractionStrategy> strategies = new ArrayList<>();
		if (genericTestImplementationPatterns != null && !genericTestImplementationPatterns.isEmpty()) {
			strategies.add(new GenericTestCaseExtractionStrategy(genericTestImplementationPatterns));
		}
		return strategies;
	}

	/**
	 * Applies all strategies to the given file. If several strategies extract a test with the same path, the first
	 * one wins.
	 */
	private static PairList<String, TestImplementation> extractTestCases(List<ITestCaseExtractionStrategy> strategies,
			TokenElementTransformContext context, TypeIndexCache typeIndexCache) {
		Map<String, TestImplementation> tests = new LinkedHashMap<>();
		for (ITestCaseExtractionStrategy strategy : strategies) {
			try {
				strategy.extractTestCases(context, typeIndexCache)
						.forEach((testPath, implementation) -> tests.putIfAbsent(testPath, implementation));
			} catch (RuntimeException e) {
				LOGGER.error("Failed to extract test cases from {} with {}", context.getUniformPath(),
						strategy.getClass().getSimpleName(), e);
			}
		}
		return new PairList<>(tests);
	}
}
