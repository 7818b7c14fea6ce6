package com.melnevo.index.tracking.index;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Branch-agnostic record of every finding ID handed out in the project, with the commit (on whatever branch) the
 * finding was born in.
 */
@Index(name = "branch-agnostic-finding-ids", options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED },
		valueClasses = CommitDescriptor.class)
public class BranchAgnosticFindingIdIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** Constructor. */
	public BranchAgnosticFindingIdIndex(IStore store) {
		super(store);
	}

	/** Records the given findings as born in the given commit, unless their ID is known already. */
	public void recordBirthCommits(Collection<TrackedFinding> findings, CommitDescriptor commit)
			throws StorageException {
		PairList<String, CommitDescriptor> entries = new PairList<>(findings.size());
		findings.forEach(finding -> entries.add(finding.getId(), commit));
		setOrMergeValues(entries, (existing, added) -> existing);
	}

	/** Returns the commit the finding with the given ID was first born in, on any branch. */
	public @Nullable CommitDescriptor getBirthCommit(String findingId) throws StorageException {
		return getValue(findingId);
	}
}
