package com.melnevo.index.tracking.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Branched index of the tracked (alive) findings of the analyzed commit, keyed by the uniform path of their primary
 * location. Filled by the findings tracker.
 */
@Index(name = "tracked-findings", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED }, valueClasses = {
		ArrayList.class, TrackedFinding.class })
public class TrackedFindingsIndex extends SerializationBasedValueIndexBase<ArrayList<TrackedFinding>>
		implements IProjectIndex {

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the findings of the given uniform paths in their order, an empty list for paths without findings. The
	 * lists are the stored array lists.
	 */
	@SuppressWarnings("unchecked")
	public <L extends List<TrackedFinding>> List<L> getFindings(List<UniformPath> uniformPaths)
			throws StorageException {
		return (List<L>) (List<?>) CollectionUtils.map(getValuesForUniformPaths(uniformPaths),
				findings -> findings == null ? new ArrayList<TrackedFinding>() : findings);
	}

	/** Returns the findings of the given uniform path (empty if it has none). */
	public List<TrackedFinding> getFindings(String uniformPath) throws StorageException {
		ArrayList<TrackedFinding> findings = getValue(uniformPath);
		if (findings == null) {
			return Collections.emptyList();
		}
		return findings;
	}

	/** Returns the findings of all paths at or below the given uniform path. */
	public Map<UniformPath, List<TrackedFinding>> getFindingsWithKeyPrefix(UniformPath uniformPath)
			throws StorageException {
		String prefix = uniformPath.toString();
		Map<UniformPath, List<TrackedFinding>> result = new LinkedHashMap<>();
		PairList<String, ArrayList<TrackedFinding>> entries = getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); i++) {
			String key = entries.getFirst(i);
			if (prefix.isEmpty() || key.equals(prefix) || prefix.endsWith("/") || key.startsWith(prefix + "/")) {
				result.put(UniformPath.parse(key), entries.getSecond(i));
			}
		}
		return result;
	}

	/** Stores the findings of the given paths; paths with an empty list are removed. */
	public void setFindings(PairList<String, ArrayList<TrackedFinding>> findingsByPath) throws StorageException {
		PairList<String, ArrayList<TrackedFinding>> toSet = new PairList<>();
		List<String> toRemove = new ArrayList<>();
		findingsByPath.forEach((path, findings) -> {
			if (findings.isEmpty()) {
				toRemove.add(path);
			} else {
				toSet.add(path, findings);
			}
		});
		setValues(toSet);
		if (!toRemove.isEmpty()) {
			removeValues(toRemove);
		}
	}
}
