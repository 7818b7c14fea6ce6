package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Cross-annotates the coverage of other projects: methods that other projects (analyzing the same code) executed
 * count as tested at the time of that execution. Executions after the end of the request are not considered.
 */
public class CrossAnnotator {

	/** The executed methods of the cross-annotation projects. */
	private final List<ExecutedMethodIndex> executedMethodIndexes;

	/** The latest execution timestamp considered. */
	private final long maxTimestamp;

	/** Constructor. */
	public CrossAnnotator(List<ExecutedMethodIndex> executedMethodIndexes, long maxTimestamp) {
		this.executedMethodIndexes = executedMethodIndexes;
		this.maxTimestamp = maxTimestamp;
	}

	/** Returns a cross annotator that annotates nothing. */
	public static CrossAnnotator none() {
		return new CrossAnnotator(List.of(), Long.MAX_VALUE);
	}

	/** Creates a cross annotator for the projects, considering executions up to the end commit. */
	public static CrossAnnotator create(Collection<PublicProjectId> projects, IndexLayer indexLayer,
			CommitDescriptor endCommit) throws StorageException {
		List<ExecutedMethodIndex> indexes = new ArrayList<>();
		for (PublicProjectId project : projects) {
			indexes.add(indexLayer.openProjectIndex(project, ExecutedMethodIndex.class, null));
		}
		return new CrossAnnotator(indexes, endCommit.getTimestamp());
	}

	/**
	 * Returns the timestamps of the last executions of the methods in the cross-annotation projects; methods they did
	 * not execute are missing.
	 */
	public Map<MethodLocation, Long> getLastExecutionTimestamps(Collection<MethodLocation> methods)
			throws StorageException {
		Map<MethodLocation, Long> result = new HashMap<>();
		if (executedMethodIndexes.isEmpty()) {
			return result;
		}
		Map<String, MethodLocation> methodsByKey = new HashMap<>();
		for (MethodLocation method : methods) {
			methodsByKey.put(method.toIndexKey(), method);
		}
		for (ExecutedMethodIndex index : executedMethodIndexes) {
			index.getLastExecutionTimestamps(methodsByKey.keySet()).forEach((methodKey, timestamp) -> {
				if (timestamp <= maxTimestamp) {
					result.merge(methodsByKey.get(methodKey), timestamp, Math::max);
				}
			});
		}
		return result;
	}

	@Override
	public String toString() {
		return "Cross annotation from " + executedMethodIndexes.size() + " projects";
	}
}
