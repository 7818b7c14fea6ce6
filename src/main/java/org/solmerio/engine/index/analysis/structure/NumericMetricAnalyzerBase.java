package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class for analyzers that calculate numeric metrics.
 */
public abstract class NumericMetricAnalyzerBase {
	/**
	 * Finding category to use for threshold violations in
	 * {@link IndexFinding}s created from such violations.
	 */
	public static final String METRIC_VIOLATIONS_FINDING_CATEGORY = "Metric Violations";

	/** Finding property key constant for {@link IndexFinding}s created from threshold violations. */
	public static final String VALUE_FINDING_PROPERTY = "Value";

	/** Contains all thresholds set for this analyzer. */
	private final List<ThresholdInfo> thresholds = new ArrayList<>();

	/** Whether a value was reported for this element. */
	private boolean hadValue = false;

	/**
	 * Aggregated metric value for the current element. The aggregation logic
	 * depends on the method {@link #aggregateMax()}.
	 */
	private double currentAggregate = 0;

	/** The element currently being analyzed */
	protected TokenElementInfo currentElement;

	/** OffsetTransformer for text filtered offsets. */
	protected StringOffsetTransformer currentOffsetTransformer;

	/** Offset converter for not-filtered text. */
	protected LineOffsetConverter currentRawLineOffsetConverter;

	/** Offset converter for filtered text. */
	protected LineOffsetConverter currentLineOffsetConverter;

	/** Uniform path -> metric values */
	private final PairList<String, Serializable> metricValues = new PairList<>();

	/** {@link IndexFinding}s, keyed by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/**
	 * Logger used for this analyzer.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sets a threshold for reporting a warning.
	 * 
	 * @param threshold
	 *            the threshold for the warning.
	 * @param color
	 *            the color for the warning
	 */
	public void setFindingThreshold(int threshold, ETrafficLightColor color) {
		// Thresholds are checked in insertion order, and only the first violated one yields a
		// finding. Add them by precedence: with max aggregation, thresholds 200 then 100 mean a
		// value of 250 reports the 200 one.
		thresholds.add(new ThresholdInfo(threshold, color, getMetricName()));
	}

	/**
	 * Sets a threshold for reporting a warning. This overloads
	 * {@link #setFindingThreshold(int, ETrafficLightColor)} but additionally
	 * allows the specification of the core of the warning message -
	 * {@link #getMetricName()} is used by default.
	 */
	public void setFindingThreshold(int threshold, ETrafficLightColor color,
			String messageCore) {
		thresholds.add(new ThresholdInfo(threshold, color, messageCore));
	}

	/**
	 * Analyzes a single element, reports metric value and creates findings for
	 * threshold exceeding.
	 */
	private void analyzeElement(TokenElementInfo element) {
		// These fields are shared across elements, so they must be reset before each
		// calculateMetrics call.
		hadValue = false;
		currentElement = element;
		currentOffsetTransformer = new StringOffsetTransformer(
				element.getFilterDeletions());
		currentRawLineOffsetConverter = new LineOffsetConverter(
				element.getText());
		currentLineOffsetConverter = new LineOffsetConverter(
				element.getFilteredText());
		// If nothing is reported, 0 is stored for the element.
		currentAggregate = 0;

		try {
			// Any Throwable is logged and the loop goes on with the next element. Values reported
			// before the failure stay in the aggregate.
			calculateMetrics(element);
		} catch (Throwable throwable) {
			LOGGER.error(
					"Failed to calculate numeric metrics for element: "
							+ element.getUniformPath(), throwable);
		}

		// Exactly one value is added per element, including skipped or failed elements.
		metricValues.add(element.getUniformPath(), currentAggregate);
	}

