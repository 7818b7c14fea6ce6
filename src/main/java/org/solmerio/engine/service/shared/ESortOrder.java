package org.solmerio.engine.service.shared;

import java.util.Comparator;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Order in which entries of an element should be sorted.
 */
@ExportToTypeScript
public enum ESortOrder {

	/** Sort entries in ascending order */
	ASCENDING,

	/** Sort entries in descending order */
	DESCENDING;

	/** Returns the given ascending comparator for this order, i.e. reversed for {@link #DESCENDING}. */
	public <T> Comparator<T> reversedIfDescending(Comparator<T> ascendingComparator) {
		if (this == DESCENDING) {
			return ascendingComparator.reversed();
		}
		return ascendingComparator;
	}
}
