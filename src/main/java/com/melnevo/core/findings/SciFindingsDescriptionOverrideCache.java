package com.melnevo.core.findings;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Remembers, per SAP system, the SCI checks for which the system has no documentation, so that it is not asked again.
 */
public class SciFindingsDescriptionOverrideCache extends StorageCacheBase {

	/** The checks without documentation by SAP system id. */
	private final SetMap<String, String> checksWithoutDescription = new SetMap<>();

	/** Whether the SAP system is known to have no documentation for the check. */
	public boolean hasNoDescription(String sapSystemId, String checkId) {
		return checksWithoutDescription.contains(sapSystemId, checkId);
	}

	/** Remembers that the SAP system has no documentation for the check. */
	public void markAsWithoutDescription(String sapSystemId, String checkId) {
		checksWithoutDescription.add(sapSystemId, checkId);
	}

	/** Forgets the given checks of the SAP system; returns whether any was remembered. */
	public boolean removeCachedDescriptions(String sapSystemId, Set<String> checkIds) {
		boolean removed = false;
		for (String checkId : new HashSet<>(checkIds)) {
			removed |= checksWithoutDescription.remove(sapSystemId, checkId);
		}
		return removed;
	}

	@Override
	public void invalidateThreadSafe() {
		checksWithoutDescription.clear();
	}
}
