/*
 * Orders processing statuses by their position in a fixed list running from UPLOADED to FAILED,
 * with null placed first, and hands out one shared comparator through getInstance.
 */
package com.melnevo.index.external.status;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides the ordering of {@link EExternalAnalysisProcessingStatus}.
 */
public class ExternalAnalysisProcessingStatusComparator implements Comparator<EExternalAnalysisProcessingStatus> {

	/**
	 * Each status's index here is its sort key, so reordering this list changes every comparison
	 * result.
	 */
	private static final List<EExternalAnalysisProcessingStatus> NATURAL_ORDER = List.of(
			EExternalAnalysisProcessingStatus.UPLOADED,
			EExternalAnalysisProcessingStatus.STORED,
			EExternalAnalysisProcessingStatus.QUEUED,
			EExternalAnalysisProcessingStatus.SKIPPED,
			EExternalAnalysisProcessingStatus.PROCESSING,
			EExternalAnalysisProcessingStatus.PROCESSED,
			EExternalAnalysisProcessingStatus.DELETING,
			EExternalAnalysisProcessingStatus.ARCHIVED,
			EExternalAnalysisProcessingStatus.FAILED
	);

	/**
	 * The JVM initializes this enum once, on first access from getInstance, which makes creation
	 * lazy and thread-safe.
	 */
	private enum Singleton {
		INSTANCE(new ExternalAnalysisProcessingStatusComparator());

		private final ExternalAnalysisProcessingStatusComparator instance;

		Singleton(ExternalAnalysisProcessingStatusComparator instance) {
			this.instance = instance;
		}

		public ExternalAnalysisProcessingStatusComparator getInstance() {
			return instance;
		}
	}

	public static ExternalAnalysisProcessingStatusComparator getInstance() {
		return Singleton.INSTANCE.getInstance();
	}

	@VisibleForTesting
	ExternalAnalysisProcessingStatusComparator() {
		// Singleton; access via getInstance()
	}

	@Override
	public int compare(EExternalAnalysisProcessingStatus o1, EExternalAnalysisProcessingStatus o2) {
		// Subtracting indices gives the sign, e.g. QUEUED (2) minus FAILED (8) is -6. Values lie
		// between -1 and 8, so the subtraction cannot overflow. A status missing from the list
		// also maps to -1 and ties with null.
		return (o1 == null ? -1 : NATURAL_ORDER.indexOf(o1)) - (o2 == null ? -1 : NATURAL_ORDER.indexOf(o2));
	}
}
