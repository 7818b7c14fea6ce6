package com.melnevo.index.resource.retrieval_strategy;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;

/** Retrieves the metric entries of single elements, see {@link IMetricRetrievalStrategy}. */
@FunctionalInterface
public interface IMetricDirectoryEntryRetriever {

	/** Returns the metric entry of the element, or {@code null} if there is none. */
	@Nullable
	MetricDirectoryEntry getMetricDirectoryEntry(String uniformPath) throws StorageException;
}
