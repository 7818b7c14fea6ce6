/*
 * Declares the commit-isolated project index named repository-log-file-churn, whose values are
 * serialized RepositoryLogFileChurn objects; it is also marked NO_ROLLBACK.
 */
package com.melnevo.index.repository;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link RepositoryLogFileChurn} of the commits, keyed by commit. */
@Index(name = RepositoryLogFileChurnIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED, EStorageOption.NO_ROLLBACK },
		valueClasses = RepositoryLogFileChurn.class)
public class RepositoryLogFileChurnIndex extends SerializationBasedValueIndexBase<RepositoryLogFileChurn>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log-file-churn";

	/** Constructor. */
	public RepositoryLogFileChurnIndex(IStore store) {
		// All storage behaviour comes from the base class; this type adds only the index
		// annotation and its name.
		super(store);
	}
}
