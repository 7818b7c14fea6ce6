package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.ScatteredCollectionIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index for mapping external analysis import sessions. Supports to retrieve session ids belonging to a certain
 * commit and session infos or vice versa.
 */
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP
}, valueClasses = {
		ExternalAnalysisSessionInfo.class,
		ExternalAnalysisImportInfo.class
})
public class ExternalAnalysisImportSessionIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-session";

	private static final Logger LOGGER = LogManager.getLogger();

	// This is the batch size for each per-session ScatteredCollectionIndex of import infos.
	private static final int BATCH_SIZE = 10;
	/** Separator between multiple session IDs stored for one commit. */
	private static final String SESSION_ID_DELIMITER = "#";

	/** Index for mapping from commit descriptor to session ID */
	private final SimpleCrudIndex<CommitDescriptor, String> commitIndex;
	/** Index for mapping from session IDs to session information */
	private final SimpleCrudIndex<String, ExternalAnalysisSessionInfo> sessionIndex;
	/**
	 * Index for mapping from session IDs to all uploaded {@link ExternalAnalysisImportInfo}s for this specific session
	 */
	private final Function<String, ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>>> valueIndexProvider;
	/** Set of session IDs that were uploaded but not yet fully scheduled for processing. */
	private final KeysOnlyIndex unscheduledSessionIndex;

	/** Cotr. */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		// All four sub-indices share one store and are kept apart by key prefix: "c" for commits,
		// "s" for sessions, "u" for unscheduled sessions, and "v" plus the session ID for import
		// values.
		DelegatingPartitionStore commitsStore = new DelegatingPartitionStore(store, "c");
		this.commitIndex = new SimpleCrudIndex<>(commitsStore,
				ISerializer.of(CommitDescriptor::toBranchTimestampKey,
						CommitDescriptor::fromBranchTimestampKey),
				ISerializer.forString());
		DelegatingPartitionStore sessionStore = new DelegatingPartitionStore(store, "s");
		this.sessionIndex = new SimpleCrudIndex<>(sessionStore, ISerializer.forString(),
				ISerializer.forSerializable());
		this.valueIndexProvider = sessionId -> {
			// Each session gets its own partition. Clearing that partition drops all of the
			// session's import infos without touching other sessions.
			DelegatingPartitionStore valueStore = new DelegatingPartitionStore(store, "v" + sessionId);
			return ScatteredCollectionIndex.forSerializable(valueStore, BATCH_SIZE);
		};
		DelegatingPartitionStore unscheduledStore = new DelegatingPartitionStore(store, "u");
		this.unscheduledSessionIndex = new KeysOnlyIndex(unscheduledStore);
	}

	/**
	 * Gets all session IDs associated with the given commit.
	 *
	 * @return A set of all session IDs for the given commit. Empty if no session IDs are found.
	 */
	public Set<String> getSessionIdsByCommit(CommitDescriptor commit) throws StorageException {
		HashSet<String> sessionIds = new HashSet<>();
		Optional<String> sessionIdsSerializedOptional = commitIndex.get(commit);

		if (sessionIdsSerializedOptional.isEmpty()) {
			return sessionIds;
		}

		String sessionIdsSerialized = sessionIdsSerializedOptional.get();
		// normally, there is only one entry
		return new HashSet<>(splitRawSessionIds(sessionIdsSerialized));
	}

	/**
	 * Gets the single session ID for the given commit. Throws if there is more than one session for the commit.
	 */
	public Optional<String> getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		Set<String> sessionIds = getSessionIdsByCommit(commit);
		if (sessionIds.isEmpty()) {
			return Optional.empty();
		}
		// A commit should map to exactly one session here. More than one means the uniqueness from
		// createSessionInfoForCommit was not kept.
		if (sessionIds.size() > 1) {
			throw new StorageException("Duplicate session for commit " + commit + ": " + sessionIds);
		}
		return Optional.of(Iterables.getOnlyElement(sessionIds));
	}

	/** Gets all session IDs keyed by their commits. */
	public SetMap<@NonNull CommitDescriptor, @NonNull String> getSessionIdsByCommits(
			Collection<CommitDescriptor> commits) throws StorageException {
		SetMap<@NonNull CommitDescriptor, @NonNull String> sessionIdsByCommits = new SetMap<>();

		for (CommitDescriptor commit : commits) {
			sessionIdsByCommits.addAll(commit, getSessionIdsByCommit(commit));
		}

		return sessionIdsByCommits;

	}

	private static List<String> splitRawSessionIds(String rawSessionIds) {
		// String.split drops trailing empty strings, but an empty stored value still yields a
		// single empty ID.
		return Arrays.asList(rawSessionIds.split(SESSION_ID_DELIMITER));
	}

	/** Retrieves all sessions belonging to the commits in one search. */
	public Set<@NonNull String> getSessionIdsForCommits(SequencedCollection<CommitDescriptor> commits)
			throws StorageException {
		Set<String> sessionIds = new HashSet<>();
		// This does one batched lookup. Commits with no mapping come back as null entries and are
		// skipped.
		List<@Nullable String> rawSessionIds = commitIndex.get(commits);
		for (String rawSessionId : rawSessionIds) {
			if (rawSessionId != null) {
				sessionIds.addAll(splitRawSessionIds(rawSessionId));
			}
		}
		return sessionIds;
	}

	/**
	 * Stores the session info. A session stored for the first time is also mapped from its commit. Like
	 * {@link #setSessionInfo(String, ExternalAnalysisSessionInfo)}, this marks the session as unscheduled.
	 */
	public void storeSessionInfo(ExternalAnalysisSessionInfo session) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			if (!sessionIndex.has(session.getSessionId())) {
				storeCommitToSessionMapping(session.getCommit(), session.getSessionId());
			}
			setSessionInfo(session.getSessionId(), session);
		}
	}

	/** Returns whether a session is stored for the commit. */
	public boolean hasDataForCommit(CommitDescriptor commit) throws StorageException {
		return commitIndex.get(commit).filter(sessionIds -> !sessionIds.isEmpty()).isPresent();
	}

	/** Copies all import infos of the source session to the target session. */
	public void copyImportInfos(ExternalAnalysisSessionInfo source, ExternalAnalysisSessionInfo target)
			throws StorageException {
		insertImportInfos(target, getImportInfos(source).values());
	}

	/** Returns the session infos of the given session IDs; unknown IDs are skipped. */
	public List<ExternalAnalysisSessionInfo> getSessionInfos(Collection<String> sessionIds) throws StorageException {
		return CollectionUtils.filterNullEntries(sessionIndex.get(new ArrayList<>(sessionIds)));
	}

	/** Deletes all sessions that were created by a migration between storage backends. */
	public void deleteMigrationSessions() throws StorageException {
		deleteSessions(CollectionUtils.map(CollectionUtils.filter(getAllSessionInfos().getSecondList(),
				ExternalAnalysisSessionInfo::isMigration), ExternalAnalysisSessionInfo::getSessionId));
	}

	/** Returns all sessions that have been committed. */
	public List<ExternalAnalysisSessionInfo> getCommittedSessions() throws StorageException {
		return CollectionUtils.filter(getAllSessionInfos().getSecondList(), session -> !session.isOpen());
	}

	/**
	 * Maps the commit to the session ID. If an ID is already present it can lead to multiple session IDs for one commit.
	 */
	private void storeCommitToSessionMapping(CommitDescriptor commit, String sessionId) throws StorageException {
		// A new ID is appended to any existing entry. For example, an existing "a" plus new "b" is
		// stored as "a#b".
		commitIndex.put(commit,
				commitIndex.get(commit)
						.map(existingId -> existingId + SESSION_ID_DELIMITER + sessionId)
						.orElse(sessionId));
	}

	/** Removes sessionId mapping, needs to happen within synchronized block! */
	private void removeCommitToSessionMapping(CommitDescriptor commit, String sessionId) throws StorageException {
		Optional<String> existingSessionId = commitIndex.get(commit);
		if (existingSessionId.isEmpty()) {
			return;
		}
		// fetch all session ids on write to ensure consistency
		Set<String> storedSessionIds = getSessionIdsByCommit(commit);
		storedSessionIds.remove(sessionId);
		if (storedSessionIds.isEmpty()) {
			commitIndex.remove(commit);
			return;
		}
		commitIndex.put(commit, String.join(SESSION_ID_DELIMITER, storedSessionIds));
	}

	/**
	 * Gets the session info for a session ID. If there is no match, returns an empty optional.
	 */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId)
			throws StorageException {
		return sessionIndex.get(sessionId);
	}

	/** Sets the session info under the given session ID and marks the session as unscheduled. */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo)
			throws StorageException {
		// Storing the info also re-marks the session as unscheduled. This happens every time,
		// including updates made by mergeImportInfos.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			sessionIndex.put(sessionId, sessionInfo);
			unscheduledSessionIndex.storeKey(sessionId);
		}
	}

	/** Deletes a session by ID. */
	public void deleteSession(String sessionId) throws StorageException {
		deleteSessions(List.of(sessionId));
	}

	/** Removes all session information for the given IDs. */
	public void deleteSessions(Collection<@Nullable String> sessionIds)
			throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<@Nullable ExternalAnalysisSessionInfo> sessions = sessionIndex
					.get(CollectionUtils.filterNullEntries(sessionIds));
			for (ExternalAnalysisSessionInfo session : sessions) {
				if (session == null) {
					continue;
				}
				String sessionId = session.getSessionId();
				// Cleanup order is values, the unscheduled mark, session info, then the commit
				// mapping. The commit is read from the session info fetched before removal.
				valueIndexProvider.apply(sessionId).clear();
				unscheduledSessionIndex.removeKey(sessionId);
				sessionIndex.remove(sessionId);
				removeCommitToSessionMapping(session.getCommit(), sessionId);
			}
		}
	}

	/**
	 * Updates the set of unscheduled sessions. Initializes the list with the given sessionIds without checking if all
	 * session IDs represent an uploaded session.
	 */
	public void setUnscheduledSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// This replaces the whole set rather than adding to it.
			unscheduledSessionIndex.clear();
			unscheduledSessionIndex.storeKeys(new ArrayList<>(sessionIds));
		}
	}

	/**
	 * Adds the given {@link ExternalAnalysisImportInfos} to the session aggregating the {@link ExternalAnalysisReport}s
	 * and updates the max report size of the given session info respectively.
	 */
	public void insertAndMergeImportInfos(ExternalAnalysisSessionInfo session,
										  List<ExternalAnalysisImportInfos> importInfos) throws StorageException {
		mergeImportInfos(session, importInfos, ScatteredCollectionIndex::addElements);
	}

	/** Adds the given {@link ExternalAnalysisImportInfos} for a path to the session without merging reports. */
	public void insertImportInfos(ExternalAnalysisSessionInfo session,
								  ExternalAnalysisImportInfos importInfos) throws StorageException {
		insertImportInfos(session, Collections.singleton(importInfos));
	}

	/**
	 * Stores the import infos without merging the {@link ExternalAnalysisReport}s for the given paths in the session.
	 */
	public void insertImportInfos(ExternalAnalysisSessionInfo session,
								  Collection<ExternalAnalysisImportInfos> importInfos) throws StorageException {
		mergeImportInfos(session, importInfos, ScatteredCollectionIndex::put);

	}

	/**
	 * Merges all {@link ExternalAnalysisImportInfo}s for each uniform path for the given session. The
	 * {@link ExternalAnalysisReport}s are merged according to the given mergeFunction.
	 */
	private void mergeImportInfos(ExternalAnalysisSessionInfo session,
								  Collection<ExternalAnalysisImportInfos> importInfos,
								  ValueIndexMerger<ExternalAnalysisImportInfo<?>> mergeFunction)
			throws StorageException {
		// Infos from all inputs are grouped by uniform path, so each path is written once per
		// call.
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = importInfos.stream()
				.flatMap(infos -> infos.getInfos().stream())
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

		ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> sessionValueIndex = valueIndexProvider.apply(
				session.getSessionId());

		// Each path is stored under its UTF-8 key bytes. The session info is rewritten inside the
		// same lock so its max report size matches the stored data.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath.entrySet()) {
				ExternalAnalysisImportInfos analysisImportInfos = new ExternalAnalysisImportInfos(entry.getValue());
				session.updateMaxReportSize(analysisImportInfos);
				mergeFunction.merge(sessionValueIndex, StringUtils.stringToBytes(entry.getKey()), entry.getValue());
			}
			// store the session info with the updated max report size
			setSessionInfo(session.getSessionId(), session);
		}

	}

	/**
	 * Gets all uniform paths for a session ID. If there is no match, returns an empty set.
	 */
	public Set<String> getUniformPathsInSession(ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> valueIndex = valueIndexProvider.apply(
					sessionInfo.getSessionId());

			return valueIndex.listKeys().stream()
					.map(StringUtils::bytesToString)
					.collect(Collectors.toSet());
		}
	}

	/**
	 * Returns all {@link ExternalAnalysisReport}s for the given session and path. If any of the given paths does not
	 * map to anything, that entry is dropped from the map. If there is no entry for a uniform path, the map is empty.
	 */
	public Map<String, @Nullable ExternalAnalysisImportInfos> getImportInfos(
			ExternalAnalysisSessionInfo sessionInfo,
			Collection<String> uniformPaths) throws StorageException {
		ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> sessionSpecificValueIndex = valueIndexProvider.apply(
				sessionInfo.getSessionId());
		Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
		// Paths with no stored infos are left out of the map, so the map never contains null
		// values.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			for (String uniformPath : uniformPaths) {
				sessionSpecificValueIndex.get(StringUtils.stringToBytes(uniformPath))
						.map(ExternalAnalysisImportInfos::new)
						.ifPresent(importInfosForPath -> infosByPath.put(uniformPath, importInfosForPath));
			}
		}
		return infosByPath;
	}

	/**
	 * Gets all {@link ExternalAnalysisReport}s for a session. If there is no match, the map is empty.
	 */
	public Map<String, ExternalAnalysisImportInfos> getImportInfos(
			ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return getImportInfos(sessionInfo, getUniformPathsInSession(sessionInfo));
		}
	}

	/**
	 * Marks a session as scheduled, e.g. the session is now being processed into the analysis result index. Returns
	 * whether the session was marked as scheduled. This is generally unexpected to be false.
	 */
	public boolean markSessionAsScheduled(ExternalAnalysisSessionInfo session)
			throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// The check and the removal run under one lock, so only one caller can see true for a
			// given session.
			boolean result = unscheduledSessionIndex.hasKey(session.getSessionId());
			unscheduledSessionIndex.removeKey(session.getSessionId());
			if (!result) {
				LOGGER.warn(
						"Tried to mark session {} as scheduled, but it was no longer in the list of unscheduled sessions. "
								+ "This indicates that it was already previously scheduled.", session);
			}
			return result;
		}
	}

	/**
	 * Returns all unscheduled sessions.
	 */
	public Collection<String> getAllUnscheduledSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return unscheduledSessionIndex.listKeys();
		}
	}

	/**
	 * Returns all uploaded session ids. Use cautiously, as this may be a large collection.
	 */
	public Collection<String> getAllSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return sessionIndex.getKeys();
		}
	}

	/** See {@link #getAllSessionIds()}. */
	public PairList<String, ExternalAnalysisSessionInfo> getAllSessionInfos() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return sessionIndex.getEntries();
		}
	}

	/**
	 * Allows to use merge functions like {@link ScatteredCollectionIndex#addElements} or
	 * {@link ScatteredCollectionIndex#put}.
	 */
	@FunctionalInterface
	private interface ValueIndexMerger<T> {
		/**
		 * Stores a collection of values in the index. If the collection value for the key is not empty, it maybe merged
		 * with the new values depending on the specific implementation.
		 */
		void merge(ScatteredCollectionIndex<T> index, byte[] key, Collection<T> value) throws StorageException;
	}
}
