package com.melnevo.index.ai.reviewagent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.migration.version.EReviewAgentVersion;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This index holds {@link ReviewAgent ReviewAgents} and their versions over time. Every version of a
 * {@link ReviewAgent} is stored as serialized JSON in its version history. A new version is saved whenever the
 * {@link ReviewAgent} is edited.
 */
@Index(name = ReviewAgentVersionedIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ReviewAgentVersionedIndex implements IGlobalIndex {

	private final ValueIndex<ReviewAgentVersionHistory> delegate;

	public static final String INDEX_NAME = "review-agent-versions";
	/** The string used as editor for system-imported/created agents. */
	public static final String SYSTEM_NAME = "[System]";
	public static final String AGENT_IMPORTED = "Review Agent imported";
	public static final String AGENT_CREATED = "Review Agent created";
	public static final String DEFAULT_AGENT = "Default Review Agent";

	public ReviewAgentVersionedIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the full edit history of the {@link ReviewAgent} with the specified key, or {@code null} if there is no
	 * such agent.
	 */
	public @Nullable ReviewAgentVersionHistory getReviewAgentVersionHistory(String reviewAgentId)
			throws StorageException {
		return delegate.getValue(reviewAgentId);
	}

	/**
	 * Returns the current version of the {@link ReviewAgent} with the specified key, or {@code null} if there is no such
	 * agent.
	 */
	public @Nullable ReviewAgent getCurrentReviewAgent(String reviewAgentId, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		ReviewAgentVersionHistory versionHistory = delegate.getValue(reviewAgentId);
		if (versionHistory == null) {
			return null;
		}
		return versionHistory.getCurrentReviewAgent(globalStorageSystem);
	}

	/**
	 * Returns the name of the {@link ReviewAgent} with the specified key, or {@code null} if there is no such agent.
	 */
	public @Nullable String resolveAgentName(String agentId, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		ReviewAgent agent = getCurrentReviewAgent(agentId, globalStorageSystem);
		if (agent == null) {
			return null;
		}
		return agent.getName();
	}

	/** Returns the current version of all {@link ReviewAgent ReviewAgents} in the index. */
	public List<ReviewAgent> getAllCurrentReviewAgents(GlobalStorageSystem globalStorageSystem) throws StorageException {
		List<ReviewAgent> reviewAgents = new ArrayList<>();
		// Every stored history is deserialized, so one entry that fails migration makes the whole
		// listing fail.
		for (ReviewAgentVersionHistory reviewAgentVersionHistory : delegate.getAllEntries().getSecondList()) {
			reviewAgents.add(reviewAgentVersionHistory.getCurrentReviewAgent(globalStorageSystem));
		}
		return reviewAgents;
	}

	/** Removes the entire {@link ReviewAgentVersionHistory} with the specified key from this index. */
	public void removeReviewAgentVersionHistory(String reviewAgentId) throws StorageException {
		delegate.removeValue(reviewAgentId);
	}

	/** Returns all review agent version histories in this index. */
	public PairList<String, ReviewAgentVersionHistory> getAllReviewAgentHistories() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Adds a new entry to the version history of the {@link ReviewAgent} with the specified key. If there is no current
	 * entry for this key yet, this will start a new version history.
	 */

	public void addNewReviewAgentVersion(
			ReviewAgent reviewAgent,
			String editedBy,
			String editComment
	)
			throws StorageException {
		String reviewAgentId = reviewAgent.getRequiredId();
		String json = toJson(reviewAgent);
		ReviewAgentVersionHistory reviewAgentVersionHistory = delegate.getValue(reviewAgentId);
		if (reviewAgentVersionHistory != null) {
			// Identical JSON means nothing changed, so no version is added; repeated saves of an
			// unchanged agent leave the history and its version numbers untouched.
			if (reviewAgentVersionHistory.getLatestVersion().reviewAgentAsJSON().equals(json)) {
				return;
			}
			// The history is read, mutated in place and written back; two concurrent edits of the
			// same agent can both read the old history, and the later write wins.
			reviewAgentVersionHistory.addVersion(Instant.now().toEpochMilli(), editedBy, editComment, json);
			delegate.setValue(reviewAgentId, reviewAgentVersionHistory);
		} else {
			delegate.setValue(
					reviewAgentId,
					beginNewReviewAgentHistory(reviewAgentId, Instant.now().toEpochMilli(), editedBy, editComment, json)
			);
		}
	}

	private static ReviewAgentVersionHistory beginNewReviewAgentHistory(
			String reviewAgentId,
			long lastEdited,
			String editedBy,
			String editComment,
			String reviewAgentAsJSON
	) {
		// The list must be mutable because addVersion appends to it; an immutable list such as
		// List.of() would make the first addVersion fail.
		ReviewAgentVersionHistory newHistory = new ReviewAgentVersionHistory(reviewAgentId, new ArrayList<>());
		newHistory.addVersion(lastEdited, editedBy, editComment, reviewAgentAsJSON);
		return newHistory;
	}

	/**
	 * Serializes the given {@link ReviewAgent} to JSON, wrapping any underlying {@link JsonSerializationException} in a
	 * {@link StorageException}.
	 */
	private static String toJson(ReviewAgent reviewAgent) throws StorageException {
		try {
			// The JSON is tagged with the current review agent schema version so it can be
			// migrated when read back later.
			return MelnevoVersionContainer.toJson(reviewAgent, EReviewAgentVersion.CURRENT_VERSION);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	@IndexValueClass(containedInBackup = true)
	public record ReviewAgentVersionHistory(
			@JsonProperty String reviewAgentId,
			@JsonProperty List<ReviewAgentEditVersion> history
	) implements Serializable {

		@Override
		public @JsonProperty String reviewAgentId(){
			return this.reviewAgentId;
		}

		@Override
		public @JsonProperty List<ReviewAgentEditVersion> history(){
			return this.history;
		}

		private static final long serialVersionUID = 1L;

		private void addVersion(long lastEdited, String editedBy, String editComment, String reviewAgentAsJSON) {
			// Version numbers are the list index at insertion time, so the first version is 0 and
			// they stay dense (0, 1, 2, ...) as long as entries are only appended.
			history.add(new ReviewAgentEditVersion(history.size(), lastEdited, editedBy, editComment, reviewAgentAsJSON));
		}

		/** Returns the latest version of the {@link ReviewAgent}. */
		public ReviewAgentEditVersion getLatestVersion() {
			// Throws on an empty history; this holds only because every history is created through
			// beginNewReviewAgentHistory with one version already in it.
			return history.getLast();
		}

		/** Returns the current version of the {@link ReviewAgent}. */
		public ReviewAgent getCurrentReviewAgent(GlobalStorageSystem globalStorageSystem) throws StorageException {
			return deserialize(this.getLatestVersion(), globalStorageSystem);
		}

		/** Returns the {@link ReviewAgent} for the given version number. */
		public @Nullable ReviewAgent getReviewAgentForVersionNumber(
				int versionNumber,
				GlobalStorageSystem globalStorageSystem
		) throws StorageException {
			// Versions are matched by their stored number rather than by list index, so a lookup
			// keeps working even if a history is not densely numbered.
			ReviewAgentEditVersion version = history.stream()
					.filter(editVersion -> editVersion.versionNumber() == versionNumber)
					.findFirst()
					.orElse(null);
			if (version == null) {
				return null;
			}
			return deserialize(version, globalStorageSystem);
		}

		private static ReviewAgent deserialize(ReviewAgentEditVersion version, GlobalStorageSystem globalStorageSystem)
				throws StorageException {
			try {
				// Stored JSON can come from an older schema version, so deserialization may
				// migrate it and a failed migration surfaces as a StorageException.
				return ReviewAgentUtils.deserializeReviewAgent(version.reviewAgentAsJSON(), globalStorageSystem);
			} catch (MigrationException e) {
				throw new StorageException(e);
			}
		}
	}

	@IndexValueClass(containedInBackup = true)
	public record ReviewAgentEditVersion(
			@JsonProperty int versionNumber,
			@JsonProperty long lastEdited,
			@JsonProperty @Nullable String editedBy,
			@JsonProperty @Nullable String editComment,
			@JsonProperty("reviewAgent") @NonNull String reviewAgentAsJSON
	) implements Serializable {

		@Override
		public @JsonProperty int versionNumber(){
			return this.versionNumber;
		}

		@Override
		public @JsonProperty long lastEdited(){
			return this.lastEdited;
		}

		@Override
		public @JsonProperty @Nullable String editedBy(){
			return this.editedBy;
		}

		@Override
		public @JsonProperty @Nullable String editComment(){
			return this.editComment;
		}

		@Override
		public @JsonProperty("reviewAgent") @NonNull String reviewAgentAsJSON(){
			return this.reviewAgentAsJSON;
		}

		private static final long serialVersionUID = 1L;
	}

}
