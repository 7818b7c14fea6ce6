/*
 * Returns the stored JSON of every saved edit version of a named analysis profile, read from the
 * global versioned profile index in the order getAllVersions yields them. If the index cannot be
 * opened or the profile has no history, the result is an immutable empty list.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;

import com.melnevo.migration.spi.IAnalysisProfileHistoryProvider;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class AnalysisProfileHistoryProvider implements IAnalysisProfileHistoryProvider {

	@Override
	public List<String> getProfileJsonHistory(GlobalStorageSystem globalStorageSystem, String profileName) throws StorageException {
		AnalysisProfileVersionedIndex versionedIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		if (versionedIndex == null) {
			return List.of();
		}
		AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history = versionedIndex.getAnalysisProfileVersionHistory(profileName);
		if (history == null) {
			return List.of();
		}
		List<String> profileJsonHistory = new ArrayList<>();
		for (AnalysisProfileVersionedIndex.AnalysisProfileEditVersion editVersion : history.getAllVersions()) {
			String json = editVersion.analysisProfileAsJSON();
			// Versions without JSON are dropped, so the list can be shorter than the version
			// history.
			if (json != null) {
				profileJsonHistory.add(json);
			}
		}
		return profileJsonHistory;
	}
}
