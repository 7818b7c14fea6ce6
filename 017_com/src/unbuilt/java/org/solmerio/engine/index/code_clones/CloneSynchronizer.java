package org.solmerio.engine.index.code_clones;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.code_clones.align.CloneAstAligner;
import org.solmerio.engine.index.code_clones.constraint.ConstraintList;
import org.solmerio.engine.index.code_clones.constraint.ICloneClassConstraint;
import org.solmerio.engine.index.code_clones.constraint.NonOverlappingConstraint;
import org.solmerio.engine.index.code_clones.constraint.SimilarityConstraint;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.CollectingCloneClassReporter;
import org.solmerio.engine.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A scheduled step that for a changed commit performs clone matching and
 * persists the results. It relies on appropriate change indices to calculate
 * the delta of the current commit.
 */
public class CloneSynchronizer extends AnalysisStepBase {

	/** Logger is static so it won't be serialized. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter. Maximum size of clone classes that are analyzed */
	public static final String CLONE_CLASS_SIZE_LIMIT_PARAMETER = "clone-class-size-limit";

	/** Parameter. If true, gaps in the clone are allowed. */
	public static final String ALLOW_GAPS_PARAMETER = "allow-gaps";

	/** Parameter. Number of units per clone. */
	public static final String MIN_CLONE_LENGTH_PARAMETER = "min-clone-length";

	/** If true, the clone detection allows gaps in clones. */
	@StepParameter(ALLOW_GAPS_PARAMETER)
	private boolean allowGaps = false;

	/** The delta of the {@link CloneInformationChangeIndex}. */
	@DeltaSource(CloneInformationChangeIndex.class)
	private KeyDelta cloneElementDelta;

	/** The maximum size of clone classes reported (larger ones are dropped). */
	@StepParameter(CLONE_CLASS_SIZE_LIMIT_PARAMETER)
	private int cloneClassSizeLimit;

	/** The constraints for the current analysis. */
	private final ConstraintList constraints = new ConstraintList();

	/** The {@link CloneChunkByPathIndex}. Chunk hashes per file path. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathChunkIndex;

	/** The {@link CloneChunkByHashIndex}. Chunk hashes per chunk hash. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByHashIndex byHashChunkIndex;

	/** Number of units per clone. */
	@StepParameter(MIN_CLONE_LENGTH_PARAMETER)
	private int cloneLength;

	/**
	 * The content index, needed for filtering and counting lines of clones
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** Synchronizer for clone detection results. */
	@StepParameterObject
	private CloneDetectionResultSynchronizer resultSynchronizer = new CloneDetectionResultSynchronizer();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Constraints are added on every execute call to a list kept in a field, so repeated runs
		// on one instance accumulate duplicates.
		constraints.add(new NonOverlappingConstraint());
		// The similarity constraint and AST alignment below are applied only for gapless
		// detection.
		if (!allowGaps) {
			constraints.add(new SimilarityConstraint());
		}
		try {

			// A null result means no X-clone constraint is configured; detection then proceeds
			// with the base constraints only.
			ICloneClassConstraint xcloneConstraint = XCloneConfiguration.createXCloneConstraint();
			if (xcloneConstraint != null) {
				constraints.add(xcloneConstraint);
			}
		} catch (ProjectConfigurationException e) {
			// A configuration failure is logged, not rethrown, so the step still persists normal
			// clone results.
			LOGGER.error(
					"Failed to parse/implement X-clone contraint. Reverting to normal clone detection! "
							+ e.getMessage(),
					e);
		}

		CloneDetectionResult result = detectClones();

		if (!allowGaps) {
			// Alignment is applied to the filtered result, after constraints have already accepted
			// or rejected classes.
			new CloneAstAligner(cloneLength).performAlignment(result);
		}

		// The delta is passed along so results are replaced exactly for the keys this step
		// analyzed.
		resultSynchronizer.persistDetectionResults(result, cloneElementDelta);
	}

	/** Detects clones for the delta and returns the results */
	private CloneDetectionResult detectClones() throws StorageException {
		CollectingCloneClassReporter collector = new SizeFilteringCollectingCloneClassReporter(
				cloneClassSizeLimit);

		// Only keys flagged in the clone information change index are used as detection origins,
		// which already include clone partners of edited files.
		new CloneDetector(byPathChunkIndex, byHashChunkIndex).reportClones(
				cloneElementDelta.getAddedOrChangedKeysAsStrings(), collector, cloneLength,
				allowGaps);

		CloneDetectionResult detectionResult = new CloneDetectionResult();
		UnitAwareCloneClassFilter cloneClassFilter = new UnitAwareCloneClassFilter(cloneLength,
				constraints, contentIndex, detectionResult);
		// Changed keys are passed as required paths so their elements are loaded even when they
		// now have no clones.
		List<CloneClass> filteredClones = cloneClassFilter.filterCloneClasses(
				collector.getCloneClasses(), cloneElementDelta.getAddedOrChangedKeysAsStrings());
		detectionResult.replaceClones(filteredClones);
		// Loaded elements cover both clone files and changed files, so unit counts and elements
		// exist for all of them.
		detectionResult.insertElements(cloneClassFilter.getLoadedElements());

		return detectionResult;
	}
}
