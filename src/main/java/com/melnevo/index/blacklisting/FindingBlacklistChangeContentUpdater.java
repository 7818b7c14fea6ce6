/*
 * Turns finding exclusion commits on the "finding-exclusion-uploads-commit-tree" into stored
 * exclusion state and repository log entries. The overridden hooks supply that commit tree, its
 * delta and the upload type. For each batch of nodes, processCommitsForNodes uses the value
 * retriever built in init to look up each node's commit. It applies that commit's events to the
 * branch index and the branch-agnostic index, then writes one log entry for the whole batch at the
 * scheduling commit.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadContentUpdaterBase;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Content updater for finding exclusion updates.
 */
public class FindingBlacklistChangeContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistStagingIndex findingBlacklistStagingIndex;

	/**
	 * Per-branch exclusion state. ADD events overwrite the stored info, and REMOVE events delete
	 * it whatever its age, unlike the cross-branch index.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex blacklistIndex;

	/**
	 * The branch-agnostic counterpart of {@link #blacklistIndex}, which is only
	 * updated if a change is newer than the stored state.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex logFileIndex;

	/**
	 * This is the same named commit tree that the change persister and retriever write; this class
	 * only reads it.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "finding-exclusion-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@DeltaSource.Named(name = "finding-exclusion-uploads-commit-tree", index = CommitTreeIndex.class)
	private KeyDelta commitTreeDelta;

	/** Initialized during parameter injection */
	private ExternalUploadIndexValueRetriever<FindingBlacklistCommit> valueRetriever;

	/**
	 * Runs after the indexed fields are injected, because the value retriever reads both the
	 * staging index and the commit tree.
	 */
	@PostStepParameterInjection
	void init() {
		valueRetriever = findingBlacklistStagingIndex.valueRetriever(commitTreeIndex);
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Set<FindingBlacklistEvent> allEvents = collectAllEvents(commitTreeNodes);

		// An empty batch writes no log entry at all.
		if (allEvents.isEmpty()) {
			return;
		}

		// The event is picked arbitrarily from the set. Its message is used only when the batch
		// has a single event, but its user is reported even for a larger batch. For example, three
		// events give "Finding exclusion state changed for 3 findings".
		FindingBlacklistEvent event = CollectionUtils.getAny(allEvents);
		String commitMessage = event.getCommitMessage();
		if (allEvents.size() > 1) {
			commitMessage = "Finding exclusion state changed for " + allEvents.size() + " findings";
		}

		// Events without a path are left out of the log. Each path is listed once, so the file
		// entries and the entry count below both cover distinct paths only.
		List<UniformPath> uniformPaths = allEvents.stream().map(FindingBlacklistEvent::getUniformPath)
				.filter(path -> !StringUtils.isEmpty(path)).map(UniformPathCompatibilityUtil::convert)
				.distinct().collect(Collectors.toList());

		RepositoryContentUpdaterUtils.writeRepositoryLogEntry(
				getSchedulingCommit(),
				EExternalUploadType.FINDING_EXCLUSION,
				commitMessage, event.getUser(), 0,
				(int) uniformPaths.stream().distinct().count(),
				0, logIndex,
				ECommitType.BLACKLIST_COMMIT);
		RepositoryContentUpdaterUtils.writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths,
				Collections.emptyList(), ECommitType.BLACKLIST_COMMIT, logFileIndex);
	}

	/**
	 * Applies the blacklist commits of all nodes to the blacklist indexes and
	 * collects all their events.
	 */
	private Set<FindingBlacklistEvent> collectAllEvents(List<ICommitTreeNode> commitTreeNodes)
			throws StorageException {
		Set<FindingBlacklistEvent> allEvents = new HashSet<>();

		// Nodes are applied in list order, so for the same finding a later node's event overwrites
		// an earlier one in the branch index.
		for (ICommitTreeNode node : commitTreeNodes) {
			Optional<FindingBlacklistCommit> blacklistCommit = valueRetriever.getForCommitTreeNode(node);
			if (blacklistCommit.isEmpty()) {
				// A node without a stored commit is skipped, so its events are neither applied nor
				// logged.
				LOGGER.warn("Could not find commit for commit tree node {}", node);
				continue;
			}

			handleBlacklistCommit(blacklistCommit.get());

			// Equal events collapse in the set, so the message's finding count counts each of them
			// once.
			allEvents.addAll(blacklistCommit.get().getBlacklistEvents());
		}

		return allEvents;
	}

	private void handleBlacklistCommit(FindingBlacklistCommit blacklistCommit) throws StorageException {
		for (FindingBlacklistEvent blacklistEvent : blacklistCommit.getBlacklistEvents()) {
			switch (blacklistEvent.getType()) {
				case ADD:
					// An ADD event must carry blacklist info. Without it, orElseThrow throws
					// NoSuchElementException and the remaining events are not applied.
					FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().orElseThrow();
					blacklistIndex.setBlacklistInfos(
							PairList.from(blacklistEvent.getFindingId(), blacklistInfo));
					crossBranchBlacklistIndex.setIfNewer(
							PairList.from(blacklistInfo.getFindingId(), blacklistInfo));
					break;
				case REMOVE:
					blacklistIndex.removeFromBlacklist(blacklistEvent.getFindingId());
					// The commit's timestamp decides whether this removal is newer than the
					// cross-branch state.
					crossBranchBlacklistIndex.removeIfNewer(
							PairList.from(blacklistEvent.getFindingId(), blacklistCommit.getTimestamp()));
					break;
				default:
					CCSMAssert.fail("Unknown flagging event type: " + blacklistEvent.getType());
			}
		}
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.FINDING_EXCLUSION;
	}
}
