package com.melnevo.index.tests.extractor;

import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility methods for the extraction of test cases.
 */
public final class TestCaseExtractionUtils {

	private TestCaseExtractionUtils() {
		// utility class
	}

	/**
	 * Computes the hash of the implementation of a test from its (normalized) text. Whitespace is not significant: runs
	 * of whitespace are collapsed, so reformatting does not change the hash.
	 */
	public static String buildImplementationHash(String implementationText) {
		String normalized = implementationText.strip().replaceAll("\\s+", " ");
		return Digester.createMD5Digest(normalized);
	}

	/**
	 * Converts the uniform path of a code element (e.g. a file or a test method below it) into the corresponding test
	 * implementation uniform path, i.e. the same segments with the
	 * {@link UniformPath.EType#TEST_IMPLEMENTATION} prefix.
	 */
	public static UniformPath convertToTestImplementationUniformPath(String codePath) {
		return UniformPath.parse(UniformPath.EType.TEST_IMPLEMENTATION, codePath);
	}
}
