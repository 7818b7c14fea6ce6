package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Integrates the uploaded line coverage from the {@link LineCoverageTempIndex} into the {@link LineCoverageIndex}.
 * Fully covered lines of entities whose children are all uncovered are marked as partially covered.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class LineCoverageIntegrator extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of paths processed per batch. */
	private static final int BATCH_SIZE = 200;

	/** Maximum number of example paths reported per warning about paths without a token element. */
	private static final int MAX_LOGGED_PATHS_WITHOUT_TOKEN_ELEMENT = 10;

	/** Input */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	/** Changes that were detected since the last run. */
	@DeltaSource(LineCoverageTempIndex.class)
	private KeyDelta coverageDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageTempIndex coverageTempIndex;

	/** The index into which the adjusted line coverage is merged. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageIndex coverageIndex;

	/* The cache to use for querying the token element index. */
	private TokenElementIndexCache tokenElementIndexCache;

	@Override
	public void execute() throws Exception {
		// Only added or changed keys are adjusted and merged; deleted keys are removed from the
		// coverage index after all batches have run.
		List<PartitionAndPath> addedOrChanged = PartitionIndexBase.getPartitionAndPaths(
				coverageDelta.getAddedOrChangedKeysAsStrings());
		List<UniformPath> addedOrChangedPaths = CollectionUtils.map(addedOrChanged, PartitionAndPath::toUniformPath);
		// The cache is built once for all changed paths before the batches start, so parallel
		// batches share it instead of each querying the token element index.
		tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex, addedOrChangedPaths);
		// Batches run in parallel and all append to this list, so it has to be synchronized.
		List<PartitionAndPath> pathsWithoutTokenElement = Collections.synchronizedList(new ArrayList<>());

		// Each batch of up to 200 paths reads and merges its coverage independently, so the order
		// of batches does not matter.
		executeInParallelBatches(addedOrChanged, batch -> adjust(batch, pathsWithoutTokenElement), BATCH_SIZE);
		logPathsWithoutTokenElement(pathsWithoutTokenElement);

		coverageIndex.removeCoverage(PartitionIndexBase.getPartitionAndPaths(
				coverageDelta.getDeletedKeysAsStrings()));
	}

	/**
	 * Adjusts the coverage of the given batch and merges it into the coverage index. Paths without a token element are
	 * stored as uploaded and collected in the given list.
	 */
	private void adjust(List<PartitionAndPath> batch, List<PartitionAndPath> pathsWithoutTokenElement)
			throws StorageException {
		List<String> batchUniformPathStrings = CollectionUtils.map(batch, PartitionAndPath::getUniformPath);
		Map<PartitionAndPath, LineCoverageInfo> batchCoverageInfos = coverageTempIndex.getCoverageInfos(batch);
		// The returned list lines up with the batch by position; an entry is null when the path
		// has no token element.
		List<@Nullable TokenElementInfo> batchTokenElements = tokenElementIndexCache.getValues(
				batchUniformPathStrings);
		Map<String, Map<String, LineCoverageInfo>> coverageInfosToMerge = new LinkedHashMap<>();

		// Pairs each path with the token element at the same index, which relies on the cache
		// keeping the batch order.
		CollectionUtils.forEach(batch, batchTokenElements, (path, tokenElement) -> {
			LineCoverageInfo coverageInfo = batchCoverageInfos.get(path);
			if (tokenElement == null) {
				// Coverage of such a path is still merged, just without marking partially covered
				// lines.
				pathsWithoutTokenElement.add(path);
			} else {
				// Modifies the coverage info in place, so the adjusted object is the one put into
				// the merge map below.
				adjustCoverageInfo(coverageInfo, tokenElement);
			}
			// Groups the coverage by partition, then by uniform path, as the coverage index
			// expects for the merge.
			Map<String, LineCoverageInfo> partitionCoverageInfos = coverageInfosToMerge.computeIfAbsent(
					path.getPartition(), partition -> new HashMap<>());
			partitionCoverageInfos.put(path.getUniformPath(), coverageInfo);
		});
		coverageIndex.setOrMergeCoverageInfos(coverageInfosToMerge);
	}

	private static void logPathsWithoutTokenElement(List<PartitionAndPath> pathsWithoutTokenElement) {
		if (pathsWithoutTokenElement.isEmpty()) {
			return;
		}

		LOGGER.warn("Persisted the line coverage of {} paths as uploaded, without marking partially covered lines, because they have no token element. For example: {}",
				pathsWithoutTokenElement.size(), sampleOf(pathsWithoutTokenElement));
	}

	private static List<PartitionAndPath> sampleOf(List<PartitionAndPath> paths) {
		// Sorting keeps the logged sample stable across runs even though parallel batches fill the
		// list in any order.
		return paths.stream().sorted().limit(MAX_LOGGED_PATHS_WITHOUT_TOKEN_ELEMENT).toList();
	}

	/**
	 * Walks all shallow entities of the token element. For each entity with children where no child has any covered
	 * line, the fully covered lines of the entity's own tokens are replaced by partially covered ones.
	 */
	private static void adjustCoverageInfo(LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo) {
		@Nullable List<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		if (shallowEntities == null) {
			return;
		}
		// Top-level entities seed the worklist; each child is added as it is visited, so every
		// entity with children is checked once.
		Deque<ShallowEntity> worklist = new ArrayDeque<>(shallowEntities);
		while (!worklist.isEmpty()) {
			ShallowEntity work = worklist.pop();
			if (work.getChildren().isEmpty()) {
				continue;
			}
			// All children are checked and queued even after a covered one is found, because every
			// child must still be walked.
			boolean hasOnlyUncoveredChildren = true;
			for (ShallowEntity child : work.getChildren()) {
				if (!hasOnlyUncoveredLines(child, coverageInfo)) {
					hasOnlyUncoveredChildren = false;
				}
				worklist.add(child);
			}
			if (hasOnlyUncoveredChildren) {
				// Only the entity's own tokens are downgraded, never lines inside its children; a
				// line with several own tokens is checked each time, but is downgraded at most
				// once since it is no longer fully covered afterwards.
				for (UnmodifiableList<IToken> ownSegment : work.ownTokens()) {
					for (IToken token : ownSegment) {
						// For example, a token on line 0 maps to coverage line 1.
						int line = token.getLineNumber() + 1;// Token line numbers start at 0
						if (ELineCoverage.FULLY_COVERED == coverageInfo.getLineCoverage(line)) {
							coverageInfo.replaceLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true if all lines have no coverage. Otherwise false is returned. This does always loop over the full
	 * range of the passed element and should therefore only be used on direct children to not slow the process down
	 * too much. This also contains one optimization as it returns as false as soon as possible.
	 */
	private static boolean hasOnlyUncoveredLines(ShallowEntity shallowEntity, LineCoverageInfo coverageInfo) {
		// Start and end lines are inclusive, so an entity spanning lines 5 to 7 checks three
		// lines.
		for (int line = shallowEntity.getStartLine(); line <= shallowEntity.getEndLine(); line++) {
			ELineCoverage coverage = coverageInfo.getLineCoverage(line);
			// Lines with no coverage entry count as uncovered.
			if (ELineCoverage.PARTIALLY_COVERED == coverage || ELineCoverage.FULLY_COVERED == coverage) {
				return false;
			}
		}
		return true;
	}
}
