/*
 * Provides the display names of the engine's metrics as string constants, together with shared
 * metric instances for findings counts, findings density and blacklist counts in an uncolored
 * (UNKNOWN), red and yellow variant. The count metrics are built first, and the by-category and
 * density metrics are derived from them. The density metric constructor calls back into
 * getColorString here to build its id, name and description. Two helpers pick a display color per
 * metric name and turn a traffic light color into a text fragment with an optional prefix, suffix
 * and capitalization.
 */
package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.core.findings.metrics.FindingsCountMetric;
import java.awt.Color;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/** Central class for all metric names */
public class MetricNames {

	// Generic/Shared
	public static final String FILES = "Files";
	public static final String LINES_OF_CODE = "Lines of Code";
	public static final String SOURCE_LINES_OF_CODE = "Source Lines of Code";
	public static final String FILE_SIZE_ASSESSMENT = "File Size Assessment";
	public static final String LONGEST_METHOD_LENGTH = "Longest Method Length";
	public static final String METHOD_LENGTH_ASSESSMENT = "Method Length Assessment";
	public static final String NESTING_DEPTH_ASSESSMENT = "Nesting Depth Assessment";
	public static final String CYCLOMATIC_COMPLEXITY_ASSESSMENT = "Cyclomatic Complexity Assessment";
	public static final String MAXIMUM_NESTING_DEPTH = "Maximum Nesting Depth";
	public static final String MAXIMUM_CYCLOMATIC_COMPLEXITY = "Maximum Cyclomatic Complexity";
	public static final String CLONE_COVERAGE = "Clone Coverage";

	public static final String LINE_COVERAGE = "Line Coverage";
	public static final String METHOD_COVERAGE = "Method Coverage";
	public static final String MCDC_COVERAGE = "MC/DC Coverage";
	public static final String BRANCH_COVERAGE = "Branch Coverage";

	public static final String COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment";
	/**
	 * Composed from the shared prefix, so renaming COMMENT_COMPLETENESS_ASSESSMENT changes all
	 * three variants, for example to "Comment Completeness Assessment for Methods".
	 */
	public static final String METHOD_COMMENT_COMPLETENESS_ASSESSMENT = COMMENT_COMPLETENESS_ASSESSMENT + " " +"for Methods";
	public static final String ATTRIBUTE_COMMENT_COMPLETENESS_ASSESSMENT = COMMENT_COMPLETENESS_ASSESSMENT + " " +"for Attributes";
	public static final String TYPE_COMMENT_COMPLETENESS_ASSESSMENT = COMMENT_COMPLETENESS_ASSESSMENT + " " + "for Types";
	public static final String REVIEW_RATING = "Review Rating";
	public static final String CHANGE_COUNT = "Change Count";
	public static final String LAST_CHANGE_DATE = "Last Change Date";
	public static final String LONGEST_CLONE = "Longest Clone";
	public static final String MOST_CLONE_INSTANCES = "Most Clone Instances";
	public static final String EMPTY_CATCH_BLOCKS = "Empty Catch Blocks";
	public static final String CLONES = "Clones";
	public static final String LSL = "LSL";
	public static final String NESTING_DEPTH = "Nesting Depth";
	public static final String CYCLOMATIC_COMPLEXITY = "Cyclomatic Complexity";
	public static final String METRIC_VIOLATIONS = "Metric Violations";
	public static final String COUNT = "Count";
	public static final String ASSESSMENT = "Assessment";

	// Analysis Shared
	public static final String EXECUTION_TIME = "Execution Time";

	// TestDetection
	public static final String RESULT = "Result";
	/**
	 * Short labels for test result outcomes, distinct from the generic RESULT constant above.
	 */
	public static final String FAILED_TESTS = "Failed";
	public static final String SKIPPED_TESTS = "Skipped/Ignored";
	public static final String SUCCESSFUL_TESTS = "Successful";
	public static final String DURATION = "Duration";

	// Flagged Findings
	public static final String NUMBER_OF_FINDINGS = "Number of Findings";

	/**
	 * Findings Count metric for this color. Not exhaustive, chosen by need.
	 */
	public static final FindingsCountMetric FINDINGS_COUNT = new FindingsCountMetric(ETrafficLightColor.UNKNOWN);

	/**
	 * Only red and yellow get their own count metric, matching the colors getColorString accepts
	 * besides UNKNOWN.
	 */
	public static final FindingsCountMetric FINDINGS_COUNT_RED = new FindingsCountMetric(ETrafficLightColor.RED);
	public static final FindingsCountMetric FINDINGS_COUNT_YELLOW = new FindingsCountMetric(ETrafficLightColor.YELLOW);

