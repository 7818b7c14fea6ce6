package com.melnevo.index.external.result;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the scan result for metrics used by the external analysis to store {@link PairList}s containing the name of the
 * metric as their first entry and the resulting value for that metric as their second entry.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultMetrics extends ExternalAnalysisResult<PairList<String, Serializable>> {
	private static final long serialVersionUID = 1L;

	private PairList<String, Serializable> metrics;

	public ExternalAnalysisResultMetrics(PairList<String, Serializable> metrics) {
		// Copied and sorted by metric name for a stable order; getData returns the mutable list
		// itself.
		this.metrics = new PairList<>(metrics);
		CollectionUtils.sortByFirst(this.metrics);
	}

	@Override
	public PairList<String, Serializable> getData() {
		return metrics;
	}
}
