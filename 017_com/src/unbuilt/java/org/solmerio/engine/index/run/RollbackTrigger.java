package org.solmerio.engine.index.run;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.debug.DebugDumper;
import com.melnevo.core.debug.EDebugDumpEvent;
import org.solmerio.engine.index.debug.IDebugDumper;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Trigger for performing a rollback on the repository.
 * 
 */
public class RollbackTrigger extends PrivilegedTriggerBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Artificial branch name indicating that all branches in the triggerInput should be rolled back. */
	private static final String ALL_BRANCHES = "#all-branches#";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		long start = System.currentTimeMillis();
		String projectName = jobDescriptor.getProjectName();
		// it might be that the schemaVersion of the store is different from the code
		// version from this method - since the rollback relies on low-level methods of
		// the store abstraction we do a raw access here:
		SchemaAwareStorageSystem projectStorage = indexLayer
				.openRawProjectStorageSystem(projectName);

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// Checked before the pre-rollback signal and the branch lookup, which both use the commit.
		CCSMAssert.isNotNull(schedulingCommit,
				"May not perform rollback without commit!");

		// The pre-rollback signal fires before the cut-offs are computed. The post-rollback signal
		// fires only after the store rollback and the output commit.
		signalPreRollback(projectName, schedulingCommit);

		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(
				schedulingCommit, projectStorage);

		LOGGER.info("Performing rollback to " + schedulingCommit);
		StoreRollbackUtils.performRollback(projectStorage,
				timestampForBranch);
		outputCommitConsumer
				.accept(buildOutputCommit(schedulingCommit, timestampForBranch));

		signalPostRollback(projectName, timestampForBranch);
		// Logging comes last, so the duration includes the rollback and the consumer call. For
		// example, 2500 ms is recorded as 2.5.
		logRollbackInfo(projectStorage, timestampForBranch, (System
				.currentTimeMillis() - start) / 1000D);
	}

	/**
	 * Log information on the rollback operation to the rollback log index.
	 */
	private static void logRollbackInfo(
			SchemaAwareStorageSystem projectStorage,
			Map<String, Long> timestampForBranch, double executionTime) throws StorageException {
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = new CounterSet<>();

		IndexUtils.listCommitTrees(projectStorage, false)
				.forEach((storeName, tree) -> {
					for (CommitTreeNode node : tree.getAllNodes()) {
						long revisionCutoff = timestampForBranch.getOrDefault(
								node.getBranchName(), Long.MAX_VALUE);
						// Branches missing from the map get Long.MAX_VALUE and are never counted.
						// A node without an adjusted timestamp counts as 0, so it is counted only
						// when the cut-off is negative.
						if (revisionCutoff < node.getAdjustedTimestamp()
								.orElse(0L)) {
							rolledBackStateCount.inc(node.getState());
						}
					}
				});

		// With an empty map, the current time stands in as the minimum.
		long minimalTimestamp = timestampForBranch.values().stream()
				.mapToLong(x -> x).min().orElse(System.currentTimeMillis());
		RollbackLogIndex.RollbackLogEntry logEntry = new RollbackLogIndex.RollbackLogEntry(
				timestampForBranch.keySet(), rolledBackStateCount,
				minimalTimestamp, executionTime);

		projectStorage.openProjectIndex(RollbackLogIndex.class, null)
				.addLogEntry(logEntry);
	}

	/**
	 * Signal the {@link EDebugDumpEvent#PRE_ROLLBACK} event with the scheduling commit as
	 * context.
	 */
	private void signalPreRollback(String projectName,
			CommitDescriptor schedulingCommit) {
		DebugDumper.signalEvent(
				EDebugDumpEvent.PRE_ROLLBACK,
				projectName,
				indexLayer,
				IDebugDumper.create(
						"input-commit", true,
						(startTime, endTime, writer) -> dumpSchedulingCommit(schedulingCommit,
								writer)));
	}

	/**
	 * Perform the actual dumping of the scheduling commit.
	 */
	private static void dumpSchedulingCommit(CommitDescriptor schedulingCommit, PrintWriter writer) {
		writer.println(schedulingCommit);
		if (schedulingCommit instanceof RichCommitDescriptor) {
			RichCommitDescriptor richCommitDescriptor = (RichCommitDescriptor) schedulingCommit;
			for (CommitDescriptor c : richCommitDescriptor.getSchedulingHints()) {
				writer.println("hint: " + c);
			}
		}
	}

	/**
	 * Signal the {@link EDebugDumpEvent#POST_ROLLBACK} event with the final timestampByBranch map
	 * being the context.
	 */
	private void signalPostRollback(String projectName,
			Map<String, Long> timestampForBranch) {

		IDebugDumper timestampForBranchDumper = IDebugDumper.create(
				"rollback-map", true,
				(startTime, endTime, writer) -> {
					timestampForBranch.forEach((key, value) -> writer
							.println(key + " -> " + value));
				});

		DebugDumper.signalEvent(EDebugDumpEvent.POST_ROLLBACK, projectName,
				indexLayer, timestampForBranchDumper);
	}

	/**
	 * Builds the output commit which should be seen by triggers.
	 */
	private static CommitDescriptor buildOutputCommit(
			CommitDescriptor schedulingCommit,
			Map<String, Long> timestampForBranch) {
		// An empty map means nothing was rolled back, and the consumer then receives null.
		if (timestampForBranch.isEmpty()) {
			return null;
		}

		return new PostRollbackCommitDescriptor(schedulingCommit,
				timestampForBranch);
	}

	/**
	 * Builds the rollback timestampForBranch map.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(
			CommitDescriptor schedulingCommit,
			SchemaAwareStorageSystem projectStorage
	) throws StorageException {
		// This skips the consistency pass. The returned map is immutable.
		if (PreCommitUtils.isPrecommitBranch(schedulingCommit.getBranchName())) {
			// pre-commit branches are rolled back only on their own branch
			return Collections.singletonMap(
					schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorage
				.openProjectIndex(CommitDescriptorIndex.class, null);

		List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex
				.getAllCommits();

		// in order to detect reorderings of later revisions the parental
		// structure of all revisions (including those in the commit trees)
		// is of interest.
		allCommits.addAll(extractCommitsFromCommitTrees(projectStorage));

		Map<String, Long> timestampForBranch = prepareTimestampByBranchname(schedulingCommit,
				allCommits);
		ensureRollbackConsistency(timestampForBranch, allCommits);
		return timestampForBranch;
	}

	/**
	 * Extract commits from revision graph stored in commit-trees.
	 */
	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(
			SchemaAwareStorageSystem projectStorage) throws StorageException {

		ArrayList<ParentedCommitDescriptor> allCommits = new ArrayList<>();

		IndexUtils.listCommitTrees(projectStorage, true)
				.forEach((storeName, tree) -> {
					for (CommitTreeNode node : tree.getAllNodes()) {
						// Nodes without an adjusted timestamp are not added as commits, but they
						// can still appear as parents through their original timestamp.
						if (node.getAdjustedTimestamp().isPresent()) {
							ParentedCommitDescriptor commitDescriptor = new ParentedCommitDescriptor(
									getAdjustedCommitDescriptor(node),
									CollectionUtils.map(node.getParents(),
											RollbackTrigger::getAdjustedCommitDescriptor));
							allCommits.add(commitDescriptor);
						}
					}
				});

		return allCommits;
	}

	/**
	 * Converts a node to a commit descriptor. The method uses the adjusted
	 * commit descriptor if the node has an adjusted timestamp, or a
	 * descriptor built from the original timestamp otherwise.
	 */
	private static CommitDescriptor getAdjustedCommitDescriptor(
			CommitTreeNode node) {
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getAdjustedCommitDescriptor();
		}

		return new CommitDescriptor(node.getRevision().getBranchName(),
				node.getOriginalTimestamp());
	}

	/**
	 * Prepare the rollback timestamp for each branch.
	 */
	private static Map<String, Long> prepareTimestampByBranchname(
			CommitDescriptor schedulingCommit,
			List<ParentedCommitDescriptor> allCommits) {

		// this maps from branch to the cut-off timestamp for that branch -
		// all revisions above that timestamp for this branch will be deleted
		// (but we will incrementally reduce that number until we are consistent)
		Map<String, Long> timestampForBranch = new HashMap<>();

		// Every branch that appears in any commit gets the same cut-off. If there are no commits,
		// the map stays empty.
		if (ALL_BRANCHES.equals(schedulingCommit.getBranchName())) {
			// in this case we want to reset the state completely to the given timestamp
			allCommits.stream()
					.map(CommitDescriptor::getBranchName)
					.distinct()
					.forEach(branchName -> timestampForBranch.put(branchName, schedulingCommit.getTimestamp()));
		} else {
			// for a RollbackRequestedCommitDescriptor only the scheduling hints
			// determine the rolled back branches
			if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
				timestampForBranch.put(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
			}

			if (schedulingCommit instanceof RichCommitDescriptor) {
				RichCommitDescriptor richCommitDescriptor = (RichCommitDescriptor) schedulingCommit;
				for (CommitDescriptor c : richCommitDescriptor.getSchedulingHints()) {
					// The lowest timestamp per branch wins. For example, hints at 500 and 300 on
					// one branch, or a hint below the scheduling commit, leave 300.
					timestampForBranch.merge(c.getBranchName(), c.getTimestamp(), Math::min);
				}
			}
		}

		return timestampForBranch;
	}

	/**
	 * Extend the scope of rollbacks in order to ensure a consistent state by requiring that
	 * revisions are only kept if all their (adjusted) parents are also kept.
	 */
	private static void ensureRollbackConsistency(
			Map<String, Long> timestampForBranch,
			List<ParentedCommitDescriptor> allCommits) {

		// process the commits in their natural order
		allCommits.sort(CommitDescriptor::compareTo);

		boolean changed = true;
		// Cut-offs only ever decrease, each time to just below a kept commit, so the loop ends.
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor currentCommit : allCommits) {
				if (shouldBeDeleted(currentCommit, timestampForBranch)) {
					// if the current revision should be deleted, there is no
					// need to decrease any timestamps
					continue;
				}

				if (shouldAnyBeDeleted(currentCommit.getParentCommits(), timestampForBranch)) {
					// at this point we should delete the current revision,
					// so we reduce the timestamp to just below it
					changed = true;
					// The cut-off becomes timestamp - 1 because deletion is strictly greater, so
					// the commit itself is now deleted. For example, a commit on B at 200 whose
					// parent on A at 150 is cut gives B a cut-off of 199. A branch not yet in the
					// map is added.
					timestampForBranch.merge(currentCommit.getBranchName(), currentCommit.getTimestamp() - 1, Math::min);
				}
			}
		}
	}

	/**
	 * Returns true if any of the given parents should be deleted.
	 */
	private static boolean shouldAnyBeDeleted(Collection<CommitDescriptor> parentCommits,
			Map<String, Long> timestampForBranch) {
		for (CommitDescriptor parentCommit : parentCommits) {
			if (shouldBeDeleted(parentCommit, timestampForBranch)) {
				return true;
			}
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// This is negative, whereas post-revision triggers use Integer.MAX_VALUE - 2.
		return -2;
	}

	/**
	 * Pending future jobs are discarded after a rollback.
	 */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DISCARD_PENDING_FUTURE_JOBS;
	}

	/**
	 * We want complete isolation from other triggers for rollback.
	 */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Returns whether the given commit is newer than the cut-off timestamp
	 * specified for its branch in timestampByBranch.
	 */
	public static boolean shouldBeDeleted(
			CommitDescriptor commit,
			Map<String, Long> timestampByBranch) {
		Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
		// A commit exactly at the cut-off is kept, and commits on branches absent from the map are
		// never deleted.
		return (cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp);
	}

	/**
	 * Commit descriptor returned as output by this trigger. This contains the information about
	 * which revisions were actually deleted via the timestampForBranch map.
	 */
	public static class PostRollbackCommitDescriptor extends CommitDescriptor {

		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = -1L;

		private final Map<String, Long> timestampForBranch;

		/**
		 * Default constructor.
		 */
		public PostRollbackCommitDescriptor(
				CommitDescriptor outputCommit,
				Map<String, Long> timestampForBranch) {
			// Branch and timestamp come from the given commit, and the field holds the same map
			// instance that was passed in.
			super(outputCommit.getBranchName(), outputCommit.getTimestamp());
			this.timestampForBranch = timestampForBranch;
		}

		/**
		 * Accessor for timestampForBranch.
		 */
		public Map<String, Long> getTimestampForBranch() {
			return timestampForBranch;
		}
	}

}
