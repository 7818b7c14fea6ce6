package com.melnevo.core.metrics.schema;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

/** Provides the public and hidden metric schemas of a kind of metrics (latest or valid at a timestamp). */
public interface IMetricSchemaRetriever {

	/** Returns the latest schema of the public metrics. */
	MetricDirectorySchema getPublicMetricSchema() throws StorageException;

	/** Returns the schema of the public metrics valid at the timestamp. */
	MetricDirectorySchema getPublicMetricSchema(long timestamp) throws StorageException;

	/** Returns the latest schema of the hidden metrics. */
	MetricDirectorySchema getHiddenMetricSchema() throws StorageException;

	/** Returns the schema of the hidden metrics valid at the timestamp. */
	MetricDirectorySchema getHiddenMetricSchema(long timestamp) throws StorageException;

	/** A retriever of empty schemas (for metrics without stored schema). */
	class EmptySchemaRetriever implements IMetricSchemaRetriever {

		@Override
		public MetricDirectorySchema getPublicMetricSchema() {
			return new MetricDirectorySchema();
		}

		@Override
		public MetricDirectorySchema getPublicMetricSchema(long timestamp) {
			return new MetricDirectorySchema();
		}

		@Override
		public MetricDirectorySchema getHiddenMetricSchema() {
			return new MetricDirectorySchema();
		}

		@Override
		public MetricDirectorySchema getHiddenMetricSchema(long timestamp) {
			return new MetricDirectorySchema();
		}
	}
}
