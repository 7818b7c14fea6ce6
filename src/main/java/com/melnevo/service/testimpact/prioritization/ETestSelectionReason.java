package com.melnevo.service.testimpact.prioritization;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The reason why a test was selected by the test impact analysis.
 */
@ExportToTypeScript
public enum ETestSelectionReason {

	/** The test was added or its implementation was modified since it was last executed. */
	ADDED_OR_MODIFIED_TEST,

	/** The test covers code that was deleted since the baseline. */
	COVERS_DELETED,

	/** The test covers methods that are relevant, i.e. changed since the baseline (or queried). */
	COVERS_RELEVANT_METHODS,

	/** The test failed in its last execution. */
	PREVIOUSLY_FAILED,

	/** The test was skipped in its last execution. */
	PREVIOUSLY_SKIPPED,

	/** The test is not impacted by changes but was included on request. */
	COVERS_OTHER;

	/**
	 * Returns a predicate that matches tests whose {@link IPrioritizableTests#getSelectionReasons() selection reasons}
	 * contain any of the given reasons.
	 */
	public static <T extends IPrioritizableTests> Predicate<T> containsAnyFilter(ETestSelectionReason... reasons) {
		Set<ETestSelectionReason> relevantReasons = EnumSet.noneOf(ETestSelectionReason.class);
		relevantReasons.addAll(Arrays.asList(reasons));
		return test -> test.getSelectionReasons().stream().anyMatch(relevantReasons::contains);
	}
}
