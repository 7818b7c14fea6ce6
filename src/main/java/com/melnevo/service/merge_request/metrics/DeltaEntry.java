package com.melnevo.service.merge_request.metrics;

import org.jspecify.annotations.Nullable;

/**
 * The change of one metric value of one element between the start and the end of a single metric delta.
 *
 * @param startValue   The value at the start (the metric's default value if the element did not exist then).
 * @param endValue     The value at the end (the metric's default value if the element was deleted).
 * @param delta        {@code endValue - startValue}.
 * @param change       How the element changed.
 * @param formerPath   For {@link EChangeType#MOVE}, the uniform path the element had at the start; otherwise
 *                     {@code null}.
 */
public record DeltaEntry(double startValue, double endValue, double delta, EChangeType change,
						 @Nullable String formerPath) {

	/** Creates an entry for an element that was not moved; the delta is computed from the values. */
	public static DeltaEntry of(double startValue, double endValue, EChangeType change) {
		return new DeltaEntry(startValue, endValue, endValue - startValue, change, null);
	}
}
