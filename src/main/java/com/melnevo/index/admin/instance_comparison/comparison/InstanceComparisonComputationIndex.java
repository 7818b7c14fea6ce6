/*
 * Keeps computation metadata and result JSON in one string index, separated by key prefix:
 * "metadata/<id>" per computation and "result/<id>/<project>/<contributor>" per result. Prefix
 * scans list all computations or all results of one computation, storing under an existing key
 * replaces its value, and JSON read errors surface as `StorageException`.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** The instance comparison computations of this instance and their results, stored as JSON. */
@Index(name = InstanceComparisonComputationIndex.INDEX_NAME)
public class InstanceComparisonComputationIndex extends StringIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "instance-comparison-computations";

	private static final String METADATA_PREFIX = "metadata/";

	private static final String RESULT_PREFIX = "result/";

	/** Constructor. */
	public InstanceComparisonComputationIndex(IStore store) {
		super(store);
	}

	/** The computation with the given id, if it exists. */
	public Optional<InstanceComparisonComputationMetadata> getComputation(String comparisonId)
			throws StorageException {
		// A null value means no computation is stored under this id.
		String json = getValue(METADATA_PREFIX + comparisonId);
		if (json == null) {
			return Optional.empty();
		}
		return Optional.of(deserialize(json, InstanceComparisonComputationMetadata.class));
	}

	/** All computations. */
	public List<InstanceComparisonComputationMetadata> getAllComputations() throws StorageException {
		List<InstanceComparisonComputationMetadata> result = new ArrayList<>();
		// Result entries start with "result/", so this scan returns metadata only.
		for (Pair<String, String> entry : getEntriesStartingWith(METADATA_PREFIX)) {
			result.add(deserialize(entry.getSecond(), InstanceComparisonComputationMetadata.class));
		}
		return result;
	}

	/** Stores a computation, replacing the stored one. */
	public void storeComputation(InstanceComparisonComputationMetadata metadata) throws StorageException {
		setValue(METADATA_PREFIX + metadata.getId(), JsonUtils.serializeToJSON(metadata));
	}

	/** Stores a result of the computation with the given id. */
	public void storeResult(String comparisonId, InstanceComparisonResultBase result) throws StorageException {
		// Results of equal project and contributor overwrite each other; the writer is for the
		// base type, matching how `getResults` reads them back.
		setValue(RESULT_PREFIX + comparisonId + "/" + result.getProject() + "/" + result.getContributor(),
				JsonUtils.getJsonMapper().writerFor(InstanceComparisonResultBase.class).writeValueAsString(result));
	}

	/** The stored results of the computation with the given id. */
	public List<InstanceComparisonResultBase> getResults(String comparisonId) throws StorageException {
		List<InstanceComparisonResultBase> results = new ArrayList<>();
		// The trailing slash keeps id "a" from matching the results of id "ab".
		for (Pair<String, String> entry : getEntriesStartingWith(RESULT_PREFIX + comparisonId + "/")) {
			results.add(deserialize(entry.getSecond(), InstanceComparisonResultBase.class));
		}
		return results;
	}

	/**
	 * Wraps JSON errors so callers handle only `StorageException`.
	 */
	private static <T> T deserialize(String json, Class<T> type) throws StorageException {
		try {
			return JsonUtils.deserializeFromJson(json, type);
		} catch (JsonSerializationException e) {
			throw new StorageException("Could not read instance comparison data of type " + type.getName(), e);
		}
	}
}
