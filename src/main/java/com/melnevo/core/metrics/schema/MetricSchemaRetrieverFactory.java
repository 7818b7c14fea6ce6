package com.melnevo.core.metrics.schema;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Creates {@link IMetricSchemaRetriever}s reading the {@link MetricSchemaIndex}es of a project. Schemas read through
 * the retrievers of one factory are cached (per index and timestamp), so a factory should live only as long as one
 * request or computation.
 */
public class MetricSchemaRetrieverFactory {

	/** The project's storage system. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The cached full schemas per index name and timestamp. */
	private final Map<String, Map<Long, CachedSchemas>> cache = new HashMap<>();

	/** Constructor. */
	public MetricSchemaRetrieverFactory(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/**
	 * Creates the retriever of the schema of the metrics of the uniform path type; an
	 * {@link IMetricSchemaRetriever.EmptySchemaRetriever} for types without stored metric schema.
	 */
	public IMetricSchemaRetriever createForType(UniformPath.EType uniformPathType) {
		MetricSchemaIndex.EMetricSchemaType schemaType = MetricSchemaIndex.EMetricSchemaType
				.forUniformPathType(uniformPathType);
		if (schemaType == null) {
			return new IMetricSchemaRetriever.EmptySchemaRetriever();
		}
		return createForType(schemaType.getIndexName());
	}

	/** Creates the retriever of the schema stored in the {@link MetricSchemaIndex} with the given name. */
	public IMetricSchemaRetriever createForType(String schemaIndexName) {
		return new IndexSchemaRetriever(schemaIndexName);
	}

	private synchronized CachedSchemas getSchemas(String indexName, long timestamp) throws StorageException {
		Map<Long, CachedSchemas> schemasOfIndex = cache.computeIfAbsent(indexName, name -> new HashMap<>());
		CachedSchemas schemas = schemasOfIndex.get(timestamp);
		if (schemas == null) {
			MetricSchemaIndex index = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, indexName,
					HistoryAccessOption.readHeadUnbranched());
			schemas = new CachedSchemas(index.getPublicSchema(timestamp), index.getHiddenSchema(timestamp));
			schemasOfIndex.put(timestamp, schemas);
		}
		return schemas;
	}

	/** The public and hidden schema at a timestamp. */
	private record CachedSchemas(MetricDirectorySchema publicSchema,
			MetricDirectorySchema hiddenSchema) {
	}

	/** Retriever reading a schema index. */
	private final class IndexSchemaRetriever implements IMetricSchemaRetriever {

		private final String indexName;

		private IndexSchemaRetriever(String indexName) {
			this.indexName = indexName;
		}

		@Override
		public MetricDirectorySchema getPublicMetricSchema()
				throws StorageException {
			return getPublicMetricSchema(Long.MAX_VALUE);
		}

		@Override
		public MetricDirectorySchema getPublicMetricSchema(long timestamp)
				throws StorageException {
			return getSchemas(indexName, timestamp).publicSchema();
		}

		@Override
		public MetricDirectorySchema getHiddenMetricSchema()
				throws StorageException {
			return getHiddenMetricSchema(Long.MAX_VALUE);
		}

		@Override
		public MetricDirectorySchema getHiddenMetricSchema(long timestamp)
				throws StorageException {
			return getSchemas(indexName, timestamp).hiddenSchema();
		}

		@Override
		public String toString() {
			return "Schema retriever of " + indexName;
		}
	}

	@Override
	public String toString() {
		return "MetricSchemaRetrieverFactory" + (cache.isEmpty() ? "" : " " + cache.keySet());
	}
}
