/*
 * Turns the keys that the coverage unit delta reports as added, changed or deleted into
 * partition/path pairs and processes them for the scheduling commit. Changed units go through
 * integrate in fixed-size chunks: their covered lines per file are loaded from the temp index and
 * matched against the method regions of those files. The resulting unit-to-method sets are
 * appended under the commit's timestamp. Deleted units are dropped from the coverage map and from
 * the impacted tests index, and the commit's change entry is written last.
 */
package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.report.result.processor.CoverageUnitTempIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Integrates the uploaded testwise coverage from the {@link CoverageUnitTempIndex} (the covered lines per file of each
 * coverage unit, i.e. test or execution unit) into the {@link CoverageUnitToMethodsMapIndex}: a coverage unit covers
 * all methods of the current commit with at least one covered line. The changed and deleted coverage units are
 * recorded in the {@link CoverageUnitChangeIndex}, so that merges can take them into account.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CoverageUnitIntegrator extends ChangeProcessorAnalysisStep {

	/** The changes of the uploaded coverage units (keys are partition and coverage unit path). */
	@DeltaSource(CoverageUnitTempIndex.class)
	private KeyDelta coverageUnitDelta;

	/**
	 * Read only for the covered lines of the changed units; this step never writes to it.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CoverageUnitTempIndex coverageUnitTempIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/**
	 * Writable because integrate can hand out new method ids and stores them back.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitChangeIndex coverageUnitChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	@Override
	public void execute() throws StorageException {
		List<PartitionAndPath> changedUnits = PartitionIndexBase
				.getPartitionAndPaths(coverageUnitDelta.getAddedOrChangedKeysAsStrings());
		List<PartitionAndPath> deletedUnits = PartitionIndexBase
				.getPartitionAndPaths(coverageUnitDelta.getDeletedKeysAsStrings());
		// A commit with an empty delta gets no change entry at all, so
		// CoverageUnitChangeIndex.getEntries yields null for it.
		if (changedUnits.isEmpty() && deletedUnits.isEmpty()) {
			return;
		}

		long timestamp = getSchedulingCommit().getTimestamp();
		// Lists.partition yields consecutive sublists of at most MAX_TEST_CHUNKS units, the last
		// possibly shorter, which bounds the coverage loaded per integrate call.
		for (List<PartitionAndPath> chunk : Lists.partition(changedUnits,
				TestsToMethodsMappingUpdateStrategyBase.MAX_TEST_CHUNKS)) {
			integrate(chunk, timestamp);
		}
		if (!deletedUnits.isEmpty()) {
			coverageUnitToMethodsMapIndex.deleteCoverageUnits(deletedUnits);
			impactedTestsIndex.removeImpactedTests(deletedUnits);
		}
		// The entry lists every changed unit, including units skipped in integrate because the
		// temp index had no coverage for them.
		coverageUnitChangeIndex.setEntry(getSchedulingCommit(),
				new CoverageUnitChangeEntry(new HashSet<>(changedUnits), new HashSet<>(deletedUnits)));
	}

	/** Maps the coverage of the given coverage units to methods and stores it. */
	private void integrate(List<PartitionAndPath> coverageUnits, long timestamp) throws StorageException {
		Map<PartitionAndPath, MultiFileRangeCoverageInfo> coverage = coverageUnitTempIndex
				.getCoverageInfos(coverageUnits);

		// Removes files covered by several units while keeping a fixed order; files whose covered
		// lines are empty are left out, so their methods are never loaded.
		Set<UniformPath> coveredFiles = new LinkedHashSet<>();
		for (MultiFileRangeCoverageInfo info : coverage.values()) {
			for (Map.Entry<String, CompactLines> fileCoverage : info.getCoverage().entrySet()) {
				if (!fileCoverage.getValue().isEmpty()) {
					coveredFiles.add(UniformPath.parse(fileCoverage.getKey()));
				}
			}
		}
		List<UniformPath> files = new ArrayList<>(coveredFiles);
		// Keyed by the path string because each unit's coverage map uses file strings as keys, and
		// the loop below looks them up directly.
		Map<String, List<AssociatedMethodInfo>> methodsByFile = new HashMap<>();
		for (AssociatedMethodInfo method : methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(files)) {
			methodsByFile.computeIfAbsent(method.getUniformPath().toString(), ignored -> new ArrayList<>())
					.add(method);
		}
		MethodIdMap methodIds = methodIdIndex.getAllMappingsFor(files);

		SetMap<PartitionAndPath, MethodId> coveredMethods = new SetMap<>();
		for (PartitionAndPath unit : coverageUnits) {
			MultiFileRangeCoverageInfo info = coverage.get(unit);
			// A unit from the delta may be missing from the loaded coverage; it is then neither
			// mapped nor stored in this chunk.
			if (info == null) {
				continue;
			}
			// units without covered methods are stored, too, so that their old coverage is replaced
			coveredMethods.addAll(unit, new HashSet<>());
			info.getCoverage().forEach((file, lines) -> {
				for (AssociatedMethodInfo method : methodsByFile.getOrDefault(file, List.of())) {
					LineBasedRegion region = method.getLineBasedRegion();
					if (lines.containsAny(region.getStart(), region.getEnd())) {
						coveredMethods.add(unit, methodIds.getOrInsertMethodLocation(method.getLocation()));
					}
				}
			});
		}
		// Persists the ids that getOrInsertMethodLocation handed out before the coverage that
		// refers to them is appended.
		methodIdIndex.storeUpdatedMappings(methodIds);
		// Registers the partition of every unit in the chunk, including units without covered
		// methods.
		coverageUnitToMethodsMapIndex
				.addPartitions(CollectionUtils.mapToSet(coverageUnits, PartitionAndPath::getPartition));
		coverageUnitToMethodsMapIndex.appendCoverageInfos(timestamp, coveredMethods);
	}
}
