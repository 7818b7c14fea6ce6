package org.solmerio.engine.index.findings;

import com.melnevo.core.findings.FindingsSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Basic methods and relations in a findings index independent of index key type
 * (other findings indices may index the same findings but with keys relative to
 * a version of a file or similar).
 */
public abstract class FindingsIndexBase extends PartitionedIndexBase<ArrayList<IndexFinding>> {

	/**
	 * Constructor.
	 * 
	 * @param store
	 *            The associated store for the index.
	 */
	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Sets all findings for the given uniform path in the given partition.
	 * Includes validation that the given findings' locations match the given
	 * uniform path. Also adapts the findings using the given findings schema.
	 * Does not log findings dropped using the given findings schema.
	 * 
	 * @param uniformPath
	 *            the uniform path to set findings for.
	 * @param findings
	 *            the list of findings (all findings must have location with the
	 *            same uniform path as given).
	 * @param findingsSchema
	 *            schema to be used for work with the findings (including
	 *            findings from other indices like the annotation index).
	 *            Findings may be removed or changed according to this schema.
	 * @param partition
	 *            the partition to set the findings in.
	 */
	public void setFindings(String partition, String uniformPath, ArrayList<IndexFinding> findings,
			FindingsSchema findingsSchema) throws StorageException {

		// Every finding must carry this uniform path; otherwise the assertion fails before
		// anything is written.
		checkValidLocation(uniformPath, findings);
		// Passing null for the counter means dropped findings are not counted.
		setValues(partition, PairList.from(uniformPath, adaptFindings(findings, findingsSchema, null)));
	}

