package com.melnevo.index.code_clones;


import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;

import com.google.common.base.Verify;
import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.code_clones.constraint.ICloneClassConstraint;
import com.melnevo.index.code_clones.constraint.MinimalOverlappingConstraint;
import com.melnevo.index.code_clones.constraint.SimilarityConstraint;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.CollectingCloneClassReporter;
import org.solmerio.engine.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.WiaTokenUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Analysis step that continuously detects code clones from source code within changed and transitively related files.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CloneSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Limits the size of reported code clone classes. Larger classes we probably not helpful for finding refactoring
	 * candidates and sending them around slows down transfer times (Melnevo, clients) as well as detection time.
	 * Rather, we prefer to have smaller, related clone classes. A class that is too large is just removed.
	 */
	public static final String CODE_CLONE_CLASS_SIZE_LIMIT_PARAMETER = "code-clone-class-size-limit";

	/** Whether to allow clones with gaps. This only applies to pre-AST alignment constraints. See {@link #getPreAstAlignmentConstraints(boolean)}. */
	public static final String ALLOW_CODE_GAPS_PARAMETER = "allow-code-gaps";

	public static final String MIN_CODE_CLONE_LENGTH_PARAMETER = "min-code-clone-length";

	/** Whether to include items that are already in a closed state. */
	public static final String INCLUDE_CLOSED_SPEC_ITEMS = "include-closed-spec-items";

	/**
	 * Limits the size of reported spec item clone sets. Larger clone sets we probably not helpful for finding
	 * refactoring candidates and sending them around slows down transfer times (Melnevo, clients) as well as
	 * detection time.
	 */
	public static final String SPEC_ITEM_CLONE_CLASS_SIZE_LIMIT_PARAMETER = "spec-item-clone-class-size-limit";

	/** Whether to allow spec item clones with gaps. This only applies to pre-AST alignment constraints. See {@link #getPreAstAlignmentConstraints(boolean)}. */
	public static final String ALLOW_SPEC_ITEM_GAPS_PARAMETER = "allow-spec-item-gaps";

	public static final String MIN_SPEC_ITEM_CLONE_LENGTH_PARAMETER = "min-spec-item-clone-length";

	/** The type of code scopes to detect clones in. */
	@StepParameter(value = "clone-detection-enablement", optional = true)
	private CodeScopeAware<Boolean> cloneDetectionEnablement = CodeScopeAware.defaultCodeScopeWithValue(true);

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathChunkIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByHashIndex byHashChunkIndex;

	/**
	 * Whether to allow clones with gaps. This only applies to pre-AST alignment constraints. See
	 * {@link #getPreAstAlignmentConstraints(boolean)}.
	 */
	@StepParameter(ALLOW_CODE_GAPS_PARAMETER)
	private boolean allowCodeGaps = false;

	/** The minimum clone length. */
	@StepParameter(MIN_CODE_CLONE_LENGTH_PARAMETER)
	private CodeScopeAware<Integer> codeCloneLength = CodeScopeAware.empty();

	/** Defines the maximum number of clones in a clone set to avoid reporting extremely large clone sets. */
	@StepParameter(value = CODE_CLONE_CLASS_SIZE_LIMIT_PARAMETER)
	private int codeCloneClassSizeLimit;

	/** Whether to include spec items that are already in a closed state. */
	@StepParameter(value = CloneSynchronizer.INCLUDE_CLOSED_SPEC_ITEMS)
	private boolean includeClosedSpecItems = false;

	/**
	 * Whether to allow spec item clones with gaps. This only applies to pre-AST alignment constraints. See
	 * {@link #getPreAstAlignmentConstraints(boolean)}.
	 */
	@StepParameter(ALLOW_SPEC_ITEM_GAPS_PARAMETER)
	private boolean allowSpecItemGaps = false;

	/** Defines the maximum number of clones in a clone set to avoid reporting extremely large clone sets. */
	@StepParameter(value = CloneSynchronizer.SPEC_ITEM_CLONE_CLASS_SIZE_LIMIT_PARAMETER)
	private int specItemCloneClassSizeLimit;

	/** The minimum clone length for spec items. */
	@StepParameter(value = MIN_SPEC_ITEM_CLONE_LENGTH_PARAMETER)
	private int specItemCloneLength;

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@StepParameterObject
	private final CloneDetectionResultSynchronizer resultSynchronizer = new CloneDetectionResultSynchronizer();

	/** The container for retrieving component information. */
	private @Nullable CloneComponentHelper componentHelper;

	/** Provides a list of uniform paths that are ignored. */
	@StepParameter(value = "ignored-pattern", optional = true)
	private CodeScopeAware<List<String>> ignoredUniformPathPatterns = CodeScopeAware.emptyWithDefault(List.of());

	private CodeScopeAware<PatternList> compiledIgnoredUniformPathPatterns;

	@Override
	public void execute() throws Exception {
		// The code scope configuration is checked and the ignore patterns are compiled before
		// anything else, because loadTokenElements reads the compiled patterns for every batch.
		resultSynchronizer.verifyCodeScopeConfiguration();
		this.compiledIgnoredUniformPathPatterns = CloneAnalysisUtils.compileUniformPathPatterns(
				ignoredUniformPathPatterns);

		if (!initComponentHelper()) {
			// abort if required architecture information is not available
			return;
		}

		// Clone classes of every changed path are removed before re-detection, so classes a path
		// no longer takes part in do not remain.
		List<String> changedPaths = determineChangedPaths();
		resultSynchronizer.removeCloneClassesForPaths(changedPaths);

		List<String> workItemPaths = new ArrayList<>();
		List<String> codePaths = new ArrayList<>();
		collectPaths(changedPaths, workItemPaths, codePaths);

		// Code and work item paths run as separate detections with their own length, gap and size
		// settings, so a clone class never mixes a work item with code. Spec items use one length
		// for every code scope, which is why specItemCloneLength is wrapped as a default-only
		// value.
		executeForPaths(codePaths, codeCloneLength, allowCodeGaps, codeCloneClassSizeLimit);
		executeForPaths(workItemPaths, CodeScopeAware.emptyWithDefault(specItemCloneLength), allowSpecItemGaps, specItemCloneClassSizeLimit);

		// Deletions are persisted after the new classes, and deleted keys pass through the same
		// path filter so that ignored paths are never touched.
		resultSynchronizer.persistCloneClasses();
		resultSynchronizer.persistDeletions(filterPathsByPathOnly(contentDelta.getDeletedKeysAsStrings()));
	}

	/**
	 * Each path goes to exactly one list, by work item check.
	 */
	private static void collectPaths(List<String> changedPaths, List<String> workItemPaths, List<String> codePaths) {
		for (String path : changedPaths) {
			if (WiaUtils.isWorkItemPath(path)) {
				workItemPaths.add(path);
			} else {
				codePaths.add(path);
			}
		}
	}

	private void executeForPaths(
			List<String> changedPaths,
			CodeScopeAware<Integer> minCloneLengthPerCodeScope,
			boolean allowGaps,
			int cloneClassSizeLimit
	) throws ExecutionException {
		// With no paths there is nothing to detect, and the second pass is skipped as well.
		if (changedPaths.isEmpty()) {
			return;
		}
		// Detection runs once with the smallest length over all code scopes, so no scope misses
		// clones. Longer per-scope minimums are applied when results are persisted. Example:
		// scopes with 10 and 25 detect at 10.
		int minCloneLength = getSmallestMinCloneLength(minCloneLengthPerCodeScope);

		// Batches run in parallel and all add to this set, so it has to be synchronized.
		Set<String> allOtherPathsAffectedByClones = Collections.synchronizedSet(new HashSet<>());
		executeInParallelBatches(changedPaths, uniformPaths -> {
			TokenElementIndexCache tokenElementCache = createTokenElementCache(uniformPaths);
			// Language filtering needs token elements, so the cache is created first. Unreadable
			// or unknown languages come back as null.
			uniformPaths = filterPathsByLanguage(uniformPaths, tokenElementCache);
			Collection<CloneClass> cloneClasses = synchronizeClones(uniformPaths, tokenElementCache, minCloneLength, minCloneLengthPerCodeScope, allowGaps, cloneClassSizeLimit);
			allOtherPathsAffectedByClones.addAll(CloneAnalysisUtils.getCloneUniformPaths(cloneClasses));
		});

		// As we have handled all paths that are part of the delta, we remove them from being recalculated
		CollectionUtils.removeAll(allOtherPathsAffectedByClones, changedPaths);

		List<String> paths = new ArrayList<>(allOtherPathsAffectedByClones);
		executeInParallelBatches(paths, uniformPaths -> {
			TokenElementIndexCache tokenElementCache = createTokenElementCache(uniformPaths);
			uniformPaths = filterPathsByLanguage(uniformPaths, tokenElementCache);
			synchronizeClones(uniformPaths, tokenElementCache, minCloneLength, minCloneLengthPerCodeScope, allowGaps, cloneClassSizeLimit);
		});
	}

	private static int getSmallestMinCloneLength(@NonNull CodeScopeAware<Integer> minCloneLengthPerCodeScope) {
		if (minCloneLengthPerCodeScope.getValues().isEmpty()) {
			// With no per-scope values, the default must be set; requireNonNull fails fast rather
			// than detecting with an undefined length.
			return Objects.requireNonNull(minCloneLengthPerCodeScope.defaultValue());
		}
		return Collections.min(minCloneLengthPerCodeScope.getValues());
	}

	/**
	 * Loads component information if necessary for cross- and intra-component detection.
	 *
	 * @return Whether the clone detection should proceed.
	 */
	private boolean initComponentHelper() {
		// Without cross- or intra-component reporting no architecture is loaded. Exclusive
		// intra-component detection cannot work without it, so the run stops.
		if (!resultSynchronizer.reportCrossOrIntraComponentClones()) {
			if (resultSynchronizer.useExclusiveIntraComponentDetection()) {
				LOGGER.warn(
						"Exclusive intra-component clone detection is enabled but neither "
								+ "cross-component nor intra-component clone reporting is enabled. "
								+ "Skipping clone detection as the required architecture information will not be loaded."
				);
				return false;
			}
			return true;
		}

		try {
			componentHelper = CloneComponentHelper.fromArchitecturePath(
					contentIndex,
					resultSynchronizer.getCrossComponentClonesArchitectureFile(),
					getParallelTaskExecutor()
			);
		} catch (SolmeRioException e) {
			// Exclusive mode needs component boundaries and skips the run. Other modes continue
			// with componentHelper left null, so all clones count as intra-component.
			if (resultSynchronizer.useExclusiveIntraComponentDetection()) {
				LOGGER.warn(
						"Exclusive intra-component clone detection is enabled but the cross-component architecture definition "
								+ "cannot be loaded. In these circumstances, the clone detection cannot produce "
								+ "meaningful results. The detection will start to work once the cross-component "
								+ "architecture becomes available.", e
				);
				return false;
			} else {
				LOGGER.error(
						"Could not load cross-component architecture definition. All clones will be reported as "
								+ "intra-component clones.", e
				);
				return true;
			}
		}
		return true;
	}

	/** Creates a cache of the TokenElementInfos for the given files. */
	@Contract("_ -> new")
	private @NonNull TokenElementIndexCache createTokenElementCache(@NonNull List<String> uniformPaths) throws StorageException {
		return new TokenElementIndexCache(contentIndex, UniformPathCompatibilityUtil.convertCollection(uniformPaths));
	}

	/**
	 * Computes all changed files based on the added, changed and deleted files of this run as well as all files,
	 * clone classes of which will be updated. We do not use the {@link #contentDelta} directly as we also
	 * search for all deleted clone classes and we also filter for paths here.
	 *
	 * If the architecture changed and exclusive intra-component detection is used, also persists deletions for all
	 * these paths.
	 */
	private @NonNull List<String> determineChangedPaths() throws StorageException {
		boolean architectureChanged = false;
		Set<String> changedPaths = new HashSet<>();

		// A changed architecture file can move files between components, so every indexed,
		// non-ignored path is re-detected, not just the delta.
		if (resultSynchronizer.reportCrossOrIntraComponentClones() && contentDelta.getAddedOrChangedKeysAsStrings().contains(resultSynchronizer.getCrossComponentClonesArchitectureFile())) {
			architectureChanged = true;
			LOGGER.info("Cross-component clone architecture file was changed. Rerunning detection on all files.");
			List<String> allRelevantPaths = filterPathsByPathOnly(contentIndex.getAllUniformPaths());
			changedPaths.addAll(allRelevantPaths);
		} else {
			changedPaths.addAll(filterPathsByPathOnly(contentDelta.getAddedOrChangedKeysAsStrings()));
			// Paths that only share a clone class with an added, changed or deleted key are added,
			// so their classes are rebuilt too.
			changedPaths.addAll(resultSynchronizer.getPathsOfChangedCloneClasses(contentDelta.getAllKeysAsStrings()));
		}

		// Deleted paths are never re-detected; their results are removed in persistDeletions at
		// the end of execute.
		CollectionUtils.removeAll(changedPaths, contentDelta.getDeletedKeysAsStrings());
		ArrayList<String> pathsAsList = new ArrayList<>(changedPaths);

		// With exclusive intra-component detection, old results may have been computed under other
		// component boundaries. They are deleted before re-detection instead of being merged.
		if (resultSynchronizer.useExclusiveIntraComponentDetection() && architectureChanged) {
			resultSynchronizer.persistDeletions(pathsAsList);
		}

		return pathsAsList;
	}

	private static @NonNull List<String> filterPathsByPathOnly(@NonNull List<String> paths) {
		return CollectionUtils.filter(paths, CloneAnalysisUtils::isNonIgnoredPath);
	}

	private static @NonNull List<String> filterPathsByLanguage(
			@NonNull List<String> paths, @NonNull TokenElementIndexCache tokenElementCache
	) {
		return CollectionUtils.filter(paths, path -> CloneAnalysisUtils.isNonIgnoredLanguage(getLanguageForPath(path, tokenElementCache)));
	}

	private static @Nullable ELanguage getLanguageForPath(@NonNull String path, @NonNull TokenElementIndexCache tokenElementCache) {
		try {
			TokenElementInfo element = tokenElementCache.getTokenElementInfo(UniformPathCompatibilityUtil.convert(path));
			if (element == null) {
				return null;
			}
			return element.getLanguage();
		} catch (StorageException e) {
			// A failed read is logged and gives a null language, so one path cannot stop the whole
			// batch.
			LOGGER.warn("Could not load TokenElementInfo for '{}'", path, e);
			return null;
		}
	}

	/** Synchronizes all clones for the given set of files in the {@link #contentIndex}. */
	private Collection<CloneClass> synchronizeClones(
			List<String> uniformPaths,
			TokenElementIndexCache tokenElementCache,
			int minCloneLength,
			CodeScopeAware<Integer> minCloneLengthPerCodeScope,
			boolean allowGaps,
			int cloneClassSizeLimit
	) throws StorageException {
		// Order matters here: detect, drop clones of unloaded or filtered files, apply the pre-AST
		// constraints, drop closed spec items, realign with unit counts, then filter again on
		// overlap. The last filter has to see the realigned clones.
		Collection<CloneClass> cloneClasses = getCloneClasses(uniformPaths, minCloneLength, allowGaps, cloneClassSizeLimit);

		Set<String> cloneUniformPaths = CloneAnalysisUtils.getCloneUniformPaths(cloneClasses);
		// Partners outside this batch are loaded too, so every clone of a class can be resolved.
		Map<String, TokenElementInfo> uniformPathToElement = loadTokenElements(uniformPaths, cloneUniformPaths, tokenElementCache);
		removeClonesWithoutTokenElement(cloneClasses, uniformPathToElement);

		List<ICloneClassConstraint> constraints = getPreAstAlignmentConstraints(allowGaps);
		cloneClasses = new UnitAwareCloneClassFilter(minCloneLength, constraints)
				.filterCloneClasses(cloneClasses, uniformPathToElement);

		// Spec items are checked only when a work item takes part. Otherwise tokens would be read
		// needlessly.
		if (!includeClosedSpecItems && cloneUniformPaths.stream().anyMatch(WiaUtils::isWorkItemPath)) {
			cloneClasses = removeClonesForClosedSpecItems(cloneClasses, uniformPathToElement);
		}

		CloneClassAndUnitCountUpdater updater = new CloneClassAndUnitCountUpdater(
				minCloneLength,
				allowGaps,
				resultSynchronizer.useExclusiveIntraComponentDetection(),
				cloneClasses,
				uniformPathToElement
		);
		updater.computeCloneClassesAndUnitCounts();
		cloneClasses = updater.getCloneClasses();
		// Realignment can shorten clones, so overlap against the minimum length is checked again
		// afterwards.
		cloneClasses = new UnitAwareCloneClassFilter(minCloneLength, Collections.singletonList(new MinimalOverlappingConstraint(minCloneLength)))
				.filterCloneClasses(cloneClasses, uniformPathToElement);

		var pathToCodeScope = uniformPathToElement.entrySet().stream().collect(Collectors.toMap(
				Map.Entry::getKey,
				e -> CodeScopeDetail.getCodeScopeNameFromTokenElement(e.getValue()))
		);

		// Only paths that have a loaded, non-ignored element are persisted; dropped paths would
		// have no code scope.
		List<String> filteredPaths = uniformPaths.stream()
				.filter(uniformPathToElement::containsKey)
				.toList();
		resultSynchronizer.persistDetectionResults(
				filteredPaths,
				cloneClasses,
				updater.getUniformPathToUnitCount(),
				componentHelper,
				pathToCodeScope,
				minCloneLengthPerCodeScope,
				allowCodeGaps || allowSpecItemGaps
		);
		return cloneClasses;
	}

	private static Collection<CloneClass> removeClonesForClosedSpecItems(
			Collection<CloneClass> cloneClasses, Map<String, TokenElementInfo> uniformPathToElement
	) {
		for (CloneClass cloneClass : cloneClasses) {
			// Code and work item paths are detected separately, so one clone shows the kind of the
			// whole class.
			if (!WiaUtils.isWorkItemPath(CollectionUtils.getAny(cloneClass.getClones()).getUniformPath())) {
				continue;
			}

			Set<Clone> clonesToRemove = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				TokenElementInfo elementInfo = uniformPathToElement.get(clone.getUniformPath());
				// orElseThrow assumes closed-ness can always be read from a work item's tokens.
				// elementInfo is present because clones without an element were removed earlier.
				if (WiaTokenUtils.isItemClosed(elementInfo.getTokens()).orElseThrow()) {
					clonesToRemove.add(clone);
				}
			}
			clonesToRemove.forEach(cloneClass::remove);
		}
		// A class with fewer than two clones is no longer a clone, so it is dropped.
		return cloneClasses.stream()
				.filter(cloneClass -> cloneClass.size() >= 2)
				.toList();
	}

	/** Removes clones for which no token element could be found. */
	private static void removeClonesWithoutTokenElement(
			Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement
	) {
		for (CloneClass cloneClass : cloneClasses) {
			Set<Clone> clonesToRemove = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				// Paths whose element is missing or ignored are absent from the map, so their
				// clones are removed as well.
				if (!uniformPathToElement.containsKey(clone.getUniformPath())) {
					LOGGER.error(
							"Encountered clone class '{}' which contains clone '{}' for which no token element is present. Removing clone.",
							cloneClass::toString, clone::getLocation
					);
					clonesToRemove.add(clone);
				}
			}
			// Removal happens after the loop so getClones is not changed while it is being
			// iterated.
			for (Clone clone : clonesToRemove) {
				cloneClass.remove(clone);
			}
		}
	}

	private Map<String, TokenElementInfo> loadTokenElements(
			List<String> uniformPaths, Set<String> cloneUniformPaths, TokenElementIndexCache tokenElementCache
	) throws StorageException {
		// The cache returns elements in request order, so a list matches indexes with paths; the
		// union removes duplicates.
		List<String> uniformPathsToLoad = new ArrayList<>(CollectionUtils.unionSet(cloneUniformPaths, uniformPaths));
		List<TokenElementInfo> elements = tokenElementCache.getTokenElementInfos(UniformPathCompatibilityUtil.convertCollection(uniformPathsToLoad));

		Map<String, TokenElementInfo> uniformPathToElement = HashMap.newHashMap(uniformPathsToLoad.size());
		for (int i = 0; i < uniformPathsToLoad.size(); i++) {
			String uniformPath = uniformPathsToLoad.get(i);
			TokenElementInfo element = elements.get(i);
			// A null element is logged with whether the path came from the delta or from a clone
			// partner.
			if (element == null) {
				LOGGER.error("Missing element for path '{}' which was {}", uniformPath, StringUtils.alternativeOnCondition(uniformPaths.contains(uniformPath), "contained in delta", "derived from clone classes"));
			} else if (CloneAnalysisUtils.isNonIgnoredElement(element, cloneDetectionEnablement, compiledIgnoredUniformPathPatterns)) {
				uniformPathToElement.put(uniformPath, element);
			}
		}
		return uniformPathToElement;
	}

	private @NonNull Collection<CloneClass> getCloneClasses(
			List<String> uniformPaths, int minCloneLength, boolean allowGaps, int cloneClassSizeLimit
	) throws StorageException {
		CollectingCloneClassReporter collector = new SizeFilteringCollectingCloneClassReporter(cloneClassSizeLimit);

		CloneDetector cloneDetector = new CloneDetector(byPathChunkIndex, byHashChunkIndex);
		if (resultSynchronizer.useExclusiveIntraComponentDetection()) {
			// initComponentHelper stops the run in exclusive mode when no architecture is present.
			// A null here means an unexpected state.
			Verify.verifyNotNull(componentHelper, "Exclusive intra-component clone detection is enabled but architecture information is "
											+ "not available. This is probably a configuration error. Please check the log for earlier errors.");

			cloneDetector.reportIntraComponentClones(uniformPaths, componentHelper, collector, minCloneLength);
			// Component assignment is checked on the collected classes before they are returned.
			CloneComponentHelper.checkIntraComponentCloneClassConsistency(collector.getCloneClasses(), LOGGER);
		} else {
			// Gaps only change the non-exclusive detector; intra-component detection ignores
			// allowGaps.
			cloneDetector.reportClones(uniformPaths, collector, minCloneLength, allowGaps);
		}
		return collector.getCloneClasses();
	}

	private static @NonNull List<ICloneClassConstraint> getPreAstAlignmentConstraints(boolean allowGaps) {
		List<ICloneClassConstraint> constraints = new ArrayList<>();
		// Without gaps, clones must pass the similarity check. With gaps the list stays empty and
		// only the length filter applies.
		if (!allowGaps) {
			constraints.add(new SimilarityConstraint());
		}
		return constraints;
	}

}
