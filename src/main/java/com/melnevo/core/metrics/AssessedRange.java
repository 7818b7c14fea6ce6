package com.melnevo.core.metrics;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A range of values {@code [lower, upper)} that is assessed with a traffic light color. A list of ranges is checked in
 * order; values that fall in no range get a default color.
 */
@IndexValueClass
public class AssessedRange implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The lower bound (inclusive). */
	private final double lower;

	/** The upper bound (exclusive). */
	private final double upper;

	/** The color of values in the range. */
	private final ETrafficLightColor color;

	/** Constructor. */
	public AssessedRange(double lower, double upper, ETrafficLightColor color) {
		this.lower = lower;
		this.upper = upper;
		this.color = color;
	}

	/** Returns the lower bound (inclusive). */
	public double getLower() {
		return lower;
	}

	/** Returns the upper bound (exclusive). */
	public double getUpper() {
		return upper;
	}

	/** Returns the color. */
	public ETrafficLightColor getColor() {
		return color;
	}

	/** Whether the value lies in this range. */
	public boolean contains(double value) {
		return lower <= value && value < upper;
	}

	/**
	 * Checks that the ranges are well-formed: every range is non-empty (lower below upper) and the ranges follow each
	 * other without gaps or overlaps (each lower bound is the upper bound of the previous range).
	 */
	public static void checkRanges(List<AssessedRange> ranges) throws SolmeRioException {
		AssessedRange previous = null;
		for (AssessedRange range : ranges) {
			if (!(range.lower < range.upper)) {
				throw new SolmeRioException("Invalid assessment range " + range + ": the lower bound must be below "
						+ "the upper bound.");
			}
			if (previous != null && Double.compare(previous.upper, range.lower) != 0) {
				throw new SolmeRioException("Assessment ranges " + previous + " and " + range
						+ " are not adjacent: the ranges must follow each other without gaps or overlaps.");
			}
			previous = range;
		}
	}

	/**
	 * Returns an assessment with a single entry: the color of the first range containing the value, or the default
	 * color if no range contains it.
	 */
	public static Assessment determineAssessment(double value, List<AssessedRange> ranges,
			ETrafficLightColor defaultColor) {
		for (AssessedRange range : ranges) {
			if (range.contains(value)) {
				return new Assessment(range.color);
			}
		}
		return new Assessment(defaultColor);
	}

	@Override
	public String toString() {
		return "[" + lower + ", " + upper + "): " + color;
	}
}
