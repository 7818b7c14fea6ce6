package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/** Persists the results of a clone detection into the respective indexes. */
public class CloneDetectionResultSynchronizer {

	/** The category for all findings persisted by this synchronizer. */
	public static final String FINDINGS_CATEGORY = "Redundancy";

	/** Finding group for clone findings. */
	public static final String FINDING_GROUP = "Clones";

	/** Limit at which we stop adding more sibling locations to a finding. */
	private static final int MAX_CLONE_SIBLINGS = 16;

	/** Name of the property for the number of clone instances. */
	public static final String INSTANCES_PROPERTY = "Instances";

	/** Name of the property for the length of the clone measured in units. */
	public static final String LENGTH_PROPERTY = "Length";

	/** Name of the property for the amount of gaps in this clone. */
	public static final String GAPS_PROPERTY = "Gaps";

	/** The clone findings within {@link FindingsIndex}. */
	private static final String CLONE_FINDINGS_PARTITION = "clones";

	/** The units metric partition. */
	private static final String UNITS_PARTITION = "units";

	/** The cloned units metric partition. */
	private static final String CLONED_UNITS_PARTITION = "cloned-units";

	/** The clone list index to insert the list of clones into. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneListIndex cloneListIndex;

	/** The index of clone classes. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneClassIndex cloneClassIndex;

	/** The findings index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The schema for our findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The metrics index for the units and cloned units metrics. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** Stores the ids of all clone classes to reduce calculation overhead for large clone classes. */
	private final Map<CloneClass, String> cloneClassIds = new IdentityHashMap<>();

	/**
	 * We need to maintain a list of the new clone classes to store them in the index. This pair list maps each clone
	 * class id to its clone class.
	 */
	private final PairList<String, CloneClassInfo> newCloneClassValues = new PairList<>();

	/**
	 * Persists the clones, findings and metrics from the clone detection result, based on the given element delta.
	 */
	public void persistDetectionResults(CloneDetectionResult cloneDetectionResult, KeyDelta cloneElementDelta)
			throws StorageException {
		// Clones and findings are written before the metrics.
		persistClonesAndFindings(cloneDetectionResult, cloneElementDelta);
		persistMetrics(cloneDetectionResult, cloneElementDelta);
	}

	/**
	 * Persists the clones and the corresponding findings, based on the changed and deleted keys of the delta.
	 */
	private void persistClonesAndFindings(CloneDetectionResult cloneDetectionResult, KeyDelta cloneElementDelta)
			throws StorageException {

		// Every added or changed path gets an entry, even an empty one, so its previous clones and
		// findings are replaced.
		PairList<String, ArrayList<CloneInfo>> newCloneListValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCloneFindingValues = new PairList<>();

		for (String uniformPath : cloneElementDelta.getAddedOrChangedKeysAsStrings()) {
			List<Clone> clones = cloneDetectionResult.getClones(uniformPath);
			newCloneListValues.add(uniformPath, convertClones(clones));
			newCloneFindingValues.add(uniformPath, convertToFindings(clones));
		}

		if (!newCloneListValues.isEmpty()) {
			cloneListIndex.setValues(newCloneListValues);
		}

		// This list is filled only as a side effect of convertClones in the loop above, so this
		// write must follow it.
		if (!newCloneClassValues.isEmpty()) {
			cloneClassIndex.setValues(newCloneClassValues);
		}

		if (!newCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CLONE_FINDINGS_PARTITION, newCloneFindingValues, findingsSchemaIndex
					.getFindingsSchema());
		}