	/**
	 * Sets all findings at multiple uniform paths in the given partition. Also
	 * adapts the findings using the given findings schema. Returns a
	 * {@link CounterSet} listing the number of findings (for each finding type)
	 * that were not added because they were ignored according to the given
	 * {@link FindingsSchema}.
	 * 
	 * @param findings
	 *            the findings grouped by uniform path, each finding must have
	 *            location with uniform path for which they were stored .
	 * @param findingsSchema
	 *            schema to be used for work with the findings (including
	 *            findings from other indices like the annotation index).
	 *            Findings may be removed or changed according to this schema.
	 * @param partition
	 *            the partition to set the findings in.
	 */
	public CounterSet<String> setFindings(String partition, PairList<String, ArrayList<IndexFinding>> findings,
			FindingsSchema findingsSchema) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> adaptedFindings = new PairList<>(findings.size());
		CounterSet<String> droppedFindingTypes = new CounterSet<>();
		for (int i = 0; i < findings.size(); i++) {
			String uniformPath = findings.getFirst(i);
			checkValidLocation(uniformPath, findings.getSecond(i));
			// Drop counts from all paths add up in the one shared counter set.
			adaptedFindings.add(uniformPath, adaptFindings(findings.getSecond(i), findingsSchema, droppedFindingTypes));
		}
		setValues(partition, adaptedFindings);
		return droppedFindingTypes;
	}

	/**
	 * Set all findings for the provided uniform path. Overwrites all findings
	 * previously stored for the provided uniform paths. Also removes the stored
	 * findings for path which have an empty list as findings. Also adapts the
	 * findings using the given findings schema. Does not log findings dropped
	 * using the given findings schema.
	 * 
	 * @param findingsWithPartition
	 *            the findings map from partition to a map of uniform paths to
	 *            list of IndexFinding.
	 * @param findingsSchema
	 *            schema to be used for work with the findings (including
	 *            findings from other indices like the annotation index).
	 *            Findings may be removed or changed according to this schema.
	 */
	public void setFindings(
			Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition,
			FindingsSchema findingsSchema) throws StorageException {
		Map<String, Map<String, ArrayList<IndexFinding>>> adaptedFindingsWithPartition = new HashMap<>(
				findingsWithPartition.size());
		Set<PartitionAndPath> partitionAndPathsToRemove = new HashSet<>();
		for (Entry<String, Map<String, ArrayList<IndexFinding>>> entry : findingsWithPartition.entrySet()) {
			String partition = entry.getKey();
			Map<String, ArrayList<IndexFinding>> findings = entry.getValue();
			Map<String, ArrayList<IndexFinding>> adaptedFindings = new HashMap<>(findings.size());
			// The findings are regrouped by the path in their own location rather than by the map
			// keys. The check below therefore always passes, and findings filed under a different
			// key are stored under their location path.
			for (Entry<String, List<IndexFinding>> uniformPathAndFindings : groupByLocationPath(
					findings.values()).entrySet()) {
				String uniformPath = uniformPathAndFindings.getKey();
				checkValidLocation(uniformPath, uniformPathAndFindings.getValue());
				adaptedFindings.put(uniformPath,
						adaptFindings(uniformPathAndFindings.getValue(), findingsSchema, null));
			}
			adaptedFindingsWithPartition.put(partition, adaptedFindings);
			// An empty list under a path means that path's stored findings are removed. This runs
			// against the original map, because empty lists produce no group at all.
			findings.forEach((uniformPath, findingsForPath) -> {
				if (findingsForPath.isEmpty()) {
					partitionAndPathsToRemove.add(new PartitionAndPath(partition, uniformPath));
				}
			});
		}
		// The removal comes after the write. If a path had an empty list and also appears as the
		// location of other findings, that path ends up removed.
		setValues(adaptedFindingsWithPartition);
		removeFindings(partitionAndPathsToRemove);
	}

	/** Groups the given findings by their uniform path in the findings location. */
	private Map<String, List<IndexFinding>> groupByLocationPath(
			Collection<ArrayList<IndexFinding>> findings) {
		return findings.stream().flatMap(Collection::stream)
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));
	}

	/**
	 * Checks that the given list of findings are stored with the specified
	 * location path.
	 */
	private static void checkValidLocation(String uniformPath, Collection<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			CCSMAssert.isTrue(uniformPath.equals(finding.getLocation().getUniformPath()), "Expected location of "
					+ "finding to be " + uniformPath + ", but was: " + finding.getLocation().getUniformPath());
		}
	}

	/**
	 * Adapts the given findings using the given findings schema. Returns the
	 * adapted list of findings. Also fills the given counter set with the
	 * number of findings for each finding type that were not added because they
	 * were ignored according to the given {@link FindingsSchema}.
	 */
	private static ArrayList<IndexFinding> adaptFindings(List<IndexFinding> findings,
			FindingsSchema findingsSchema, CounterSet<String> droppedFindingTypes) {
		if (findingsSchema == null) {
			// This sorts the caller's list in place, and the copy returned is also sorted. The
			// getters document this order.
			Collections.sort(findings, IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
			return new ArrayList<>(findings);
		}
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			IndexFinding adaptedFinding = findingsSchema.adaptFinding(finding);
			// A null result from the schema means the finding is dropped.
			if (adaptedFinding != null) {
				result.add(adaptedFinding);
			} else if (droppedFindingTypes != null) {
				droppedFindingTypes.inc(finding.getTypeId());
			}
		}
		Collections.sort(result, IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		return result;
	}

	/** Removes findings for the given paths from the given partitions */
	public void removeFindings(Collection<PartitionAndPath> partitionsAndUniformPaths)
			throws StorageException {
		removeValues(partitionsAndUniformPaths);
	}

	/**
	 * Removes all findings for the given uniform paths from the given
	 * partition.
	 * 
	 * @param partition
	 *            the partition to remove the findings from.
	 */
	public void removeFindings(String partition, List<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/**
	 * Removes all uniform paths in the given partitions and all their
	 * corresponding findings.
	 */
	public void removeFindings(List<String> partitions) throws StorageException {
		removeValues(partitions);
	}

	/**
	 * Removes all findings for the given uniform paths from all partitions.
	 */
	public void removeFindingsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		removeEntriesFromAllPartitions(uniformPaths);
	}

	/**
	 * @return uniform paths and all available findings, merged over all
	 *         partitions.
	 */
	public PairList<String, List<IndexFinding>> getAllUniformPathsAndFindings() throws StorageException {
		Map<String, List<IndexFinding>> findingsByUniformPath = new HashMap<>();

		// The same uniform path in several partitions gets one merged list; there is no
		// de-duplication.
		getAllEntries().forEach((partitionAndPath, findings) -> findingsByUniformPath
				.computeIfAbsent(partitionAndPath.getUniformPath(), x -> new ArrayList<>()).addAll(findings));

		return new PairList<>(findingsByUniformPath);
	}

	/**
	 * Retrieves the findings for the given uniform path sorted according to
	 * {@link IndexFinding#STABLE_INDEX_FINDING_COMPARATOR}.
	 */
	public ArrayList<IndexFinding> getFindings(String partition, String uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/**
	 * @return all uniform paths and their findings sorted according to
	 *         {@link IndexFinding#STABLE_INDEX_FINDING_COMPARATOR}, that belong
	 *         to the given partition.
	 */
	public PairList<String, ArrayList<IndexFinding>> getFindingsInPartition(String partition)
			throws StorageException {
		return getUniformPathsAndEntries(partition);
	}

	/**
	 * Retrieves the findings for the given keys from the given partition,
	 * sorted according to {@link IndexFinding#STABLE_INDEX_FINDING_COMPARATOR}.
	 */
	public List<ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/**
	 * Retrieves the findings for the given keys from the given partition,
	 * sorted according to {@link IndexFinding#STABLE_INDEX_FINDING_COMPARATOR}.
	 */
	public List<ArrayList<IndexFinding>> getFindingsForUniformPath(String partition,
			List<UniformPath> uniformPaths) throws StorageException {
		return getFindings(partition, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

}
