package com.melnevo.core.analysis.configuration.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;

/**
 * Read access to the current version of the analysis profiles, which are stored with their version history in the
 * {@link AnalysisProfileVersionedIndex}. It inherits the index annotation and therefore opens the same store; only
 * {@link AnalysisProfileVersionedIndex} is registered in the global schema.
 */
public class AnalysisProfileIndex extends AnalysisProfileVersionedIndex {

	/** Constructor. */
	public AnalysisProfileIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the current versions of the profiles with the given names.
	 *
	 * @param skipMissing whether names without profile are skipped (else they fail)
	 */
	public List<AnalysisProfile> getProfiles(Collection<String> analysisProfileNames, boolean skipMissing)
			throws StorageException {
		List<AnalysisProfile> profiles = new ArrayList<>();
		for (String name : analysisProfileNames) {
			AnalysisProfile profile = getProfile(name);
			if (profile != null) {
				profiles.add(profile);
			} else if (!skipMissing) {
				throw new StorageException("No analysis profile named " + name);
			}
		}
		return profiles;
	}

	/** Returns the current versions of all analysis profiles. */
	public List<AnalysisProfile> getAllProfiles() throws StorageException {
		List<AnalysisProfile> profiles = new ArrayList<>();
		for (AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history : getAllHistories()) {
			profiles.add(history.getProfile());
		}
		return profiles;
	}

	/**
	 * Deletes the analysis profile with the given name. Must only be called after the profile's version history
	 * (and with it the permissions on the profile) has been deleted, as the profile then no longer exists in the
	 * history; this removes what remains of it.
	 */
	public void deleteAfterHistoryHasBeenDeleted(String analysisProfileName) throws StorageException {
		removeValue(analysisProfileName);
	}
}
