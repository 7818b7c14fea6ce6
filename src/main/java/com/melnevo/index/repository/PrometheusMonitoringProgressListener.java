package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisProgressListener;

import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.model.snapshots.Unit;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * An {@link IProjectAnalysisProgressListener} that reports {@link Histogram}s to Prometheus allowing administrators to
 * keep track of important metrics.
 */
public class PrometheusMonitoringProgressListener implements IProjectAnalysisProgressListener {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Registered once per class load; registering the same metric name twice in the default
	 * registry would fail.
	 */
	private static final Histogram ANALYSIS_PERFORMANCE_HISTOGRAM = createHistogram();

	private static Histogram createHistogram() {
		Histogram.Builder commitAnalysisTime = Histogram.builder()
				.name("commit_analysis_duration_seconds")
				.help("Time it takes to analyze a commit, from the first time it was discovered by Melnevo to the last trigger execution.");
		commitAnalysisTime.labelNames("project", "type", "analysis_state");
		commitAnalysisTime.withExemplars();
		// Bucket upper bounds in seconds: 10, 30, 60, 300, 600, 1800, 3600, 7200, 14400, 28800.
		commitAnalysisTime.classicUpperBounds(durationToSeconds(
				Duration.ofSeconds(10), Duration.ofSeconds(30),
				Duration.ofMinutes(1), Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(30),
				Duration.ofHours(1), Duration.ofHours(2), Duration.ofHours(4), Duration.ofHours(8)
		));
		commitAnalysisTime.unit(Unit.SECONDS);

		return commitAnalysisTime.register();
	}

	private static double[] durationToSeconds(Duration... durations) {
		// Duration.toSeconds truncates, so sub-second parts of a bound are dropped.
		return Arrays.stream(durations).mapToDouble(Duration::toSeconds).toArray();
	}

	@Override
	public void reportCompletedRevision(EAnalysisState analysisState, CommitDescriptor completedCommit, @Nullable ProjectStorageSystem projectStorageSystem, @Nullable PublicProjectId primaryProjectId) {
		if (projectStorageSystem == null) {
			// no storage system available, so there is nothing to report
			return;
		}
		// Reporting failures are logged and swallowed so that monitoring never aborts the analysis
		// that notified the listener.
		try {
			reportMetricsToPrometheus(analysisState, completedCommit, projectStorageSystem, primaryProjectId);
		} catch (StorageException | RuntimeException e) {
			LOGGER.error("Could not report revision completion to Prometheus", e);
		}
	}

	private static void reportMetricsToPrometheus(EAnalysisState analysisState, CommitDescriptor completedCommit, ProjectStorageSystem projectStorageSystem, PublicProjectId primaryProjectId) throws StorageException {
		if (!projectStorageSystem.hasIndex(RepositoryLogIndex.class)) {
			// we do not check whether the commit tree index exists because it is perfectly valid to not have any commit tree entries while also having log entries
			return;
		}
		// Fetch the log entry first, since its connector identifiers decide which commit trees are
		// consulted.
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(completedCommit);
		if (entry == null) {
			// the listener may be notified before the RepositoryLogIndex includes the commit
			return;
		}

		OptionalLong discoveryTimestamp = findDiscoveryTimestamp(completedCommit, entry, projectStorageSystem);
		if (discoveryTimestamp.isEmpty()) {
			// in this case, we don't have anything to report
			return;
		}

		String commitType;

		if (PreCommitUtils.isPreCommitBranch(completedCommit)) {
			commitType = "Pre-Commit";
		} else {
			// The largest commit type by enum order labels the sample; a commit without types
			// counts as a code commit.
			commitType = entry.getCommitTypes().stream().max(Comparator.naturalOrder()).orElse(ECommitType.CODE_COMMIT).readableName;
		}

		// observe the processing delay since the discovery of the commit
		ANALYSIS_PERFORMANCE_HISTOGRAM.labelValues(
						String.valueOf(primaryProjectId),
						commitType,
						analysisState.name()
				)
				.observe((System.currentTimeMillis() - discoveryTimestamp.getAsLong()) / 1000.0);
	}

	/**
	 * Finds the earliest timestamp the commit was discovered by querying all {@link CommitTreeIndex} from the given
	 * {@link RepositoryLogEntryAggregate}, taking the smallest value.
	 */
	static OptionalLong findDiscoveryTimestamp(CommitDescriptor completedCommit, RepositoryLogEntryAggregate entry, ProjectStorageSystem projectStorageSystem) throws StorageException {
		// technically we could find multiple discovery timestamps here
		// if the same branch is used in multiple repositories
		// if that happens, we go with the smallest (earliest) discovery timestamp,
		// as Melnevo was fully aware of the repository containing the commit from this point on and it avoids overpromising
		OptionalLong earliestDiscovery = OptionalLong.empty();
		for (String commitTreeName : getCommitTreeNames(completedCommit, entry)) {
			// A connection may have log entries but no commit tree index yet; it is skipped rather
			// than opened.
			if (!projectStorageSystem.hasIndex(commitTreeName)) {
				continue;
			}
			CommitTreeIndex commitTreeIndex = projectStorageSystem.openProjectIndex(CommitTreeIndex.class, commitTreeName, null);
			CommitTree commitTree = commitTreeIndex.loadTree();

			ICommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(completedCommit.getBranchName(), completedCommit.getTimestamp());
			// Unprocessed nodes are ignored, so only trees that already handled this commit can
			// supply a discovery time.
			if (node == null || node.getState() == ECommitTreeNodeState.UNPROCESSED) {
				continue;
			}

			if (earliestDiscovery.isEmpty() || node.getDiscoveryTimestamp() < earliestDiscovery.getAsLong()) {
				earliestDiscovery = OptionalLong.of(node.getDiscoveryTimestamp());
			}
		}
		return earliestDiscovery;
	}

	/**
	 * Gets the names of all {@link CommitTreeIndex} indexes to query for a given {@link CommitDescriptor}.
	 */
	static Set<String> getCommitTreeNames(CommitDescriptor completedCommit, RepositoryLogEntryAggregate entry) {
		if (PreCommitUtils.isPreCommitBranch(completedCommit)) {
			// Pre-commit commits are tracked only in the shared pre-commit tree, not in
			// per-connection trees.
			return Set.of("precommit-uploads-commit-tree");
		} else {
			// Keeps connector order and drops duplicates, so each tree is loaded once.
			Set<String> commitTreeNames = new LinkedHashSet<>();
			for (RepositoryLogEntry logEntry : entry.getAllEntries()) {
				if (logEntry == null || logEntry.getConnectorIdentifier() == null) {
					continue;
				}
				commitTreeNames.add(CommitTreeIndex.getIndexNameForRepository(logEntry.getConnectorIdentifier()));
			}
			return commitTreeNames;
		}
	}

}
