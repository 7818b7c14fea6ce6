/*
 * Persists the ArchitectureGenerationProgress message lists of running generation jobs. These are
 * kept in a separate index from the job runs, with the NO_ROLLBACK option. The constructor only
 * passes the store to AsyncJobProgressIndexBase, which does all the storage work.
 */
package com.melnevo.index.ai.architecture;

import com.melnevo.index.utils.AsyncJobProgressIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.jspecify.annotations.NullMarked;

/**
 * Index storing {@link ArchitectureGenerationProgress} updates of running architecture generation
 * jobs.
 */
@Index(name = ArchitectureGenerationProgressIndex.NAME, options = {
		EStorageOption.NO_ROLLBACK }, valueClasses = { ArchitectureGenerationProgress.class })
@NullMarked
public class ArchitectureGenerationProgressIndex extends AsyncJobProgressIndexBase<ArchitectureGenerationProgress> {

	// Referenced by the @Index annotation above and distinct from the job index name.
	public static final String NAME = "ai-architecture-generation-progress";

	public ArchitectureGenerationProgressIndex(IStore store) {
		super(store);
	}
}
