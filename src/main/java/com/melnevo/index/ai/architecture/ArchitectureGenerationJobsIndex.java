/*
 * Persists ArchitectureGenerationJobRun entries under NAME with the NO_ROLLBACK storage option.
 * The constructor hands the store to AsyncJobsIndexBase, which does all the storage work.
 */
package com.melnevo.index.ai.architecture;

import com.melnevo.index.utils.AsyncJobsIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing {@link ArchitectureGenerationJobRun} entries.
 */
@Index(name = ArchitectureGenerationJobsIndex.NAME, options = { EStorageOption.NO_ROLLBACK }, valueClasses = {
		ArchitectureGenerationJobRun.class })
public class ArchitectureGenerationJobsIndex extends AsyncJobsIndexBase<ArchitectureGenerationJobRun> {

	// Referenced by the @Index annotation above, so the annotation and this constant always name
	// the same index.
	public static final String NAME = "ai-architecture-generation-jobs";

	public ArchitectureGenerationJobsIndex(IStore store) {
		super(store);
	}
}
