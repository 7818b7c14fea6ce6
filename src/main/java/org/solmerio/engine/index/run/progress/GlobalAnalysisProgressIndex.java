/*
 * Declares the global index named "analysis-progress", stored compressed, whose behaviour comes
 * from AnalysisProgressIndexBase; the class itself adds only a constructor.
 */
package org.solmerio.engine.index.run.progress;

import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores information about the analysis progress */
@Index(name = "analysis-progress", options = EStorageOption.COMPRESSED)
public final class GlobalAnalysisProgressIndex extends AnalysisProgressIndexBase implements IGlobalIndex {

	/** Constructor */
	public GlobalAnalysisProgressIndex(IStore store) {
		// Hands the store to the base class; this class keeps no fields of its own.
		super(store);
	}
}
