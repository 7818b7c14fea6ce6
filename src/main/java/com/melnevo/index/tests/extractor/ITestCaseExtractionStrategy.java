package com.melnevo.index.tests.extractor;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Strategy to extract the test cases (test implementations) contained in a file.
 */
public interface ITestCaseExtractionStrategy {

	/**
	 * Extracts the test cases of the file of the given context.
	 *
	 * @param typeIndexCache
	 *            gives access to the types of the project, e.g. to resolve super types of test classes.
	 * @return the test implementations by the uniform paths (of type
	 *         {@link org.solmerio.lib.commons.uniformpath.UniformPath.EType#TEST_IMPLEMENTATION}) of the test cases.
	 *         Empty if the file contains no tests.
	 */
	PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndexCache);
}
