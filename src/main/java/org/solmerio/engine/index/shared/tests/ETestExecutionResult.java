package org.solmerio.engine.index.shared.tests;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The results a test execution can have, ordered from best to worst. */
@ExportToTypeScript
public enum ETestExecutionResult {

	/** The test passed. */
	PASSED,

	/** The test was ignored (e.g. annotated to be ignored). */
	IGNORED,

	/** The test was skipped (e.g. an assumption did not hold). */
	SKIPPED,

	/** The test gave no clear result. */
	INCONCLUSIVE,

	/** The test failed (an assertion did not hold). */
	FAILURE,

	/** The test failed with an error (e.g. an unexpected exception). */
	ERROR;

	/** Returns the worse of both results; a null result counts as better than any other. */
	public static @Nullable ETestExecutionResult worst(@Nullable ETestExecutionResult first,
			@Nullable ETestExecutionResult second) {
		if (first == null) {
			return second;
		}
		if (second == null || first.compareTo(second) >= 0) {
			return first;
		}
		return second;
	}

	/** Returns the names of all results, as they are shown and queried. */
	public static List<String> getReadableNames() {
		return Arrays.stream(values()).map(Enum::name).toList();
	}
}
