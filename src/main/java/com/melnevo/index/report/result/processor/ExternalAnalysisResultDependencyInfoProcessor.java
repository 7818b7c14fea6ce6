/*
 * Collects the dependency info uploaded for code files and groups it by upload partition, then
 * writes each partition's collected batch to the external dependency index when persist runs.
 * Deleted uploads are grouped by partition in the same way and removed from that index. The
 * collected infos stay in infosByPartition from the extract calls through persist, until reset
 * clears them.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Stores uploaded dependency information of code files in the {@link ExternalDependencyIndex} by partition. */
public class ExternalAnalysisResultDependencyInfoProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultDependencyInfo> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalDependencyIndex externalDependencyIndex;

	/** The extracted dependency infos by partition and path. */
	private final Map<String, PairList<String, ExternalDependencyInfo>> infosByPartition = new LinkedHashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only code paths are accepted, so dependency info uploaded for any other kind of uniform
		// path is never extracted.
		return uniformPath instanceof CodeUniformPath;
	}

	@Override
	public Class<ExternalAnalysisResultDependencyInfo> getResultClass() {
		return ExternalAnalysisResultDependencyInfo.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultDependencyInfo analysisResult,
			CommitDescriptor resultsCommit, CommitDescriptor resultsForCommit, @Nullable BasicTokenElementInfo element) {
		// The partition's list is created on first use; each call appends a pair, so a path
		// extracted twice in one batch gives two pairs.
		infosByPartition.computeIfAbsent(partition, key -> new PairList<>()).add(uniformPath.toString(),
				analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Makes one write per partition that received data; partitions with no extraction in this
		// batch are left untouched.
		for (Map.Entry<String, PairList<String, ExternalDependencyInfo>> entry : infosByPartition.entrySet()) {
			externalDependencyIndex.setDependencyInfos(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Groups the deleted paths by partition so that the index gets a single remove call per
		// partition, e.g. (p1,a), (p2,b), (p1,c) becomes p1:[a,c] and p2:[b].
		ListMap<String, String> pathsByPartition = new ListMap<>();
		deletedPartitionAndPaths.forEach(partitionAndPath -> pathsByPartition.add(partitionAndPath.getPartition(),
				partitionAndPath.getUniformPath()));
		for (String partition : pathsByPartition.getKeys()) {
			externalDependencyIndex.removeDependencyInfos(partition,
					new ArrayList<>(pathsByPartition.getCollection(partition)));
		}
	}

	@Override
	public void reset() {
		// Drops the collected data so that the next batch does not persist it again.
		infosByPartition.clear();
	}
}
