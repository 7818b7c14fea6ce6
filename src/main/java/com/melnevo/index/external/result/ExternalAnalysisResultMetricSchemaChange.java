/*
 * Holds metric schema change entries as an external analysis result, stored in an order
 * independent of how they were passed in.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.project.MetricSchemaChangeEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the scan result for the {@link MetricSchemaChangeEntry}s that are part of the external analysis.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultMetricSchemaChange
		extends ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	private final List<MetricSchemaChangeEntry> metricChanges;

	public ExternalAnalysisResultMetricSchemaChange(List<MetricSchemaChangeEntry> metricChanges) {
		// Copies first so that sorting never alters the caller's list.
		this.metricChanges = new ArrayList<>(metricChanges);
		// Orders entries by their toString text, so the same entries given as B, A are stored as
		// A, B.
		this.metricChanges.sort(Comparator.comparing(MetricSchemaChangeEntry::toString));
	}

	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return CollectionUtils.asUnmodifiable(metricChanges);
	}
}