	/**
	 * Analyzes all given elements, creates metric values and findings.
	 */
	public void analyze(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}
	}

	/**
	 * Returns all numeric metric values for the reported elements.
	 */
	public PairList<String, Serializable> getMetricValues() {
		// Returns the internal list, not a copy. It keeps growing across analyze calls.
		return metricValues;
	}

	/**
	 * Any findings (e.g. threshold warnings) created by the analyzer.
	 */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/**
	 * Subclasses compute metric values in this method, which must report their
	 * values using {@link #reportMetricValue(int)}. The current element is set
	 * in {@link #currentElement}, and other fields pertaining to this element
	 * are set accordingly. This method may throw {@link StorageException}s
	 * which will be logged.
	 */
	protected abstract void calculateMetrics(TokenElementInfo element)
			throws StorageException;

	/**
	 * This should be used by subclasses to actually report metric values for
	 * the current element. If multiple values are reported, they will be
	 * aggregated. Whether maximum or minimum is the aggregate value depends on
	 * the method {@link #aggregateMax()}. Each current result value is compared
	 * to the corresponding threshold, if set.
	 */
	protected final void reportMetricValue(int value, ElementLocation location) {
		// The aggregate combines all reported values, but each value is compared to the thresholds
		// on its own. Every violating region therefore gets its own finding.
		aggregate(value);

		for (ThresholdInfo threshold : thresholds) {
			if (!threshold.isViolation(value)) {
				continue;
			}

			IndexFinding finding = new IndexFinding(getMetricName(),
					METRIC_VIOLATIONS_FINDING_CATEGORY,
					threshold.formatMessage(value), location);
			finding.setAssessment(threshold.color);
			finding.setProperty(VALUE_FINDING_PROPERTY, value);
			// Findings are keyed by the location's uniform path, not by the current element.
			findings.add(location.getUniformPath(), finding);
			// Only create a finding for the first violated threshold
			break;
		}
	}

	/**
	 * Reports aggregated value for the current element.
	 */
	private void aggregate(double value) {
		// The first value replaces the initial 0 rather than being compared with it. Otherwise min
		// aggregation of positive values would always stay 0.
		if (hadValue) {
			if (aggregateMax()) {
				currentAggregate = Math.max(value, currentAggregate);
			} else {
				currentAggregate = Math.min(value, currentAggregate);
			}
		} else {
			hadValue = true;
			currentAggregate = value;
		}
	}

	/** Report a value for the full element. */
	protected void reportMetricValue(int value) {
		// The location covers the whole element; the uniform path is passed for both arguments.
		reportMetricValue(value, new ElementLocation(
				currentElement.getUniformPath(),
				currentElement.getUniformPath()));
	}

	/**
	 * Returns name of the metric that is implemented.
	 */
	protected abstract String getMetricName();

	/**
	 * Returns whether the maximum is what should be captured as metric value.
	 * Otherwise the minimum is captured. Default implementation returns true.
	 * Override this for special behavior.
	 */
	protected boolean aggregateMax() {
		// Also flips the direction of the threshold check in ThresholdInfo.isViolation.
		return true;
	}

	/**
	 * Stores the information about a threshold to be reported in a finding.
	 */
	private class ThresholdInfo {
		/** The threshold. */
		private final int threshold;

		/** The color for the finding. */
		private final ETrafficLightColor color;

		/**
		 * The core of the finding message. The prefix "Violation of " and
		 * suffix ": $value" will be appended.
		 */
		private final String messageCore;

		/** Constructor. */
		public ThresholdInfo(int threshold, ETrafficLightColor color,
				String messageCore) {
			this.threshold = threshold;
			this.color = color;
			this.messageCore = messageCore;
		}

		/** Formats the finding message for a violation resulting in this finding. */
		private String formatMessage(int actualValue) {
			// Example: messageCore "LoC", threshold 300 and value 412 give "Violation of LoC of
			// 300: 412".
			return "Violation of " + messageCore + " of " + threshold + ": "
					+ actualValue;
		}

		/** Returns whether the supplied value violates the threshold. */
		private boolean isViolation(int value) {
			// This is an inner class, so it reads the outer aggregateMax. The comparison is
			// strict, so a value equal to the threshold is never a violation.
			if (aggregateMax()) {
				return value > threshold;
			}
			return value < threshold;
		}
	}

	/**
	 * Convenience method for reporting metric values for specific regions of
	 * text (e.g. for function values).
	 *
	 * @param value the metric value: must be valid over the specified range
	 * @param firstToken the first token of the region
	 * @param lastToken the last token of the region
	 */
	protected void reportMetricValueForFilteredTokenRegion(int value, IToken firstToken, IToken lastToken) {
		// Token offsets refer to the filtered text. They are mapped back to raw offsets, and lines
		// are taken from the raw text, so the location points into the unfiltered file.
		int rawStartOffset = currentOffsetTransformer.getUnfilteredOffset(firstToken.getOffset());
		int rawEndOffset = currentOffsetTransformer.getUnfilteredOffset(lastToken.getEndOffset());

		int rawStartLine = currentRawLineOffsetConverter.getLine(rawStartOffset);
		int rawEndLine = currentRawLineOffsetConverter.getLine(rawEndOffset);

		TextRegionLocation location = new TextRegionLocation(currentElement.getUniformPath(),
				currentElement.getUniformPath(),
				rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);

		reportMetricValue(value, location);
	}

}
