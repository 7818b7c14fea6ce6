/*
 * Gives the shared analysis-progress persistence a project-level home, registered as a compressed
 * index under the fixed name "analysis-progress". The class adds no members of its own, so all
 * reading and writing is done by the base class.
 */
package org.solmerio.engine.index.run.progress;

import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Project-level persistence for the analysis progress. */
@Index(name = ProjectAnalysisProgressIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public final class ProjectAnalysisProgressIndex extends AnalysisProgressIndexBase implements IProjectIndex {

	/** The name of the progress index. */
	public static final String INDEX_NAME = "analysis-progress";

	/** Constructor. */
	public ProjectAnalysisProgressIndex(IStore store) {
		// The store goes to the base class unchanged.
		super(store);
	}
}
