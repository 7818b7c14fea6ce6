/*
 * Runs a project rollback job. It reads the rollback request from the job descriptor, computes the
 * rollback data and, if that data is empty, only registers follow-up post-trigger actions before
 * returning. Otherwise it emits a pre-rollback debug event, rolls back the project store,
 * registers the same three kinds of post-trigger actions, and emits a post-rollback debug event.
 * It then writes a rollback log entry and records two per-project Prometheus summaries. Every step
 * reads the inherited indexLayer and jobDescriptor, which useInfrastructureOf can replace before
 * execute runs.
 */
package com.melnevo.core.runtime.impl.rollback;

import org.solmerio.engine.index.run.RollbackLogIndex;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import io.prometheus.metrics.core.metrics.Summary;

import java.io.PrintWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/** Privileged trigger executing rollbacks. */
public final class RollbackTrigger extends PrivilegedTriggerBase implements IRollbackTrigger {

	/** The trigger id. */
	public static final TriggerId<RollbackTrigger> TRIGGER_ID = TriggerId.ofPrivilegedTrigger(RollbackTrigger.class);

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Tracks how many rolled-back commits were in the PROCESSED state, labelled by the project's
	 * primary public id. Each of the 24 age buckets covers one hour (86400 s / 24 = 3600 s). Each
	 * quantile allows an error of 0.005.
	 */
	private static final Summary ROLLBACK_SUMMARY = Summary.builder()
			.name("executed_rollback_size")
			.help("The size of rollbacks in commits.")
			.labelNames("project")
			// Keep observations for one day, split into 24 age buckets.
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds())
			.quantile(0.5, 0.005)
			.quantile(0.9, 0.005)
			.quantile(0.95, 0.005)
			.register();
	/**
	 * Uses the same windowing and quantiles as the size summary, but observes wall-clock seconds.
	 */
	private static final Summary ROLLBACK_DURATION = Summary.builder()
			.name("executed_rollback_duration_seconds")
			.help("The duration of rollbacks in seconds.")
			.labelNames("project")
			// Keep observations for one day, split into 24 age buckets.
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds())
			.quantile(0.5, 0.005)
			.quantile(0.9, 0.005)
			.quantile(0.95, 0.005)
			.register();

	@Override
	public void execute() throws StorageException, JsonSerializationException {
		// Captured before the storage is opened and the data computed, so the measured duration
		// covers the whole rollback, not just the store update.
		Instant start = DateTimeUtils.now();
		InternalProjectId projectId = this.jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = this.indexLayer.openProjectStorageSystem(projectId);
		RollbackRequest rollbackRequest = this.jobDescriptor.getParameterObject(RollbackRequest.class);
		LOGGER.info("Performing rollback {}", rollbackRequest);

		RollbackData rollbackData = RollbackData.compute(rollbackRequest, projectStorageSystem);
		LOGGER.debug("Calculated RollbackData: {}", rollbackData);
		if (rollbackData.isEmpty()) {
			// If there are no commits to roll back, we abort here, but still discard the scheduled jobs of the
			// requested commits and schedule the periodic jobs again.

			LOGGER.info("Rollback {} resulted in empty rollback data.", rollbackRequest);
			// The Long::min merge keeps the earliest timestamp when several requested commits
			// share a branch. For example, main@100 and main@50 give main -> 50. Without a merge
			// function, toMap throws IllegalStateException on the duplicate key.
			addPostTriggerAction(new IPostTriggerAction.DiscardScheduledJobs(
					rollbackRequest.rollbackCommits().stream()
							.collect(Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp,
									Long::min))));
			addPostTriggerAction(
					new IPostTriggerAction.PruneUnreachablePreAnnouncements());
			addPostTriggerAction(new IPostTriggerAction.SchedulePeriodicJobs());
			return;
		}
		// Resolved only after the empty check, because it is needed only for the debug events and
		// the metric labels.
		ProjectInfo projectInfo = this.indexLayer.openProjectIndex().resolveProject(projectId);
		signalPreRollback(projectInfo, rollbackRequest, this.jobDescriptor.getRollbackId());

		// The store rollback runs before the post-trigger actions are registered and the
		// post-rollback event is signalled. If it throws, none of them happen.
		StoreRollbackUtils.performRollback(projectStorageSystem, rollbackData.getTimestampByBranch(),
				rollbackData.getCommits(), this.jobDescriptor.getRollbackId());

		// Unlike the empty case, this uses the computed per-branch timestamps, not the requested
		// commits.
		addPostTriggerAction(new IPostTriggerAction.DiscardScheduledJobs(rollbackData.getTimestampByBranch()));
		addPostTriggerAction(
				new IPostTriggerAction.PruneUnreachablePreAnnouncements());
		addPostTriggerAction(new IPostTriggerAction.SchedulePeriodicJobs());

		signalPostRollback(projectInfo, rollbackData, this.jobDescriptor.getRollbackId());

		// Measured before the state counting and logging, so the time spent on those steps is
		// excluded.
		Duration rollbackDuration = Duration.between(start, DateTimeUtils.now());
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = determineRolledBackStateCount(projectStorageSystem,
				rollbackData);
		logRollbackInfo(projectStorageSystem, rollbackData, rollbackDuration, rolledBackStateCount,
				this.jobDescriptor.getRollbackId());

		// Only the PROCESSED count feeds this metric; the other states are counted but appear only
		// in the log entry.
		ROLLBACK_SUMMARY.labelValues(projectInfo.getPrimaryPublicId().toString())
				.observe(rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
		ROLLBACK_DURATION.labelValues(projectInfo.getPrimaryPublicId().toString())
				.observe(rollbackDuration.toMillis() / 1000.0);
	}

	private static void logRollbackInfo(ProjectStorageSystem projectStorage, RollbackData rollbackData,
			Duration executionTime, CounterSet<ECommitTreeNodeState> rolledBackStateCount, UUID rollbackId)
			throws StorageException {

		// Collections.min throws NoSuchElementException on an empty collection. This method is
		// reached only after execute has seen a non-empty result from isEmpty.
		long minimalTimestamp = Collections.min(rollbackData.getCommits()).getTimestamp();
		// The log entry keeps the duration in seconds; the rollback id is logged with the rollback itself.
		RollbackLogIndex.RollbackLogEntry logEntry = new RollbackLogIndex.RollbackLogEntry(
				rollbackData.getTimestampByBranch().keySet(), rolledBackStateCount, minimalTimestamp,
				executionTime.toMillis() / 1000.0);
		// The duration is logged as an ISO-8601 duration string, such as PT2.5S.
		LOGGER.info("Rollback {} took {}", rollbackId, executionTime);
		projectStorage.openProjectIndex(RollbackLogIndex.class, null).addLogEntry(logEntry);
	}

	/**
	 * Determines the amount of commits in each state for all commits that are included in rollbackData.
	 */
	public static CounterSet<ECommitTreeNodeState> determineRolledBackStateCount(ProjectStorageSystem projectStorage,
			RollbackData rollbackData) throws StorageException {
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = new CounterSet<>();
		// Every rollback commit is looked up in every commit tree, so the counts add up across
		// trees. A commit found in two trees is counted twice, and the work grows with trees times
		// commits.
		IndexUtils.listCommitTrees(projectStorage).forEach((key, commitTree) -> {
			for (CommitDescriptor rollbackCommit : rollbackData.getCommits()) {
				var commitTreeNode = commitTree
						.getNodeByBranchAndAdjustedTimestamp(rollbackCommit.getBranchName(),
								rollbackCommit.getTimestamp());
				// Commits with no node in a tree are skipped and add nothing to any state.
				if (commitTreeNode != null) {
					rolledBackStateCount.inc(commitTreeNode.getState());
				}
			}
		});
		return rolledBackStateCount;
	}

	private void signalPreRollback(ProjectInfo projectInfo, RollbackRequest rollbackRequest,
			@Nullable UUID rollbackId) {

		// The anonymous dumper captures the request and prints it only when the registry invokes
		// dump.
		DebugDumperBase inputCommitDumper = new DebugDumperBase("rollback-request", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				writer.println(rollbackRequest);
			}
		};

		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.PRE_ROLLBACK, projectInfo, this.indexLayer,
				rollbackId, inputCommitDumper);
	}

	private void signalPostRollback(ProjectInfo projectInfo, RollbackData rollbackData,
			@Nullable UUID rollbackId) {

		DebugDumperBase timestampForBranchDumper = new DebugDumperBase("rollback-map", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				// Writes one line per branch, for example "main -> 50".
				rollbackData.getTimestampByBranch()
						.forEach((key, value) -> writer.println(key + " -> " + value));
			}
		};

		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.POST_ROLLBACK, projectInfo, this.indexLayer,
				rollbackId, timestampForBranchDumper);
	}

	/**
	 * Hands the index layer and message broker of a delegating trigger (the {@link ForceRollbackTrigger}) to this
	 * trigger, which is not created by the CDI container and thus not injected.
	 */
	/* package */ void useInfrastructureOf(IndexLayer indexLayer,
			org.solmerio.engine.persistence.distribution.IMessageBroker messageBroker) {
		// These overwrite the inherited fields. They must be set before execute, which reads
		// indexLayer throughout.
		this.indexLayer = indexLayer;
		this.messageBroker = messageBroker;
	}

	@Override
	public int getExecutionOrderIndex() {
		// The highest priority value orders this trigger ahead of others in execution order.
		return HIGHEST_PRIORITY_EXECUTION_ORDER;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Declares rollback-isolated concurrency; how that is enforced lies with the scheduler.
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