	/**
	 * Findings Count by Category metric based on {@link #FINDINGS_COUNT}. Not exhaustive, just chosen based on need.
	 */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY = FINDINGS_COUNT.deriveFindingsCountForAllCategoriesMetric();
	/**
	 * Static fields initialize in textual order, so these derivations must stay below the count
	 * metrics they use; moved above them, the call would hit a null field and fail with a
	 * NullPointerException during class initialization.
	 */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_RED = FINDINGS_COUNT_RED.deriveFindingsCountForAllCategoriesMetric();
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_YELLOW = FINDINGS_COUNT_YELLOW.deriveFindingsCountForAllCategoriesMetric();


	/**
	 * Findings Density metric based on {@link #FINDINGS_COUNT}. Not exhaustive, just chosen based on need.
	 */
	public static final FindingsDensityMetric FINDINGS_DENSITY = FINDINGS_COUNT.deriveDensityMetric();

	/**
	 * The derived density metric asserts that its color equals the reference count's color, so
	 * each density constant keeps the color of the count it comes from; for UNKNOWN the color
	 * fragment is empty and the name is plain "Findings Density".
	 */
	public static final FindingsDensityMetric FINDINGS_DENSITY_RED = FINDINGS_COUNT_RED.deriveDensityMetric();
	public static final FindingsDensityMetric FINDINGS_DENSITY_YELLOW = FINDINGS_COUNT_YELLOW.deriveDensityMetric();


	/**
	 * Three blacklist kinds (false positive, tolerated, all) are each built through a factory for
	 * the same three colors as the findings counts.
	 */
	public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT = BlacklistCountMetric.falsePositive(ETrafficLightColor.UNKNOWN);

	public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT_RED = BlacklistCountMetric.falsePositive(ETrafficLightColor.RED);
	public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW = BlacklistCountMetric.falsePositive(ETrafficLightColor.YELLOW);


	public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT = BlacklistCountMetric.tolerated(ETrafficLightColor.UNKNOWN);

	public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT_RED = BlacklistCountMetric.tolerated(ETrafficLightColor.RED);
	public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT_YELLOW = BlacklistCountMetric.tolerated(ETrafficLightColor.YELLOW);


	public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT = BlacklistCountMetric.all(ETrafficLightColor.UNKNOWN);

	public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT_RED = BlacklistCountMetric.all(ETrafficLightColor.RED);
	public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT_YELLOW = BlacklistCountMetric.all(ETrafficLightColor.YELLOW);


	/** Returns the {@link ETrafficLightColor} with defined prefix and suffix or an empty string for unknown */
	static String getColorString(ETrafficLightColor color, String prefix, String suffix) {
		// Delegates with capitalization off, which suits ids and descriptions where the color sits
		// mid-text.
		return getColorString(color, prefix, suffix, false);
	}

	/** Returns the {@link ETrafficLightColor} with defined prefix and suffix or an empty string for unknown */
	static String getColorString(ETrafficLightColor color, String prefix, String suffix, boolean capitalize) {
		// UNKNOWN drops prefix and suffix as well, so a call with " (" and ")" adds nothing rather
		// than empty parentheses.
		if (color == ETrafficLightColor.UNKNOWN) {
			return "";
		}
		// Any other color, such as GREEN, fails this assertion, so callers must pass only UNKNOWN,
		// RED or YELLOW.
		CCSMAssert.isTrue((color == ETrafficLightColor.YELLOW || color == ETrafficLightColor.RED),
				"Only yellow and red findings are supported.");
		// The lowercased form fits inside sentences, and capitalize restores a leading capital for
		// display names such as the density metric's parenthesized color.
		String colorString = color.toString().toLowerCase();
		if (capitalize) {
			colorString = StringUtils.capitalize(colorString);
		}
		// The prefix and suffix wrap only the color word, so passing " (" and ")" puts the color
		// in parentheses after a name.
		return prefix + colorString + suffix;
	}

	/** Returns the {@link ETrafficLightColor} or an empty string for unknown */
	public static String getColorString(ETrafficLightColor color) {
		// Bare color word with no prefix, suffix or capitalization, or the empty string for
		// UNKNOWN.
		return getColorString(color, "", "");
	}

	/** Returns the color for given metric for graphical representation. */
	public static Color getDefaultColor(String metricName) {
		// The name must match exactly; calling equals on the constant means a null metricName
		// returns false instead of throwing.
		if (LINE_COVERAGE.equals(metricName)) {
			return AssessmentUtils.getColor(ETrafficLightColor.GREEN);
		}

		// Every other name, including null, falls back to blue.
		return Color.blue;
	}
}
