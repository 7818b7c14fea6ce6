package com.melnevo.index.tracking.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Branched index of all tracked findings by their ID. Unlike the {@link TrackedFindingsIndex}, it keeps findings
 * after they were removed (with their death commit set), so findings can be looked up by ID in later commits.
 */
@Index(name = "tracked-findings-by-id", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = TrackedFinding.class)
public class TrackedFindingsByIdIndex extends SerializationBasedValueIndexBase<TrackedFinding> implements IProjectIndex {

	/** Constructor. */
	public TrackedFindingsByIdIndex(IStore store) {
		super(store);
	}

	/** Returns the finding with the given ID, or {@code null} if there is none. */
	public @Nullable TrackedFinding getFinding(String findingId) throws StorageException {
		return getValue(findingId);
	}

	/** Returns the findings with the given IDs in their order, {@code null} for unknown IDs. */
	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds) throws StorageException {
		return getValues(findingIds);
	}

	/** Returns all findings (alive and dead). */
	public List<TrackedFinding> getAllFindings() throws StorageException {
		return new ArrayList<>(getAllEntries().getSecondList());
	}

	/** Stores the given findings under their IDs. */
	public void setFindings(Collection<TrackedFinding> findings) throws StorageException {
		PairList<String, TrackedFinding> entries = new PairList<>(findings.size());
		findings.forEach(finding -> entries.add(finding.getId(), finding));
		setValues(entries);
	}

	/**
	 * Sets the death commit of each given finding that has none to the death commit stored in this index, i.e. marks
	 * the findings as removed if they were removed at the state this index was opened at.
	 */
	public void updateDeathCommits(Collection<? extends TrackedFinding> findings) throws StorageException {
		List<TrackedFinding> unresolved = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (finding.getDeathCommit() == null) {
				unresolved.add(finding);
			}
		}
		if (unresolved.isEmpty()) {
			return;
		}
		List<String> ids = new ArrayList<>(unresolved.size());
		unresolved.forEach(finding -> ids.add(finding.getId()));
		List<@Nullable TrackedFinding> stored = getFindings(ids);
		for (int i = 0; i < unresolved.size(); i++) {
			TrackedFinding storedFinding = stored.get(i);
			if (storedFinding != null && storedFinding.getDeathCommit() != null) {
				unresolved.get(i).setDeathCommit(storedFinding.getDeathCommit());
			}
		}
	}
}
