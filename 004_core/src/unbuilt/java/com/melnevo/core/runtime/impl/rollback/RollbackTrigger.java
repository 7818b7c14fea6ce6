/*
 * Rolls a project's stores back to a per-branch cutoff timestamp and records what was removed.
 * execute resolves the project, signals a pre-rollback debug event and builds a branch-to-cutoff
 * map from the request. It counts the commit-tree nodes past those cutoffs by state, performs the
 * store rollback and queues post-trigger actions. It then signals a post-rollback event, appends a
 * rollback log entry and records size and duration metrics. The cutoff map is widened until no
 * kept commit has a deleted parent, using shouldBeDeleted as the deletion rule.
 */
package com.melnevo.core.runtime.impl.rollback;

import org.solmerio.engine.index.run.RollbackLogIndex;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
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
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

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
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

/**
 * A privileged trigger for {@link IndexLayer} instances that implements a rollback operation. It cleans up all stores to the state they were
 * in at a given date.
 * <p>
 * This is a public class so that it can be used to submit jobs to.
 */
public final class RollbackTrigger extends PrivilegedTriggerBase implements IRollbackTrigger {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sentinel branch name: when the request's scheduling commit carries it, every branch found
	 * among the known commits gets the scheduling commit's timestamp as its cutoff.
	 */
	private static final String ALL_BRANCHES = "#all-branches#";

