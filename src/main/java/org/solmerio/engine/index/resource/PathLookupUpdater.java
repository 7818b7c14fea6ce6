package org.solmerio.engine.index.resource;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.resource.GeneralReportContentIndex;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Updates the lookup index for paths based on the delta of the basic token element index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class PathLookupUpdater extends AnalysisStepBase {

    /**
     * The delta of the input files represented as paths.
     */
    @DeltaSource(BasicTokenElementIndex.class)
    private KeyDelta contentDelta;

    /**
     * The lookup index whose path names are to be updated with the new paths.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private PathLookupIndex lookupIndex;

    /**
     * Currently unused.
     */
    @DeltaSource(GeneralReportContentIndex.class)
    private KeyDelta unusedReportDelta;

    /**
     * Executes the incremental update process and updates the path lookup index.
     */
    @Override
    public void execute() throws StorageException {
        // Deletions are applied before additions, so a key reported both as deleted and as added
        // ends up present.
        lookupIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
        lookupIndex.addPaths(contentDelta.getAddedOrChangedKeysAsStrings());
    }
}
