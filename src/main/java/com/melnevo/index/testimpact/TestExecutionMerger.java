package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.index.tests.TestExecutionIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Merges the test executions of merged branches into the branch of a merge commit. For each parent commit on another
 * branch than the merge commit, the test executions of its partitions are taken over if the branch of the merge commit
 * has no (or an older) execution of the same test in the same partition.
 * <p>
 * The {@link TestExecutionMergeBarrierIndex} remembers up to which timestamp executions of a merged branch were taken
 * over, so merging the same branch again only considers newer executions.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestExecutionMerger extends MergeCommitAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The test executions of the merge commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/** The test executions of the parent commits (in the order of the parents). */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<@Nullable TestExecutionIndex> parentTestExecutionIndexes;

	/** The merge barriers. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionMergeBarrierIndex mergeBarrierIndex;

	@Override
	protected void processMergeCommit() throws StorageException {
		ParentedCommitDescriptor schedulingCommit = getParentedSchedulingCommit();
		List<CommitDescriptor> parents = schedulingCommit.getParentCommits();
		for (int i = 0; i < parents.size() && i < parentTestExecutionIndexes.size(); i++) {
			CommitDescriptor parent = parents.get(i);
			TestExecutionIndex parentIndex = parentTestExecutionIndexes.get(i);
			if (parentIndex == null || schedulingCommit.isOnBranch(parent.getBranchName())) {
				continue;
			}
			mergeFromParent(parent, parentIndex);
		}
	}

	/** Takes over the newer test executions of the given parent. */
	private void mergeFromParent(CommitDescriptor parent, TestExecutionIndex parentIndex) throws StorageException {
		String mergedBranch = parent.getBranchName();
		int mergedExecutions = 0;
		for (String partition : parentIndex.getPartitions()) {
			OptionalLong barrier = mergeBarrierIndex.getBarrier(partition, mergedBranch);
			List<PartitionAndPath> candidateKeys = new ArrayList<>();
			List<TestExecutionWithPartition> candidates = new ArrayList<>();
			for (Map.Entry<UniformPath, TestExecutionWithPartition> entry : parentIndex
					.getTestExecutionsByUniformPath(partition).entrySet()) {
				long executionTimestamp = entry.getValue().getCommit().getTimestamp();
				if (barrier.isEmpty() || executionTimestamp > barrier.getAsLong()) {
					candidateKeys.add(new PartitionAndPath(partition, entry.getKey()));
					candidates.add(entry.getValue());
				}
			}

			PairList<PartitionAndPath, TestExecutionWithPartition> toMerge = new PairList<>();
			List<@Nullable TestExecutionWithPartition> existing = testExecutionIndex
					.getTestExecutionsForPartitionAndPaths(candidateKeys);
			for (int i = 0; i < candidateKeys.size(); i++) {
				TestExecutionWithPartition current = existing.get(i);
				TestExecutionWithPartition candidate = candidates.get(i);
				if (current == null
						|| current.getCommit().getTimestamp() < candidate.getCommit().getTimestamp()) {
					toMerge.add(candidateKeys.get(i), candidate);
				}
			}
			if (!toMerge.isEmpty()) {
				testExecutionIndex.setTestExecutions(toMerge);
				mergedExecutions += toMerge.size();
			}
			mergeBarrierIndex.setBarrier(partition, mergedBranch, parent.getTimestamp());
		}
		LOGGER.debug("Merged {} test executions from branch {} into {}", mergedExecutions, mergedBranch,
				getSchedulingCommit());
	}
}
