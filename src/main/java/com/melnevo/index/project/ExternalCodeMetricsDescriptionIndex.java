package com.melnevo.index.project;

import org.solmerio.engine.persistence.store.IStore;

/** The descriptions and other attributes of the external code metrics (store {@value #INDEX_NAME}). */
public class ExternalCodeMetricsDescriptionIndex extends ExternalMetricsDescriptionIndex {

	/** Constructor. */
	public ExternalCodeMetricsDescriptionIndex(IStore store) {
		super(store);
	}
}
