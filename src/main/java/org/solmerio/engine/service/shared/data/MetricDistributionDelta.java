package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.math.Range;

/**
 * Describes the difference between two {@link MetricDistributionEntry} objects.
 * The difference is calculated value-wise, i.e. all the value deltas are filed
 * into a separate list in the right order.
 * <p>
 * If two entries are diffed, they must conform to certain prerequisites. See
 * {@link MetricDistributionDelta#createDeltaFor(MetricDistributionEntry, MetricDistributionEntry)}
 * for details.
 * <p>
 * This class is used for JAX-RS conversion.
 */
@ExportToTypeScript
public class MetricDistributionDelta {

	/** The range covered by this delta. */
	@JsonProperty("range")
	private final Range range;

	/**
	 * The collected deltas per directory element. This array tries to mimic the
	 * semantics of the directory element value list inside a
	 * {@link MetricDistributionEntry} - however the deltas can contain negative
	 * values if values were removed.
	 */
	@JsonProperty("deltas")
	private final ArrayList<Double> deltas;

	/**
	 * Creates a new delta. The values have to match the semantics in
	 * {@link #createDeltaFor(MetricDistributionEntry, MetricDistributionEntry)}
	 */
	private MetricDistributionDelta(Range range, ArrayList<Double> deltas) {
		this.range = range;
		this.deltas = deltas;
	}

	/** The range of this delta. */
	public Range getRange() {
		return range;
	}

	/** The actual value deltas contained in this object. */
	public UnmodifiableList<Double> getDeltas() {
		return CollectionUtils.asUnmodifiable(deltas);
	}

	/**
	 * <p>
	 * Creates a delta object for the given {@link MetricDistributionEntry}
	 * objects. The delta consists of:
	 * <ul>
	 * <li>the union of both ranges
	 * <li>the list of per-element value deltas
	 * </ul>
	 * </p>
	 * <p>
	 * The given {@link MetricDistributionEntry} objects must fulfill the
	 * following requirements, otherwise this method throws an
	 * {@link AssertionError}:
	 * <ul>
	 * <li>The value counts must be equal
	 * <li>The ranges must match, i.e. one of the two ranges must contain the
	 * other range.
	 * </ul>
	 * </p>
	 */
	public static MetricDistributionDelta createDeltaFor(MetricDistributionEntry startEntry, MetricDistributionEntry endEntry) {
		// Both entries are required; a null is reported as an assertion failure rather than an NPE
		// later.
		CCSMAssert.isNotNull(startEntry);
		CCSMAssert.isNotNull(endEntry);

		org.solmerio.lib.commons.collections.UnmodifiableList<Double> startValues = startEntry.getValues();
		org.solmerio.lib.commons.collections.UnmodifiableList<Double> endValues = endEntry.getValues();

		// Deltas are paired by index, so equal lengths are needed for each position to line up.
		CCSMAssert.isTrue(startValues.size() == endValues.size(), "Both entries must have the same number of values.");

		// Containment in either direction is accepted, so a narrower start range against a wider
		// end range passes.
		boolean coversSimilarRange = startEntry.getRange().contains(endEntry.getRange())
				|| endEntry.getRange().contains(startEntry.getRange());
		CCSMAssert.isTrue(coversSimilarRange, "Both entries must cover the same range.");
		// The union of nested ranges equals the wider one, e.g. [0,10] and [2,5] give [0,10].
		Range newRange = startEntry.getRange().union(endEntry.getRange());

		ArrayList<Double> deltas = new ArrayList<>();
		for (int i = 0; i < startValues.size(); i++) {
			// Positive means the count grew, negative that it shrank; e.g. start 3.0 and end 1.0
			// give -2.0.
			deltas.add(endValues.get(i) - startValues.get(i));
		}

		return new MetricDistributionDelta(newRange, deltas);
	}

}
