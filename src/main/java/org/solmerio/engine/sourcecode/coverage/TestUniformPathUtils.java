package org.solmerio.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Conversions between test names and the uniform paths of coverage units: test executions
 * ({@code -test-execution-/...}) and execution units ({@code -execution-unit-/...}). The "/" in test names
 * separate the path segments.
 */
public final class TestUniformPathUtils {

	/** The prefix of test execution paths. */
	private static final String TEST_EXECUTION_PREFIX = UniformPath.EType.TEST_EXECUTION.getPrefix() + "/";

	/** The prefix of execution unit paths. */
	private static final String EXECUTION_UNIT_PREFIX = UniformPath.EType.EXECUTION_UNIT.getPrefix() + "/";

	private TestUniformPathUtils() {
		// utility class
	}

	/** Whether the path is a test execution or execution unit path. */
	public static boolean isCoverageUnitPath(String uniformPath) {
		return uniformPath.startsWith(TEST_EXECUTION_PREFIX) || uniformPath.startsWith(EXECUTION_UNIT_PREFIX);
	}

	/**
	 * Checks that the path is a test execution path.
	 *
	 * @throws IllegalArgumentException
	 *             if it is not
	 */
	public static void assertIsTestExecutionPath(String uniformPath) {
		if (!uniformPath.startsWith(TEST_EXECUTION_PREFIX)) {
			throw new IllegalArgumentException(
					"Test execution paths must start with " + TEST_EXECUTION_PREFIX + ", but got: " + uniformPath);
		}
	}

	/**
	 * Returns the test name of a coverage unit path (the path without its prefix and escapes); other paths are
	 * returned unchanged.
	 */
	public static String convertCoverageUnitPathToTestName(String uniformPath) {
		String name = uniformPath;
		if (name.startsWith(TEST_EXECUTION_PREFIX)) {
			name = name.substring(TEST_EXECUTION_PREFIX.length());
		} else if (name.startsWith(EXECUTION_UNIT_PREFIX)) {
			name = name.substring(EXECUTION_UNIT_PREFIX.length());
		} else {
			return uniformPath;
		}
		StringBuilder result = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '\\' && i + 1 < name.length()) {
				c = name.charAt(++i);
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Returns the test execution path of the test name. */
	public static UniformPath escapeAndConvertToTestExecutionUniformPath(String testName) {
		return UniformPath.ofSegments(UniformPath.EType.TEST_EXECUTION, toSegments(testName));
	}

	/** Returns the execution unit path of the execution unit name. */
	public static UniformPath convertToExecutionUnitUniformPath(String executionUnitName) {
		return UniformPath.ofSegments(UniformPath.EType.EXECUTION_UNIT, toSegments(executionUnitName));
	}

	/** Returns the escaped, non-empty segments of the name, split at "/". */
	private static String[] toSegments(String name) {
		List<String> segments = new ArrayList<>();
		for (String segment : name.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(UniformPath.escapeSegment(segment));
			}
		}
		return segments.toArray(String[]::new);
	}
}
