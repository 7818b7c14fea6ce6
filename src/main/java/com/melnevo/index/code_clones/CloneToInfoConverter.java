package com.melnevo.index.code_clones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

/**
 * Converts {@link Clone}s to the {@link CloneInfo}s stored in the clone list index. Registers the
 * {@link CloneClassInfo}s of the clone classes of converted clones in the given map (by class id), which may be shared
 * by converters running in parallel.
 */
public class CloneToInfoConverter {

	/** The clone class infos by id (shared, synchronized on itself). */
	private final Map<String, CloneClassInfo> cloneClassInfos;

	/** Caches the ids of the converted clone classes. */
	private final Map<CloneClass, String> cloneClassIds = new IdentityHashMap<>();

	public CloneToInfoConverter(Map<String, CloneClassInfo> cloneClassInfos) {
		this.cloneClassInfos = cloneClassInfos;
	}

	/** Converts the clones (sorted by position) and registers their classes. */
	public ArrayList<CloneInfo> convertClones(List<Clone> clones) {
		ArrayList<CloneInfo> infos = new ArrayList<>(clones.size());
		for (Clone clone : clones) {
			CloneClass cloneClass = clone.getCloneClass();
			String cloneClassId = cloneClass == null ? "" : registerCloneClass(cloneClass);
			infos.add(toInfo(clone, cloneClassId));
		}
		Collections.sort(infos);
		return infos;
	}

	/** Registers the info of the clone class (if not done yet) and returns its id. */
	private String registerCloneClass(CloneClass cloneClass) {
		String id = cloneClassIds.get(cloneClass);
		if (id != null) {
			return id;
		}
		String newId = cloneClass.computeId();
		cloneClassIds.put(cloneClass, newId);
		List<CloneInfo> infos = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			infos.add(toInfo(clone, newId));
		}
		Collections.sort(infos);
		synchronized (cloneClassInfos) {
			cloneClassInfos.putIfAbsent(newId, new CloneClassInfo(newId, cloneClass.getNormalizedLength(), infos));
		}
		return newId;
	}

	private static CloneInfo toInfo(Clone clone, String cloneClassId) {
		return new CloneInfo(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
				clone.getLocation().getRawEndLine(), clone.getLengthInUnits(), cloneClassId);
	}
}
