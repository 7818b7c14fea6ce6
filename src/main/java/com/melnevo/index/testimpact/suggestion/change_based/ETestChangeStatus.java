package com.melnevo.index.testimpact.suggestion.change_based;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information on the changed status of a test by changes done between two commits.
 */
@ExportToTypeScript
@IndexValueClass
public enum ETestChangeStatus {

	/**
	 * The test was newly added.
	 */
	NEW,

	/**
	 * The test was changed.
	 */
	CHANGED,

	/**
	 * This test was neither changed nor added between the given to commits.
	 */
	UNCHANGED;

	/**
	 * @return true, iff this status is not {@link #UNCHANGED}.
	 */
	public boolean isAddedOrChanged() {
		return this != UNCHANGED;
	}

	/**
	 * @return The most significant status, using the order defined by the enum.
	 */
	public static ETestChangeStatus mostSignificant(ETestChangeStatus first, ETestChangeStatus second) {
		// The declaration order is the ranking: NEW beats CHANGED, which beats UNCHANGED.
		// Reordering the constants changes the result. On a tie, first is returned.
		return first.ordinal() <= second.ordinal() ? first : second;
	}

}
