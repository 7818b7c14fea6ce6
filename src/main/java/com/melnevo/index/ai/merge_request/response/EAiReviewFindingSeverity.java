package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Severity of an {@link AiReviewFinding}.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAiReviewFindingSeverity {
	/**
	 * Major severity (e.g. bug, high-risk issue).
	 */
	MAJOR,

	/**
	 * Minor severity (e.g. style issue, small improvement).
	 */
	MINOR;

	/**
	 * Used by jackson to convert a severity string to the enum. Matching ignores case, as third parties
	 * like the AI might produce lowercase enum values.
	 */
	@JsonCreator
	public static @Nullable EAiReviewFindingSeverity fromJson(String severity) {
		// An unknown string gives null rather than an exception, so the field may end up null for
		// an unexpected value.
		return EnumUtils.valueOfIgnoreCase(EAiReviewFindingSeverity.class, severity);
	}

	/**
	 * Returns the more severe of the two severities, {@link #MAJOR} ranking above {@link #MINOR}; used to
	 * reconcile the severities of findings combined by de-duplication.
	 */
	public static EAiReviewFindingSeverity moreSevereOf(EAiReviewFindingSeverity first, EAiReviewFindingSeverity second) {
		// This relies on declaration order: MAJOR must stay declared before MINOR, since a lower
		// ordinal means more severe. Equal severities return the first.
		return first.ordinal() <= second.ordinal() ? first : second;
	}
}
