package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.log.RollbackLogMessage;
import org.solmerio.engine.index.repository.PreCommitUtils;

import io.prometheus.metrics.core.metrics.Summary;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * This privileged trigger performs a rollback of the project's stores. It expects {@link #jobDescriptor} to contain a
 * commit descriptor identifying a commit for rollback. Upon completion, it propagates this information to the next
 * layer (scheduling) by setting {@link #setOutputCommit(CommitDescriptor)} accordingly.
 * <p>
 * For each branch identified by the scheduling commit ({@link #jobDescriptor} and its scheduling hints), this trigger
 * sets the timestamp for rollback to the lower of the timestamp of the scheduling commit and the scheduling hints. If
 * the branch name of the scheduling commit is {@link #ALL_BRANCHES}, the timestamp of the scheduling commit is set for
 * all the branches in the project.
 * <p>
 * A commit is deleted if its branch name exactly matches an entry in the branch->timestamp-to-rollback map and its
 * timestamp is above the timestamp specified for its branch.
 * <p>
 * Furthermore, it ensures that we don't have dangling branches. When we have:
 * <code>
 *     commit2 <- commit1 <- commit0
 *     commit1.branchName != commit2.branchName
 * </code>
 * and only commit1 is scheduled for deletion, we will have a dangling branch, starting at commit2. Therefore, as part
 * of the algorithm we make sure that either both of them, or neither of them will be scheduled for deletion, no matter
 * how far up the tree.
 */
public class RollbackTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ALL_BRANCHES = "#all-branches#";

	private static final Summary ROLLBACK_SUMMARY = Summary.builder().name("executed_rollback_size")
			.help("The size of rollbacks in commits.").labelNames("project").numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds()).quantile(0.5, 0.005).quantile(0.9, 0.005)
			.quantile(0.95, 0.005).register();

	private static final Summary ROLLBACK_DURATION = Summary.builder().name("executed_rollback_duration_seconds")
			.help("The duration of rollbacks in seconds.").labelNames("project").numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds()).quantile(0.5, 0.005).quantile(0.9, 0.005)
			.quantile(0.95, 0.005).register();

	@Override
	public void execute() throws StorageException {
		long start = System.currentTimeMillis();
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		CCSMAssert.isNotNull(schedulingCommit, "May not perform rollback without commit!");
		ProjectInfo projectInfo = indexLayer.openProjectIndex().resolveProject(projectId);
		signalPreRollback(projectInfo, schedulingCommit, jobDescriptor.getRollbackId());

		// The map must be fully computed, including consistency propagation, before counting and
		// before the stores are rolled back. All three use the same cut-offs.
		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(schedulingCommit,
				projectStorageSystem);
		// The counting happens before performRollback, since afterwards the deleted nodes are no
		// longer in the commit trees.
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = determineRolledBackStateCount(projectStorageSystem,
				timestampForBranch);
		LOGGER.info(new RollbackLogMessage("Performing rollback to " + schedulingCommit, jobDescriptor.getRollbackId()));

		StoreRollbackUtils.performRollback(projectStorageSystem, timestampForBranch, jobDescriptor.getRollbackId());

		setOutputCommit(buildOutputCommit(schedulingCommit, timestampForBranch));
		signalPostRollback(projectInfo, timestampForBranch, jobDescriptor.getRollbackId());

		// The conversion keeps fractions of a second, so a rollback of 1999 ms is recorded as 1.999.
		double rollbackDurationInSeconds = (System.currentTimeMillis() - start) / (double) TimeUnit.SECONDS.toMillis(1);
		logRollbackInfo(projectStorageSystem, timestampForBranch, rollbackDurationInSeconds, rolledBackStateCount,
				jobDescriptor.getRollbackId());

		// Only commits in state PROCESSED count toward the size metric. Other states are still
		// kept in the log entry.
		ROLLBACK_SUMMARY.labelValues(projectInfo.getPrimaryPublicId().projectId)
				.observe(rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
		ROLLBACK_DURATION.labelValues(projectInfo.getPrimaryPublicId().projectId).observe(rollbackDurationInSeconds);
	}

	private static void logRollbackInfo(ProjectStorageSystem projectStorage, Map<String, Long> timestampForBranch,
			double executionTime, CounterSet<ECommitTreeNodeState> rolledBackStateCount, UUID rollbackId)
			throws StorageException {
		// With an empty map there is no cut-off, so the current time is logged as the minimal
		// timestamp.
		long minimalTimestamp = timestampForBranch.values().stream().mapToLong(x -> x)
				.min().orElse(System.currentTimeMillis());
		RollbackLogIndex.RollbackLogEntry logEntry = new RollbackLogIndex.RollbackLogEntry(timestampForBranch.keySet(),
				rolledBackStateCount, minimalTimestamp, executionTime, rollbackId);
		projectStorage.openProjectIndex(RollbackLogIndex.class, null).addLogEntry(logEntry);
	}

	/** Determines the number of commits per state that are actually deleted. */
	public static CounterSet<ECommitTreeNodeState> determineRolledBackStateCount(ProjectStorageSystem projectStorage,
			Map<String, Long> timestampForBranch) throws StorageException {
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = new CounterSet<>();
		CommitTreeIndex.listCommitTrees(projectStorage).forEach((storeName, commitTree) -> {
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				// A branch without a cut-off defaults to Long.MAX_VALUE, so its nodes never count.
				// A node without an adjusted timestamp is compared as 0 and is never counted,
				// which mirrors the strict '>' in shouldBeDeleted.
				if (timestampForBranch.getOrDefault(node.getBranchName(), Long.MAX_VALUE) < node.getAdjustedTimestamp()
						.orElse(0L)) {
					rolledBackStateCount.inc(node.getState());
				}
			}
		});
		return rolledBackStateCount;
	}

	private void signalPreRollback(ProjectInfo projectInfo, CommitDescriptor schedulingCommit,
			@Nullable UUID rollbackId) {
		DebugDumperBase inputCommitDumper = new DebugDumperBase("input-commit", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				dumpSchedulingCommit(schedulingCommit, writer);
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.PRE_ROLLBACK, projectInfo, indexLayer,
				rollbackId, inputCommitDumper);
	}

	private static void dumpSchedulingCommit(CommitDescriptor schedulingCommit, PrintWriter writer) {
		writer.println(schedulingCommit);
		if (schedulingCommit instanceof RichCommitDescriptor) {
			for (CommitDescriptor hint : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
				writer.println("hint: " + hint);
			}
		}
	}

	private void signalPostRollback(ProjectInfo projectInfo, Map<String, Long> timestampForBranch,
			@Nullable UUID rollbackId) {
		DebugDumperBase timestampForBranchDumper = new DebugDumperBase("rollback-map", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				timestampForBranch.forEach((key, value) -> writer.println(key + " -> " + value));
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.POST_ROLLBACK, projectInfo, indexLayer,
				rollbackId, timestampForBranchDumper);
	}

	private static CommitDescriptor buildOutputCommit(CommitDescriptor schedulingCommit,
			Map<String, Long> timestampForBranch) {
		// An empty map means nothing was rolled back, and no output commit is set.
		if (timestampForBranch.isEmpty()) {
			return null;
		}
		// The cut-off map is passed on so the scheduling layer can see which branches were rolled
		// back and to where.
		return new PostRollbackCommitDescriptor(schedulingCommit, timestampForBranch);
	}

	/** Builds map from branch name to timestamp which should serve as cut-off for the rollback. */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(CommitDescriptor schedulingCommit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Pre-commit branches are rolled back in isolation. Only that branch is cut, and the
		// consistency pass over the commit graph is skipped.
		if (PreCommitUtils.isPrecommitBranch(schedulingCommit.getBranchName())) {
			return Collections.singletonMap(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);

		// combine the commits of the CommitDescriptorIndex with those found in the commit trees
		List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex.getAllCommits();
		// Commit-tree nodes are added so that parent links missing from the CommitDescriptorIndex
		// still take part in the dangling-branch check. Duplicates are harmless because the
		// fixpoint result only depends on the set of commits.
		allCommits.addAll(extractCommitsFromCommitTrees(projectStorageSystem));

		Map<String, Long> timestampForBranch = prepareTimestampByBranchName(schedulingCommit, allCommits);

		ensureRollbackConsistency(timestampForBranch, allCommits);
		return timestampForBranch;
	}

	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(ProjectStorageSystem projectStorage)
			throws StorageException {

		List<ParentedCommitDescriptor> allCommits = new ArrayList<>();

		CommitTreeIndex.listCommitTrees(projectStorage)
				.forEach((storeName, commitTree) -> {
					for (ICommitTreeNode node : commitTree.getAllNodes()) {
						// Nodes without an adjusted timestamp are skipped as commits, but they may
						// still appear as parents. In that case getAdjustedCommitDescriptor falls
						// back to their original timestamp.
						if (node.getAdjustedTimestamp().isPresent()) {
							LOGGER.debug("Trying to create a parented commit descriptor for node: {}; parents: {}", node,
									node.getParents());
							ParentedCommitDescriptor commit = new ParentedCommitDescriptor(
									getAdjustedCommitDescriptor(node),
									CollectionUtils.map(node.getParents(), RollbackTrigger::getAdjustedCommitDescriptor)
							);
							allCommits.add(commit);
						}
					}
				});
		return allCommits;
	}

	private static CommitDescriptor getAdjustedCommitDescriptor(ICommitTreeNode node) {
		return node.getAdjustedTimestamp().isPresent() ? node.getCommitDescriptorWithAdjustedTimestamp()
				: node.getCommitDescriptorWithOriginalTimestamp();
	}

	/**
	 * If all branches are requested, this sets the cutoff timestamp of every branch name found in the given commits to
	 * the timestamp from the scheduling commit. Otherwise, the branch of the scheduling commit gets its timestamp
	 * (unless the rollback was explicitly requested). If there are scheduling hints, the timestamp is decreased to the
	 * lowest needed timestamp.
	 */
	private static Map<String, Long> prepareTimestampByBranchName(CommitDescriptor schedulingCommit,
			List<ParentedCommitDescriptor> allCommits) {

		Map<String, Long> timestampForBranch = new HashMap<>();

		// For all branches, every branch name seen in the index or the commit trees gets the same
		// cut-off. A branch with no known commits gets no entry and is left untouched.
		if (ALL_BRANCHES.equals(schedulingCommit.getBranchName())) {
			allCommits.stream()
					.map(CommitDescriptor::getBranchName)
					.distinct()
					.forEach(branchName -> timestampForBranch.put(branchName, schedulingCommit.getTimestamp()));
		} else {
			// An explicitly requested rollback does not cut its own branch at its timestamp. Only
			// its scheduling hints, handled below, contribute cut-offs.
			if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
				timestampForBranch.put(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
			}
			if (schedulingCommit instanceof RichCommitDescriptor) {
				for (CommitDescriptor commit : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
					// Hints can only lower a branch's cut-off, never raise it. A hint on a branch
					// not yet in the map adds that branch with the hint's timestamp.
					timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
				}
			}
		}
		return timestampForBranch;
	}

	private static void ensureRollbackConsistency(Map<String, Long> timestampForBranch,
			List<ParentedCommitDescriptor> allCommits) {
		// Sorting is for determinism only, because the fixpoint loop below reruns until nothing
		// changes, so the result does not depend on order. Removing it would not change the final
		// map.
		allCommits.sort(CommitDescriptor::compareTo);
		boolean changed = true;

		// Repeat until stable. Lowering one branch's cut-off can make commits on that branch
		// deletable. Their children on other branches then need lowering too, so one pass is not
		// enough for chains spanning several branches.
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : allCommits) {
				// A kept commit with a deleted parent would leave a dangling branch. So its own
				// branch cut-off is pulled below its timestamp, and it is deleted as well.
				if (!shouldBeDeleted(commit, timestampForBranch)
						&& shouldAnyBeDeleted(commit.getParentCommits(), timestampForBranch)) {
					changed = true;
					// The cut-off is set to timestamp - 1 because shouldBeDeleted uses a strict
					// '>'. With a commit at 1000, the cut-off becomes 999 and 1000 > 999 marks it
					// deleted. Math::min keeps a cut-off that is already lower. Cut-offs only ever
					// decrease, which bounds the loop.
					timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
				}
			}
		}
	}

	private static boolean shouldAnyBeDeleted(Collection<CommitDescriptor> commits,
			Map<String, Long> timestampForBranch) {
		for (CommitDescriptor commit : commits) {
			if (shouldBeDeleted(commit, timestampForBranch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The order index of this trigger. A low index is used so that rollbacks are executed before other triggers.
	 */
	@Override
	public int getExecutionOrderIndex() {
		// Negative, so that it sorts ahead of triggers with the usual non-negative indices.
		return -2;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * @return whether the commit lies after the cut-off timestamp of its branch. Commits on branches without a cut-off
	 * timestamp are kept.
	 */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
		return cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp;
	}

	/**
	 * Commit descriptor as an outcome of {@link RollbackTrigger}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class PostRollbackCommitDescriptor extends CommitDescriptor {

		/**
		 * This class is stored in the index and in backups. Changing this value breaks
		 * deserialization of stored instances.
		 */
		private static final long serialVersionUID = -1;

		private final Map<String, Long> timestampForBranch;

		public PostRollbackCommitDescriptor(CommitDescriptor outputCommit, Map<String, Long> timestampForBranch) {
			super(outputCommit.getBranchName(), outputCommit.getTimestamp());

			// The map is kept by reference, not copied. Later changes to the caller's map are
			// visible here.
			this.timestampForBranch = timestampForBranch;
		}

		public Map<String, Long> getTimestampForBranch() {
			return timestampForBranch;
		}
	}

}
