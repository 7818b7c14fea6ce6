package org.solmerio.engine.index.configuration.indexes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileEditVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileHistoryVersionComparison;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This index stores analysis profiles and versions these.
 */
@Index(name = AnalysisProfileVersionedIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class AnalysisProfileVersionedIndex extends SerializationBasedValueIndex<AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory>
		implements IGlobalIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "analysis-profile-versions";

	/** User name used when the system alters a profile. */
	public static final String SYSTEM_NAME = "[System]";

	/**
	 * The default comment to be added, when an analysis profile is imported.
	 */
	public static final String PROFILE_IMPORTED = "Analysis Profile imported";

	/**
	 * The default comment to be added, when a new analysis profile is newly created.
	 */
	public static final String PROFILE_CREATED = "Analysis Profile created";

	/**
	 * The default comment to be added for a default profile.
	 */
	public static final String DEFAULT_PROFILE = "Default Profile";

	/**
	 * The default comment to be added, when an analysis profile is updated by the system.
	 */
	public static final String SYSTEM_PROFILE_UPDATE = "Profile updated by System";

	/**
	 * The default comment to be added, when an analysis profile is updated by the system because newly available
	 * checks were added.
	 */
	public static final String SYSTEM_PROFILE_UPDATE_NEW_CHECKS = "Profile updated by System (Newly available checks" +
			" added)";

	/** Constructor */
	public AnalysisProfileVersionedIndex(IStore store) {
		super(store);
	}

	/** Retrieve all stored analysis profile histories */
	public List<AnalysisProfileVersionHistory> getAllHistories() throws StorageException {
		// Returns only the histories, with the profile names that key them dropped; each history
		// still carries its name in analysisProfileName.
		return getAllEntries().extractSecondList();
	}

	/**
	 * Gets the latest version for the analysis profile of the given profile key. If no analysis profile with
	 * the given key exists, null is returned.
	 */
	public @Nullable AnalysisProfile getProfile(String analysisProfileName) throws StorageException {
		// The index is keyed by profile name, so this lookup is also how the other methods decide
		// whether a history already exists.
		AnalysisProfileVersionHistory profileVersionHistory = getValue(analysisProfileName);
		if (profileVersionHistory == null) {
			return null;
		} else {
			return profileVersionHistory.getProfile();
		}
	}

	/** Returns the version history of the analysis profile of the given name, or null if there is none. */
	public @Nullable AnalysisProfileVersionHistory getAnalysisProfileVersionHistory(String analysisProfileName)
			throws StorageException {
		return getValue(analysisProfileName);
	}

	/** Stores the version history of the analysis profile of the given name. */
	public void setAnalysisProfileVersionHistory(String analysisProfileName, AnalysisProfileVersionHistory history)
			throws StorageException {
		setValue(analysisProfileName, history);
	}

	/** Removes the version history of the analysis profile of the given name. */
	public void removeAnalysisProfileVersionHistory(String analysisProfileName) throws StorageException {
		removeValue(analysisProfileName);
	}

	/**
	 * This record holds the information about a version history of a specific analysis profile. It contains
	 * all version edits through the history.
	 *
	 * @param analysisProfileName The corresponding analysis profile
	 * @param history The history of analysis profile edits (implemented here by a {@link List})
	 */
	@IndexValueClass(containedInBackup = true)
	public record AnalysisProfileVersionHistory(String analysisProfileName, List<AnalysisProfileEditVersion> history)
			implements Serializable {

		/**
		 * The new version number is the current list size, so versionNumber always equals the
		 * entry's position in history. Removing or reordering entries would break
		 * getProfileForVersionNumber and updateAnalysisProfileEditVersion, which both index by
		 * that number.
		 */
		private void addVersion(long lastEdited, String editedBy, String editComment, String analysisProfileAsJSON) {
			history.add(
					new AnalysisProfileEditVersion(history.size(), lastEdited, editedBy, editComment,
							analysisProfileAsJSON));
		}

		/**
		 * Returns the list of all the {@link AnalysisProfile}s corresponding
		 * to {@link AnalysisProfileEditVersion}s in the history.
		 */
		public List<AnalysisProfile> getProfiles() throws StorageException {
			List<AnalysisProfile> profiles = new ArrayList<>();
			for (AnalysisProfileEditVersion profileVersion : history) {
				profiles.add(fromJson(profileVersion.analysisProfileAsJSON, analysisProfileName));
			}
			return profiles;
		}

		/**
		 * Returns the most recent version of an analysis profile in the version history.
		 */
		public AnalysisProfileEditVersion getLatestVersion() {
			// Throws if the history is empty. Histories built here always start with one version,
			// so the list is never empty through this class.
			return history.get(history.size() - 1);
		}

		/**
		 * Returns all version of an analysis profile in the version history.
		 */
		public List<AnalysisProfileEditVersion> getAllVersions() {
			return history;
		}

		/** Returns the number of the version in effect at the timestamp, or null if none existed yet. */
		public @Nullable Integer getDisplayedVersionNumber(long timestamp) {
			Integer versionNumber = null;
			for (AnalysisProfileEditVersion version : history) {
				if (version.lastEdited() <= timestamp) {
					versionNumber = version.versionNumber();
				}
			}
			return versionNumber;
		}

		/**
		 * Returns the latest version of an analysis profile in the version history.
		 */
		public AnalysisProfile getProfile() throws StorageException {
			// Every read goes through fromJson, so profiles stored under an older format version
			// are migrated to the current one on each access.
			return fromJson(getLatestVersion().analysisProfileAsJSON, analysisProfileName);
		}

		/**
		 * Returns the latest version of an analysis profile in the version history; migrations of older versions get
		 * the given storage system as context.
		 */
		public AnalysisProfile getProfile(GlobalStorageSystem globalStorageSystem) throws StorageException {
			return fromJson(getLatestVersion().analysisProfileAsJSON, analysisProfileName, globalStorageSystem);
		}

		/**
		 * Returns the version of an analysis profile in the version history for a provided version number.
		 * If no such version exists, null is returned.
		 */
		public @Nullable AnalysisProfile getProfileForVersionNumber(int versionNumber) throws StorageException {
			// Out-of-range numbers, including negatives, yield null rather than an
			// IndexOutOfBoundsException.
			if (versionNumber >= history().size() || versionNumber < 0) {
				return null;
			}
			String analysisProfileAsJSON = history().get(versionNumber).analysisProfileAsJSON();
			return fromJson(analysisProfileAsJSON, analysisProfileName);
		}

		/**
		 * Updates the analysis profile edit version identified by its numeric version to the new version
		 * received as parameter.
		 */
		public void updateAnalysisProfileEditVersion(AnalysisProfileEditVersion profileEditVersion) {
			// Replaces the entry at the position given by the version's own number, relying on
			// versionNumber matching the list index. A number at or past the list size throws.
			history().set(profileEditVersion.versionNumber, profileEditVersion);
		}
	}

	/**
	 * This record stores data for a single analysis profile version.
	 * For details see the fields.
	 *
	 * @param versionNumber         the (numerical) version number, i.e. the index of this version in the history.
	 * @param lastEdited            The timestamp when this edit was done
	 * @param editedBy              The author who edited this version or null, if unspecified.
	 * @param editComment2          String containing a short description of this version.
	 * @param analysisProfileAsJSON The analysis profile of this version in JSON format.
	 */
	@IndexValueClass(containedInBackup = true)
	public record AnalysisProfileEditVersion(@JsonProperty("versionNumber") int versionNumber,
											 @JsonProperty("lastEdited") long lastEdited, @JsonProperty("editedBy") @Nullable String editedBy,
											 @JsonProperty("editComment") @Nullable String editComment2,
											 @JsonProperty("analysisProfile") @Nullable String analysisProfileAsJSON) implements Serializable {

		/**
		 * The explicit property names keep the stored JSON keys stable. The editComment2 component
		 * is still written and read as "editComment".
		 */
		@JsonProperty("versionNumber")
		public int versionNumber() {
			return versionNumber;
		}

		@JsonProperty("lastEdited")
		public long lastEdited() {
			return lastEdited;
		}

		@JsonProperty("editedBy")
		public @Nullable String editedBy() {
			return editedBy;
		}

		@JsonProperty("editComment")
		public @Nullable String editComment2() {
			return editComment2;
		}

		@JsonProperty("analysisProfile")
		public @Nullable String analysisProfileAsJSON() {
			return analysisProfileAsJSON;
		}

	}

	/** Adds a new analysis profile edit version to the history of analysis profile with the profile key given in
	 * {@link AnalysisProfile} before, or creates a new history if this previously did not exist. If the edit
	 * does not change the analysis profile, no new version is added.
	 */
	public void addNewAnalysisProfileVersion(AnalysisProfile analysisProfile, String editedBy,
			String editComment) throws StorageException {
		// Serialise first, so a serialisation failure aborts the call before anything is read or
		// written.
		String json = toJson(analysisProfile);
		AnalysisProfileVersionHistory analysisProfileVersionHistory = getValue(analysisProfile.getName());
		if (analysisProfileVersionHistory != null) {
			// The stored latest version is round-tripped through fromJson so that both sides of
			// the comparison use the current profile format.
			String currentAnalysisProfileAsJSON = analysisProfileVersionHistory.getLatestVersion().analysisProfileAsJSON();
			AnalysisProfile currentVersion = fromJson(currentAnalysisProfileAsJSON, analysisProfile.getName());
			AnalysisProfileHistoryVersionComparison difference =
					AnalysisProfileEditVersionComparison.getAnalysisProfileComparison(currentVersion, analysisProfile);
			// Only a comparison that exists and reports no difference skips the write. A null
			// comparison counts as a change, so a version is still added.
			if (difference != null && difference.profileDifference().isEmpty()) {
				return;
			}

			// The history is changed in memory, then the whole record is written back; the change
			// does not persist without setValue.
			analysisProfileVersionHistory.addVersion(Instant.now().toEpochMilli(), editedBy, editComment, json);
			setValue(analysisProfile.getName(), analysisProfileVersionHistory);
		} else {
			setValue(analysisProfile.getName(),
					beginNewAnalysisProfileHistory(analysisProfile.getName(), Instant.now().toEpochMilli(), editedBy,
							editComment, analysisProfile));
		}
	}

	/**
	 * Updates the current (i.e. the most recent) version of the analysis profile of the given key with the
	 * new analysis profile that gets passed silently (i.e. updates the profile without adding a new version).
	 */
	public void updateCurrentProfileSilently(String analysisProfileName, AnalysisProfile analysisProfile)
			throws StorageException {
		AnalysisProfileVersionHistory versionHistory = getValue(analysisProfileName);
		if (versionHistory == null) {
			// A missing history is created here with a system author and the creation comment
			// instead of failing. The silent update therefore also serves as the first insert.
			setValue(analysisProfileName,
					beginNewAnalysisProfileHistory(analysisProfileName, DateTimeUtils.millisNow(), SYSTEM_NAME,
							PROFILE_CREATED, analysisProfile));
			return;
		}

		AnalysisProfileEditVersion latestVersion = versionHistory.getLatestVersion();
		// Keeps the number, timestamp, author and comment of the latest version and swaps only the
		// profile JSON, so the history shows no new edit.
		AnalysisProfileEditVersion updatedVersion = new AnalysisProfileEditVersion(latestVersion.versionNumber,
				latestVersion.lastEdited, latestVersion.editedBy, latestVersion.editComment2,
				toJson(analysisProfile));

		// Replacing the last element keeps the list size, so the version numbers of all other
		// entries stay aligned with their positions.
		versionHistory.history.remove(versionHistory.history.size() - 1);
		versionHistory.history.add(updatedVersion);

		setValue(analysisProfileName, versionHistory);
	}

	/**
	 * Starts a new analysis profile history with this analysis profile as the first element.
	 */
	private static AnalysisProfileVersionHistory beginNewAnalysisProfileHistory(String analysisProfileName,
			long lastEdited, String editedBy, String editComment, AnalysisProfile analysisProfile) throws
			StorageException {
		AnalysisProfileVersionHistory newHistory =
				new AnalysisProfileVersionHistory(analysisProfileName, new ArrayList<>());
		// The first version gets number 0 because the list is empty.
		newHistory.addVersion(lastEdited, editedBy, editComment, toJson(analysisProfile));

		return newHistory;
	}

	/** Creates an analysis profile from a JSON string, possibly migrating it. */
	private static AnalysisProfile fromJson(String json,
			String analysisProfileName) throws StorageException {
		return fromJson(json, analysisProfileName, null);
	}

	/** Creates an analysis profile from a JSON string, possibly migrating it with the given storage as context. */
	private static AnalysisProfile fromJson(String json, String analysisProfileName,
			@Nullable GlobalStorageSystem globalStorageSystem) throws StorageException {
		EAnalysisProfileVersion.Context context = null;
		if (globalStorageSystem != null) {
			context = EAnalysisProfileVersion.context(globalStorageSystem);
		}
		try {
			return MelnevoVersionContainer
					.fromJson(json, context, AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION,
							analysisProfileName);
		} catch (MigrationException e) {
			// Migration failures are reported as storage errors, so callers only need to handle
			// StorageException.
			throw new StorageException(e);
		}
	}

	/** Creates JSON for the given analysis profile. */
	private static String toJson(AnalysisProfile analysisProfile) throws StorageException {
		try {
			return MelnevoVersionContainer.toJson(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

}
