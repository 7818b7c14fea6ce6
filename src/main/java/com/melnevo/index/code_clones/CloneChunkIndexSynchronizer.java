package com.melnevo.index.code_clones;

import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link ChangeProcessorAnalysisStep} for synchronizing the {@link CloneChunkByPathIndex}. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CloneChunkIndexSynchronizer extends
		ChangeProcessorAnalysisStep {

	/**
	 * Patterns of file uniform paths to be ignored during a clone detection run. A pattern either matches a whole
	 * code root ("meins/foo") or any files ("**" + "/foo/" + "**").
	 */
	@StepParameter(value = CloneAnalysisUtils.IGNORED_PATTERN_PARAMETER, optional = true)
	private CodeScopeAware<List<String>> ignoredUniformPathPatterns = CodeScopeAware.emptyWithDefault(List.of());

	/** Whether to enable clone detection. If false, files are not added to the {@link CloneChunkByPathIndex}. */
	@StepParameter(value = CloneAnalysisUtils.CLONE_DETECTION_ENABLEMENT_PARAMETER, optional = true)
	private CodeScopeAware<Boolean> cloneDetectionEnablement = CodeScopeAware.defaultCodeScopeWithValue(true);

	/** Length of a single chunk in elements. */
	@StepParameter(value = CloneAnalysisUtils.CHUNK_LENGTH_PARAMETER, optional = true)
	private int chunkLength = 5;

	/** The index for digested files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	/** Incoming delta in {@link TokenElementIndex#getTokenElement}. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/** The index of chunks grouped by file path. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneChunkByPathIndex cloneChunkIndex;

	/** Removes deleted files from the chunk index and inserts the chunks of added or changed files. */
	public void execute() throws StorageException, ExecutionException {
		// The chunk length is set on the index before any removal or insertion, so chunks stored
		// from now on use the configured length.
		cloneChunkIndex.setChunkLength(chunkLength);

		// Removals are applied before insertions; a path is therefore never dropped after its new
		// chunks were added.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			cloneChunkIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		}

		List<String> addedOrChangedKeysAsStrings = contentDelta.getAddedOrChangedKeysAsStrings();
		if (addedOrChangedKeysAsStrings.isEmpty()) {
			// All file removals have already been handled above.
			return;
		}

		// The patterns are compiled once per execution and shared by every parallel batch.
		CodeScopeAware<PatternList> compiledIgnoredUniformPathPatterns = CloneAnalysisUtils.compileUniformPathPatterns(
				ignoredUniformPathPatterns);

		// Each batch reads the token elements for its own paths; elements that are ignored are
		// simply not inserted.
		executeInParallelBatches(addedOrChangedKeysAsStrings, paths -> {
			List<TokenElementInfo> tokenElementInfos = contentIndex.getTokenElements(paths, true);
			List<TokenElementInfo> filteredElements = CollectionUtils.filter(tokenElementInfos,
                    element -> CloneAnalysisUtils.isNonIgnoredElement(element, cloneDetectionEnablement,
                            compiledIgnoredUniformPathPatterns));

			// Filtered-out files get no chunks; any stale chunks they had remain unless the file
			// is deleted.
			cloneChunkIndex.insertFiles(filteredElements, chunkLength);
		});
	}
}
