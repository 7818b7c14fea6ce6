/*
 * Wraps a list of metric schema change entries under one fixed uniform path and hands them on as a
 * metric schema change analysis result. The constructor copies the incoming list into its own
 * ArrayList, and getData exposes that copy only through an unmodifiable view. Every instance
 * reports itself as part of a partial report.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.project.MetricSchemaChangeEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains data related to the input format used in
 * {@link ExternalAnalysisImportInfoMetricSchemaChange}.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoMetricSchemaChange
		extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {
	private static final long serialVersionUID = 1;

	@JsonProperty
	private final List<MetricSchemaChangeEntry> metricChanges;

	/**
	 * Passed to the base constructor for every instance, because the constructor takes no path
	 * from the caller.
	 */
	private static final String METRIC_SCHEMA_CHANGE_UNIFORM_PATH = "metric-schema-change";

	/**
	 * Creates an instance based on the supplied parameters.
	 *
	 * @param metricChanges
	 *            the changes made to metrics.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoMetricSchemaChange(@JsonProperty List<MetricSchemaChangeEntry> metricChanges) {
		super(METRIC_SCHEMA_CHANGE_UNIFORM_PATH);
		// The copy keeps later changes to the caller's list out of this instance; a null list
		// fails here with a NullPointerException.
		this.metricChanges = new ArrayList<>(metricChanges);
	}

	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return CollectionUtils.asUnmodifiable(metricChanges);
	}

	@Override
	public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
		// Hands over the internal list itself, not the unmodifiable view that getData returns.
		return new ExternalAnalysisResultMetricSchemaChange(metricChanges);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.METRIC_SCHEMA_CHANGE;
	}

	@Override
	public boolean isPartOfPartialReport() {
		return true;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ExternalAnalysisImportInfoMetricSchemaChange that &&
				super.equals(that)
				&& Objects.equals(metricChanges, that.metricChanges);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), metricChanges);
	}
}
