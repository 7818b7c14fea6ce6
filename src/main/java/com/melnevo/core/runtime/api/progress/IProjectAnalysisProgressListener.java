package com.melnevo.core.runtime.api.progress;

import org.atteo.classindex.IndexSubclasses;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Is notified when the analysis of a commit of a project completed. Implementations are found through the class
 * index and need a no-args constructor.
 */
@IndexSubclasses
public interface IProjectAnalysisProgressListener {

	/**
	 * Called after all jobs of the given commit completed.
	 *
	 * @param analysisState        the analysis state of the project
	 * @param projectStorageSystem the storage of the project, null if not available
	 * @param primaryProjectId     the primary public id of the project, null if not available
	 */
	void reportCompletedRevision(EAnalysisState analysisState, CommitDescriptor completedCommit,
			@Nullable ProjectStorageSystem projectStorageSystem, @Nullable PublicProjectId primaryProjectId);
}