		// Only clone lists and findings of deleted paths are removed; clone class entries are left
		// as they are.
		if (!cloneElementDelta.getDeletedKeys().isEmpty()) {
			cloneListIndex.removeValues(cloneElementDelta.getDeletedKeysAsStrings());
			findingsIndex.removeFindings(CLONE_FINDINGS_PARTITION, cloneElementDelta.getDeletedKeysAsStrings());
		}

	}

	/** Converts the given clones to a sorted list of {@link CloneInfo}s. */
	private ArrayList<CloneInfo> convertClones(List<Clone> clones) {
		ArrayList<CloneInfo> result = new ArrayList<>();
		for (Clone clone : clones) {
			result.add(convertClone(clone));
		}
		Collections.sort(result);

		return result;
	}

	/** Converts a single {@link Clone}. */
	private CloneInfo convertClone(Clone clone) {
		String cloneClassId = getOrCreateCloneClassId(clone.getCloneClass());
		return new CloneInfo(clone.getUniformPath(), clone.getLocation().getRawStartLine(), clone.getLocation()
				.getRawEndLine(), clone.getLengthInUnits(), cloneClassId);
	}

	/**
	 * Retrieves the id for a given clone class or calculates it. The ids are generated from the uniform paths and
	 * locations.
	 */
	private String getOrCreateCloneClassId(CloneClass cloneClass) {
		// The identity map computes each clone class object once, no matter how many of its clones
		// are converted.
		String cloneClassId = cloneClassIds.get(cloneClass);
		if (cloneClassId != null) {
			return cloneClassId;
		}

		List<String> cloneDescriptions = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			// Each clone is described as "path:start:end", e.g. "src/A.java:10:25". The id depends
			// on the order getClones returns.
			cloneDescriptions.add(clone.getUniformPath() + ":" + clone.getLocation().getRawStartLine() + ":"
					+ clone.getLocation().getRawEndLine());
		}

		cloneClassId = Digester.createMD5Digest(cloneDescriptions);
		// The id is cached before the class info is built, because convertClone below calls back
		// into this method for the same class and must hit the cache instead of recursing.
		cloneClassIds.put(cloneClass, cloneClassId);

		CloneClassInfo cloneClassInfo = new CloneClassInfo();
		for (Clone clone : cloneClass.getClones()) {
			cloneClassInfo.addClone(convertClone(clone));
		}
		cloneClassInfo.sortClones();
		// Thanks to the cache, each clone class object is added at most once per synchronizer
		// instance.
		newCloneClassValues.add(cloneClassId, cloneClassInfo);

		return cloneClassId;
	}

	/** Converts all clones of the list into findings. */
	private static ArrayList<IndexFinding> convertToFindings(List<Clone> clones) {
		return new ArrayList<>(CollectionUtils.map(clones, CloneDetectionResultSynchronizer::convertToFinding));
	}

	/** Constructs a finding from the given clone. */
	private static IndexFinding convertToFinding(Clone clone) {
		String message = "Clone with " + clone.getCloneClass().size() + " instances of length "
				+ clone.getLengthInUnits();
		IndexFinding finding = new IndexFinding(FINDING_GROUP, FINDINGS_CATEGORY, message, clone.getLocation());

		// The instance count includes the clone the finding is about.
		finding.setProperty(INSTANCES_PROPERTY, clone.getCloneClass().size());
		finding.setProperty(LENGTH_PROPERTY, clone.getLengthInUnits());
		finding.setProperty(GAPS_PROPERTY, clone.gapCount());

		int siblingCount = 0;
		for (Clone sibling : clone.getCloneClass().getClones()) {
			// The clone itself is skipped by equals, so it is never listed as its own sibling.
			if (sibling.equals(clone)) {
				continue;
			}
			finding.addSiblingLocation(sibling.getLocation());
			siblingCount++;
			// At most MAX_CLONE_SIBLINGS locations are attached; a class of 20 instances lists 16
			// of its 19 siblings.
			if (siblingCount >= MAX_CLONE_SIBLINGS) {
				break;
			}
		}

		return finding;
	}

	/** Persists two metrics regarding the amount of units and cloned units. */
	private void persistMetrics(CloneDetectionResult cloneDetectionResult, KeyDelta cloneElementDelta)
			throws StorageException {
		// Both metric partitions of deleted paths are removed before new values are written.
		if (!cloneElementDelta.getDeletedKeys().isEmpty()) {
			metricsIndex.removeEntries(cloneElementDelta.getDeletedKeysAsStrings(), UNITS_PARTITION,
					CLONED_UNITS_PARTITION);

		}

		PairList<String, Double> unitsValues = new PairList<>();
		PairList<String, Double> clonedUnitsValues = new PairList<>();

		for (String uniformPath : cloneElementDelta.getAddedOrChangedKeysAsStrings()) {
			unitsValues.add(uniformPath, (double) cloneDetectionResult.getUnitCount(uniformPath));
			clonedUnitsValues.add(uniformPath, (double) calculateCloneUnits(cloneDetectionResult.getClones(uniformPath)));
		}

		// The value lists and partition names are matched by position, so their order must agree.
		metricsIndex.setValues(Arrays.asList(unitsValues, clonedUnitsValues),
				Arrays.asList(UNITS_PARTITION, CLONED_UNITS_PARTITION));
	}

	/** Calculates the amount of units covered by these clones. */
	private static int calculateCloneUnits(List<Clone> clones) {
		// A null or empty clone list yields 0 cloned units.
		if (CollectionUtils.isNullOrEmpty(clones)) {
			return 0;
		}

		RegionSet regions = new RegionSet();
		for (Clone clone : clones) {
			// Region ends are inclusive: a clone starting at unit 10 with length 5 covers units 10
			// through 14.
			regions.add(new Region(clone.getStartUnitIndexInElement(), clone.getStartUnitIndexInElement()
					+ clone.getLengthInUnits() - 1));
		}
		return regions.getPositionCount();
	}
}
