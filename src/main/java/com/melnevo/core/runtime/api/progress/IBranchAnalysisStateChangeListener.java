package com.melnevo.core.runtime.api.progress;

import org.atteo.classindex.IndexSubclasses;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.InternalProjectId;

/**
 * Is notified when the analysis state of a branch of a project changes (e.g. when the branch reached the live
 * analysis). Implementations are found through the class index and need a no-args constructor.
 */
@IndexSubclasses
public interface IBranchAnalysisStateChangeListener {

	/**
	 * Called after the analysis state of the given branch changed.
	 *
	 * @param previousState  the state before, null if the branch had none
	 * @param projectContext the project, null if it is not available
	 */
	void onBranchAnalysisStateChange(String branchName, @Nullable EAnalysisState previousState,
			EAnalysisState newState, @Nullable ProjectContext projectContext);

	/**
	 * The project whose branch changed its state.
	 *
	 * @param projectId  the internal id of the project
	 * @param indexLayer the index layer to access the project's data
	 */
	record ProjectContext(InternalProjectId projectId, IndexLayer indexLayer) {
	}
}
