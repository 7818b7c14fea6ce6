package com.melnevo.index.repository;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Stores the mapping from finding ids to the issues they are assigned to.
 */
@Index(name = "finding-issue-mapping-index", options = { EStorageOption.NO_ROLLBACK })
public class FindingIssuesMappingIndex implements IProjectIndex {

	/** Lock name for the update lock */
	private static final String LOCK_SUFFIX = "update";

	/**
	 * The finding ids are mapped to an arbitrary set
	 * that is conserved as an updateable {@link ValueIndex} entry.
	 */
	private final ValueIndex<HashSet<MelnevoIssueId>> delegate;

	public FindingIssuesMappingIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Updates the sets assigned to the passed {@code findingIds} by adding the
	 * {@code issueIds}.
	 */
	public void storeFindingIssueMapping(List<String> findingIds, Collection<MelnevoIssueId> issueIds)
			throws StorageException {
		// The read-modify-write below runs under a lock so concurrent updates to the same finding
		// do not overwrite each other's issues.
		delegate.runLocked(LOCK_SUFFIX, () -> {
			PairList<String, HashSet<MelnevoIssueId>> valuesToWrite = new PairList<>();
			// The returned list is aligned with findingIds by index; a null entry means the
			// finding has no mapping yet.
			List<@Nullable HashSet<MelnevoIssueId>> existingValues = delegate.getValues(findingIds);

			for (int i = 0; i < findingIds.size(); i++) {
				if (existingValues.get(i) == null) {
					valuesToWrite.add(findingIds.get(i), new HashSet<>(issueIds));
				} else {

					// The stored set is copied before adding so the value read from the index is
					// not modified in place.
					HashSet<MelnevoIssueId> entries = new HashSet<>(existingValues.get(i));
					entries.addAll(issueIds);
					valuesToWrite.add(findingIds.get(i), entries);
				}
			}
			// All entries are written in one batch; issue IDs are only ever added, never removed,
			// by this method.
			delegate.setValues(valuesToWrite);
		});
	}

	/**
	 * Returns the sets of issues of the finding ids.
	 */
	public Set<MelnevoIssueId> getIssuesForFindingIds(List<String> findingIds) throws StorageException {
		Set<MelnevoIssueId> result = new HashSet<>();
		// An empty input returns early without querying the store.
		if (findingIds.isEmpty()) {
			return result;
		}

		for (@Nullable HashSet<MelnevoIssueId> issueIds : delegate.getValues(findingIds)) {
			if (issueIds != null) {
				result.addAll(issueIds);
			}
		}
		return result;
	}
}
