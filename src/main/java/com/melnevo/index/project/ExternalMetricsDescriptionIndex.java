package com.melnevo.index.project;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The store of the descriptions and other attributes of external code metrics; {@link ExternalCodeMetricsDescriptionIndex}
 * is the index class.
 */
@Index(name = ExternalMetricsDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = { MetricSchemaChangeEntry.class })
public abstract class ExternalMetricsDescriptionIndex extends ExternalMetricsDescriptionIndexBase {

	/** The index name. */
	public static final String INDEX_NAME = "external-metrics";

	/** Constructor. */
	public ExternalMetricsDescriptionIndex(IStore store) {
		super(store);
	}
}