	/**
	 * Per-project summary of rolled-back commit counts, with quantiles at 0.005 error over a
	 * one-day window split into 24 age buckets; the duration summary below is configured the same
	 * way.
	 */
	private static final Summary ROLLBACK_SUMMARY = Summary.builder().name("executed_rollback_size")
			.help("The size of rollbacks in commits.").labelNames("project").numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds()).quantile(0.5, 0.005).quantile(0.9, 0.005).quantile(0.95, 0.005)
			.register();

	private static final Summary ROLLBACK_DURATION = Summary.builder().name("executed_rollback_duration_seconds")
			.help("The duration of rollbacks in seconds.").labelNames("project").numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds()).quantile(0.5, 0.005).quantile(0.9, 0.005).quantile(0.95, 0.005)
			.register();

	@Override
	public void execute() throws StorageException, JsonSerializationException {
		// Taken before any work, so the measured duration covers the pre-rollback signal, map
		// building, counting, the rollback and the post-rollback signal, but not the log entry or
		// the metric updates.
		long start = System.currentTimeMillis();
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		RollbackRequest rollbackRequest = jobDescriptor.getParameterObject(RollbackRequest.class);

		ProjectInfo projectInfo = indexLayer.openProjectIndex().resolveProject(projectId);
		signalPreRollback(projectInfo, rollbackRequest, jobDescriptor.getRollbackId());
		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(rollbackRequest, projectStorageSystem);
		// Counted before performRollback runs, from the commit trees as they stand with the
		// rollback not yet applied.
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = determineRolledBackStateCount(projectStorageSystem, timestampForBranch);

		LOGGER.info("Performing rollback {}", rollbackRequest);
		StoreRollbackUtils.performRollback(projectStorageSystem, timestampForBranch, jobDescriptor.getRollbackId());
		// The two actions are added here and not run inline; the discard action receives the same
		// cutoff map that drove the rollback.
		addPostTriggerAction(new IPostTriggerAction.DiscardScheduledJobs(timestampForBranch));
		addPostTriggerAction(new IPostTriggerAction.SchedulePeriodicJobs());

		signalPostRollback(projectInfo, timestampForBranch, jobDescriptor.getRollbackId());

		// The conversion keeps fractions of a second, so a run of 1999 ms
		// records 1.999.
		double rollbackDurationInSeconds = (System.currentTimeMillis() - start) / (double) TimeUnit.SECONDS.toMillis(1);
		logRollbackInfo(projectStorageSystem, timestampForBranch, rollbackDurationInSeconds, rolledBackStateCount,
				jobDescriptor.getRollbackId());
		// Only nodes in state PROCESSED feed the size metric, while the log entry keeps the count
		// for every state.
		ROLLBACK_SUMMARY.labelValues(projectInfo.getPrimaryPublicId().projectId).
				observe(rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
		ROLLBACK_DURATION.labelValues(projectInfo.getPrimaryPublicId().projectId).observe(rollbackDurationInSeconds);
	}

	/**
	 * Creates and Appends a log entry containing information about the rollback to the {@link RollbackLogIndex}.
	 */
	private static void logRollbackInfo(ProjectStorageSystem projectStorage, Map<String, Long> timestampForBranch, double executionTime,
										CounterSet<ECommitTreeNodeState> rolledBackStateCount, UUID rollbackId) throws StorageException {
		// The earliest cutoff across branches, e.g. {master: 100, dev: 50} gives 50; an empty map
		// falls back to the current time.
		long minimalTimestamp = timestampForBranch.values()
				.stream()
				.mapToLong(x -> x)
				.min()
				.orElse(System.currentTimeMillis());
		RollbackLogIndex.RollbackLogEntry logEntry = new RollbackLogIndex.RollbackLogEntry(timestampForBranch.keySet(), rolledBackStateCount,
				minimalTimestamp, executionTime, rollbackId);
		projectStorage.openProjectIndex(RollbackLogIndex.class, null).addLogEntry(logEntry);
	}

	/** Goes through all {@link CommitTreeIndex}es and computes which {@link ECommitTreeNodeState}s the rolled back commits are in. */
	public static CounterSet<ECommitTreeNodeState> determineRolledBackStateCount(ProjectStorageSystem projectStorage,
			Map<String, Long> timestampForBranch) throws StorageException {
		// Each node past its branch's cutoff adds one to the counter for its own state, across
		// every store's commit tree.
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = new CounterSet<>();
		CommitTreeIndex.listCommitTrees(projectStorage).forEach((storeName, commitTree) -> {
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				// A branch missing from the map defaults to Long.MAX_VALUE, so its nodes are never
				// counted; a node without an adjusted timestamp compares as 0. With a cutoff of
				// 100, a node adjusted to 150 is counted and one at 100 is not.
				if (timestampForBranch.getOrDefault(node.getBranchName(), Long.MAX_VALUE) < node.getAdjustedTimestamp().orElse(0L)) {
					rolledBackStateCount.inc(node.getState());
				}
			}
		});
		return rolledBackStateCount;
	}

	private void signalPreRollback(ProjectInfo projectInfo, RollbackRequest rollbackRequest, @Nullable UUID rollbackId) {
		// Dumps the request's string form when the pre-rollback event is signalled.
		DebugDumperBase inputCommitDumper = new DebugDumperBase("rollback-request", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				writer.println(rollbackRequest);
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.PRE_ROLLBACK, projectInfo, indexLayer, rollbackId,
				inputCommitDumper);
	}

	private void signalPostRollback(ProjectInfo projectInfo, Map<String, Long> timestampForBranch,
			@Nullable UUID rollbackId) {
		DebugDumperBase timestampForBranchDumper = new DebugDumperBase("rollback-map", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				// Writes one "branch -> cutoff" line per map entry.
				timestampForBranch.forEach((key, value) -> writer.println(key + " -> " + value));
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.POST_ROLLBACK, projectInfo, indexLayer, rollbackId,
				timestampForBranchDumper);
	}

	/**
	 * Builds a map that describes the timestamp to which each branch should be rolled back.
	 *
	 * @param rollbackRequest      the rollback request.
	 * @param projectStorageSystem the project storage.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(RollbackRequest rollbackRequest,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// A precommit branch is rolled back alone: the result is an immutable single-entry map at
		// the scheduling timestamp, and neither the commit index nor the consistency pass is
		// consulted.
		if (PreCommitUtils.isPrecommitBranch(rollbackRequest.schedulingCommit().getBranchName())) {
			return Collections.singletonMap(rollbackRequest.schedulingCommit().getBranchName(), rollbackRequest.schedulingCommit().getTimestamp());
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// Copied into a mutable list because commit-tree commits are appended and
		// ensureRollbackConsistency sorts it in place.
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>(commitDescriptorIndex.getAllCommits());
		// Commits that are only present in the commit trees are collected from there as well.
		allCommits.addAll(extractCommitsFromCommitTrees(projectStorageSystem));

		Map<String, Long> timestampForBranch = prepareTimestampByBranchName(rollbackRequest, allCommits);
		// Runs after the initial cutoffs are set and may only lower them or add branches, so the
		// returned map removes at least what the request asked for.
		ensureRollbackConsistency(timestampForBranch, allCommits);

		return timestampForBranch;
	}

	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(ProjectStorageSystem projectStorage)
			throws StorageException {
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>();
		CommitTreeIndex.listCommitTrees(projectStorage).forEach((storeName, commitTree) -> {
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				// Nodes without an adjusted timestamp are skipped; parents are still mapped, using
				// the adjusted descriptor where present and the original one otherwise.
				if (node.getAdjustedTimestamp().isPresent()) {
					LOGGER.debug("Trying to create a parented commit descriptor for node: {}; parents: {}", node, node.getParents());
					// Commits that are not yet considered as triggered are rolled back, so we don't have a timestamp to
					// remove them by
					ParentedCommitDescriptor commit = new ParentedCommitDescriptor(
							getAdjustedCommitDescriptor(node),
							CollectionUtils.map(node.getParents(), RollbackTrigger::getAdjustedCommitDescriptor));
					allCommits.add(commit);
				}
			}
		});
		return allCommits;
	}

	/**
	 * Chooses the adjusted-timestamp descriptor when the node has one, so parents line up with the
	 * timestamps used for the nodes themselves.
	 */
	private static CommitDescriptor getAdjustedCommitDescriptor(ICommitTreeNode node) {
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getCommitDescriptorWithAdjustedTimestamp();
		}
		return node.getCommitDescriptorWithOriginalTimestamp();
	}

	private static Map<String, Long> prepareTimestampByBranchName(RollbackRequest rollbackRequest, List<ParentedCommitDescriptor> allCommits) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		if (ALL_BRANCHES.equals(rollbackRequest.schedulingCommit().getBranchName())) {
			// Branch names are deduplicated, so each branch gets exactly one entry at the
			// scheduling timestamp.
			allCommits.stream().map(ParentedCommitDescriptor::getCommit).map(CommitDescriptor::getBranchName).distinct()
					.forEach(branchName -> timestampForBranch.put(branchName, rollbackRequest.schedulingCommit().getTimestamp()));
		} else {
			for (CommitDescriptor commit : rollbackRequest.rollbackCommits()) {
				// Several rollback commits on one branch keep the earliest, e.g. 200 then 150
				// leaves 150; an empty rollbackCommits list yields an empty map.
				timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
			}
		}
		return timestampForBranch;
	}

	private static void ensureRollbackConsistency(Map<String, Long> timestampForBranch, List<ParentedCommitDescriptor> allCommits) {
		// Sorted by the descriptors' natural order, then passes repeat until one full pass changes
		// nothing. Every change makes one more commit deleted, which is then skipped, so the loop
		// ends after at most one pass per commit plus a final pass.
		Collections.sort(allCommits);
		boolean changed = true;
		while (changed) {
			changed = false;

			for (ParentedCommitDescriptor commit : allCommits) {
				if (shouldBeDeleted(commit.getCommit(), timestampForBranch)) {
					// these will already be deleted;
					continue;
				}
				// A kept commit whose parent is deleted cannot stay, because it would point at
				// removed data.
				if (shouldAnyBeDeleted(commit.getParentCommits(), timestampForBranch)) {
					changed = true;
					// Setting the cutoff one below the commit's own timestamp deletes that commit.
					// Example: a parent on master at 120 with master cut at 100, and a child on
					// feature at 130 with no cutoff, gives feature a cutoff of 129; the feature
					// child's own children then follow on a later pass.
					timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
				}
			}
		}
	}

	private static boolean shouldAnyBeDeleted(Collection<CommitDescriptor> commits, Map<String, Long> timestampForBranch) {
		// Returns on the first deleted parent; an empty parent collection yields false.
		for (CommitDescriptor commit : commits) {
			if (shouldBeDeleted(commit, timestampForBranch)) {
				return true;
			}
		}
		return false;
	}

	/** Rollbacks execute before everything else. */
	@Override
	public int getExecutionOrderIndex() {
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
	 * Checks if the data for the given commit should be deleted due to the given parameters.
	 *
	 * @param commit            the commit to search the branch and timestamp for.
	 * @param timestampByBranch a map of timestamp for each branch. The data for all data after this timestamp will be deleted.
	 */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		// A branch with no entry has no cutoff and its commits are always kept.
		Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
		// Strictly later only: with a cutoff of 100, a commit at 100 is kept and one at 101 is
		// deleted.
		return cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp;
	}
}
