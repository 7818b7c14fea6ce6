package com.melnevo.service.audit.csv;

import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A row of the audit data export: an option of an analysis group of a quality indicator with its value and the value
 * of the corresponding metric. The getters are the bean properties written to the CSV. Rows are ordered by quality
 * indicator, analysis group and option name.
 */
public class AuditOptionAndMetricDataRow implements Comparable<AuditOptionAndMetricDataRow> {

	private static final Comparator<AuditOptionAndMetricDataRow> COMPARATOR = Comparator
			.comparing(AuditOptionAndMetricDataRow::getQualityIndicator)
			.thenComparing(AuditOptionAndMetricDataRow::getAnalysisGroup)
			.thenComparing(AuditOptionAndMetricDataRow::getOptionName);

	private final String qualityIndicator;

	private final String analysisGroup;

	private final String optionName;

	private final @Nullable String optionValue;

	private final @Nullable Object metricValue;

	public AuditOptionAndMetricDataRow(String qualityIndicator, String analysisGroup, String optionName,
			@Nullable String optionValue, @Nullable Object metricValue) {
		this.qualityIndicator = Objects.requireNonNullElse(qualityIndicator, "");
		this.analysisGroup = Objects.requireNonNullElse(analysisGroup, "");
		this.optionName = Objects.requireNonNullElse(optionName, "");
		this.optionValue = optionValue;
		this.metricValue = metricValue;
	}

	public String getQualityIndicator() {
		return qualityIndicator;
	}

	public String getAnalysisGroup() {
		return analysisGroup;
	}

	public String getOptionName() {
		return optionName;
	}

	public @Nullable String getOptionValue() {
		return optionValue;
	}

	public @Nullable Object getMetricValue() {
		return metricValue;
	}

	@Override
	public int compareTo(AuditOptionAndMetricDataRow other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AuditOptionAndMetricDataRow row)) {
			return false;
		}
		return qualityIndicator.equals(row.qualityIndicator) && analysisGroup.equals(row.analysisGroup)
				&& optionName.equals(row.optionName) && Objects.equals(optionValue, row.optionValue)
				&& Objects.equals(metricValue, row.metricValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(qualityIndicator, analysisGroup, optionName);
	}
}
