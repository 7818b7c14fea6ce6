/*
 * Analysis step for merge commits that copies finding blacklist entries from the merged parents
 * into the writable blacklist index of the merge commit. It reads the blacklist indexes of all
 * parent revisions and the event index of the previous revision. It collects the entries of every
 * parent except the one at index 0, drops those whose removal is recorded in the events at or
 * after their timestamp, and hands the rest to setOrMergeBlacklistEntries with merge as the
 * combining rule.
 */
package com.melnevo.index.blacklisting;

import com.google.common.base.Preconditions;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/** Merges blacklists for merge commits. */
public class FindingsBlacklistMerger extends MergeCommitAnalysisStepBase {

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<FindingBlacklistIndex> parentFindingBlacklistIndices;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private FindingBlacklistEventIndex targetFindingBlacklistEventIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Keeps the incoming info only when it supersedes the existing one; otherwise the existing
	 * info stays.
	 */
	private static FindingBlacklistInfo merge(FindingBlacklistInfo oldValue, FindingBlacklistInfo newValue) {
		if (newValue.supersedes(oldValue)) {
			return newValue;
		}
		return oldValue;
	}

	@Override
	protected void processMergeCommit() throws StorageException {
		// A merge commit needs at least two parent indexes; with fewer, Preconditions throws
		// IllegalStateException.
		Preconditions.checkState(parentFindingBlacklistIndices.size() > 1,
				"Expecting more than to parent indexes for merge commit.");

		PairList<String, FindingBlacklistInfo> allEntries = new PairList<>();
		// Starts at 1 and skips the parent at index 0. Entries with the same key from several
		// parents are all added, so one key can appear more than once.
		for (int i = 1; i < parentFindingBlacklistIndices.size(); ++i) {
			FindingBlacklistIndex blacklistIndex = parentFindingBlacklistIndices.get(i);
			blacklistIndex.getAllBlacklistInfos().forEach(allEntries::add);
		}

		findingBlacklistIndex.setOrMergeBlacklistEntries(discardFlaggingsRemovedOnTargetBranch(allEntries),
				FindingsBlacklistMerger::merge);
	}

	private PairList<String, FindingBlacklistInfo> discardFlaggingsRemovedOnTargetBranch(PairList<String, FindingBlacklistInfo> entries)
			throws StorageException {
		// Fetches events for all keys in one call. The loop below reads them by position, so the
		// returned list lines up with the entries and may contain nulls.
		List<@Nullable FindingBlacklistEvent> targetEvents = targetFindingBlacklistEventIndex.getEvents(entries.getFirstList());

		PairList<String, FindingBlacklistInfo> remainingEntries = new PairList<>();
		for (int i = 0; i < entries.size(); ++i) {
			if (!isRemovedOnTargetBranch(entries.getSecond(i), targetEvents.get(i))) {
				remainingEntries.add(entries.getFirst(i), entries.getSecond(i));
			}
		}
		return remainingEntries;
	}

	private static boolean isRemovedOnTargetBranch(FindingBlacklistInfo info, @Nullable FindingBlacklistEvent targetEvent) {
		// A missing event, or one that is not a REMOVE, leaves the entry in place.
		if (targetEvent == null || targetEvent.getType() != EFindingBlacklistUpdateType.REMOVE) {
			return false;
		}
		// Drops the entry when its timestamp is at or before that of the removed info. For
		// example, an entry at 100 removed with info at 120 is dropped, an entry at 130 is kept,
		// and equal timestamps are dropped. A REMOVE event without info keeps the entry.
		return targetEvent.getBlacklistInfo().map(removedInfo -> info.getTimestamp() <= removedInfo.getTimestamp())
				.orElse(false);
	}
}
