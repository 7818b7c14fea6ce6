/*
 * Manages upload sessions for external analysis results of one project. Creating a session turns
 * the caller's commit, revision or git tag into a commit descriptor and applies the rejection
 * predicate to that commit before anything is stored. It then attaches a revision and repository
 * where they can be determined and stores a new session with a random ID in the session index. A
 * revision that the index cannot resolve yet, sent to an external storage backend, gets a
 * placeholder commit instead. Later calls commit, schedule, delete or extend stored sessions by
 * ID, and migration copies a session together with its import infos.
 */
package com.melnevo.index.external.input.upload_sessions;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageRevisionUtils;
import com.melnevo.index.utils.ExternalUploadUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Each instance is bound to a single project and opens its indexes once in the constructor. Known
 * revisions are read only at construction, so a long-lived manager does not see revisions added to
 * the index afterwards.
 */
@NullMarked
public class ExternalAnalysisImportSessionManager implements IExternalAnalysisImportSessionManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used both to open project indexes and as the lookup context handed to RevisionResolver for
     * revisions, git tags and timestamps.
     */
    private final IndexLayer indexLayer;

    private final ProjectStorageSystem projectStorage;

    /**
     * The project this manager is operating on.
     */
    private final InternalProjectId projectId;

    /**
     * Tested with the final commit of a session before it is stored; a true result aborts creation
     * with UploadRejectedException, so no session is written for that commit.
     */
    private final PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload;

    /**
     * The session modifier below wraps this same index instance, so writes through either of them
     * reach the same stored sessions.
     */
    private final ExternalAnalysisImportSessionIndex sessionIndex;
    private final ExternalAnalysisImportSessionModifier sessionModifier;
    /**
     * Snapshot of the repository revision index, grouped by commit descriptor; one commit can map
     * to several revisions, for example from different repositories.
     */
    private final ListMap<CommitDescriptor, RevisionAndRepository> knownRevisionsByCommitDescriptor;

    // Whether this manager creates sessions for a migration. The flag is also stored in the sessions this manager
    // creates.
    private final boolean isMigrating;

    /**
     * Opens the project storage first because the session index and the revision index are both
     * opened from it; the known revisions are loaded eagerly here rather than per request.
     */
    private ExternalAnalysisImportSessionManager(IndexLayer indexLayer, InternalProjectId projectId,
                                                 boolean isMigrating,
                                                 PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload) throws StorageException {
        this.indexLayer = indexLayer;
        this.projectId = projectId;
        this.isMigrating = isMigrating;
        this.shouldRejectUpload = shouldRejectUpload;

        projectStorage = indexLayer.openProjectStorageSystem(projectId);
        sessionIndex = projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
        sessionModifier = new ExternalAnalysisImportSessionModifier(sessionIndex);
        knownRevisionsByCommitDescriptor =
                readKnownRevisionsByCommitDescriptor(projectStorage.openProjectIndex(RepositoryRevisionIndex.class,
                        null));
    }

    /**
     * Creates a new manager for the standard (non-migration) upload flow.
     */
    public ExternalAnalysisImportSessionManager(IndexLayer indexLayer, InternalProjectId projectId,
                                                PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload) throws StorageException {
        // Delegates with isMigrating set to false, so sessions created here are stored as
        // non-migration sessions.
        this(indexLayer, projectId, false, shouldRejectUpload);
    }

    /**
     * Creates a new manager for the standard (non-migration) upload flow that never rejects.
     */
    public ExternalAnalysisImportSessionManager(IndexLayer indexLayer, InternalProjectId projectId) throws StorageException {
        // The predicate always returns false, so createSession never throws
        // UploadRejectedException for managers built this way.
        this(indexLayer, projectId, descriptor -> false);
    }

    /**
     * Creates a manager whose sessions are marked as migration sessions. It never rejects uploads.
     */
    public static ExternalAnalysisImportSessionManager createMigrationSessionManager(IndexLayer indexLayer,
                                                                                     InternalProjectId projectId) throws StorageException {
        // Combines the migration flag with a predicate that always returns false;
        // copySessionForMigration relies on this when it wraps rejections.
        return new ExternalAnalysisImportSessionManager(indexLayer, projectId, true,
                descriptor -> false);
    }

    @Override
    public void commitSession(String sessionId) throws StorageException {
        // The lookup, the update and the write-back happen under one class-level lock, so two
        // concurrent commits of sessions in this JVM cannot interleave their read-modify-write
        // steps.
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            ExternalAnalysisSessionInfo session =
                    sessionIndex.getSessionInfo(sessionId).orElseThrow(() -> new StorageException(
                            "Attempted to commit session '%s' but no session with this ID was found.".formatted(sessionId)));
            // Marking the session committed only changes the loaded info; the following
            // storeSessionInfo call is what persists it.
            session.setCommitted();
            sessionIndex.storeSessionInfo(session);
        }
    }

    @Override
    public ExternalAnalysisSessionInfo createSession(SessionCreationParameters parameters) throws BadRequestException,
            StorageException, UploadRejectedException {
        EntryMessage entryMessage = LOGGER.traceEntry("createSession({})", parameters);

        // A git tag is a complete commit identifier on its own, so it is refused together with a
        // revision or with a commit that is not the default head commit, which is how a user-given
        // timestamp shows up here.
        if (parameters.userGivenGitTag() != null && (parameters.userGivenRevision() != null || !parameters.commit().isDefaultAtHead())) {
            throw new BadRequestException("The 'git-tag' parameter cannot be combined with 'revision' or 'timestamp'. " +
                    "Provide exactly one way to identify the commit.");
        }

        // A present timestamp means an external-storage upload for a revision the index cannot
        // resolve yet; that path skips commit resolution, the branch check and revision lookup,
        // but still applies the rejection predicate.
        Optional<Long> unresolvedRevisionTimestamp = findCommitTimestampForUnresolvedRevisionUpload(parameters);
        if (unresolvedRevisionTimestamp.isPresent()) {
            return LOGGER.traceExit(entryMessage,
                    createSessionWithUnresolvedRevision(parameters, unresolvedRevisionTimestamp.get()));
        }

        // Sending data to an external storage changes several later steps: the timestamp is
        // rounded, the commit is not adjusted, a missing branch is only logged at debug level, and
        // the timestamp is not made unique.
        boolean targetsExternalStorage = parameters.targetStorage() != null;
        CommitDescriptor resolvedSessionCommit =
                resolveSessionCommit(parameters.commit(), parameters.userGivenRevision(), parameters.userGivenGitTag(), parameters.userGivenConnectorId(), parameters.username(), targetsExternalStorage);

        if (shouldRejectUpload.test(resolvedSessionCommit)) {
            throw LOGGER.throwing(Level.TRACE, new UploadRejectedException(resolvedSessionCommit));
        }

        // Only logs when the branch is unknown; creation continues either way.
        checkBranchExists(resolvedSessionCommit.getBranchName(), indexLayer, projectId, targetsExternalStorage);

        Optional<RevisionAndRepository> resolvedRevisionAndRepository =
                resolveRevisionAndRepository(parameters.userGivenConnectorId(), parameters.userGivenRevision(), resolvedSessionCommit, parameters.username());
        // An empty result leaves both revision and repository null in the stored session.
        ExternalAnalysisSessionInfo session =
                createAndStoreSession(parameters, resolvedSessionCommit, resolvedRevisionAndRepository.map(RevisionAndRepository::revision).orElse(null),
                        resolvedRevisionAndRepository.map(RevisionAndRepository::repositoryIdentifier).orElse(null));

        return LOGGER.traceExit(entryMessage, session);
    }

    private ExternalAnalysisSessionInfo createSessionWithUnresolvedRevision(SessionCreationParameters parameters,
                                                                            long revisionTimestamp) throws StorageException, UploadRejectedException {
        // Because this path is reached only when a target storage is set, getUniqueSessionCommit
        // later returns this commit unchanged.
        CommitDescriptor sessionCommit = getMigrationSessionCommitOrPlaceholder(parameters, revisionTimestamp);

        if (shouldRejectUpload.test(sessionCommit)) {
            throw LOGGER.throwing(Level.TRACE, new UploadRejectedException(sessionCommit));
        }

        return createAndStoreSession(parameters, sessionCommit, parameters.userGivenRevision(), parameters.userGivenConnectorId());
    }

    /**
     * Returns the commit the session is stored for.
     * <p>
     * A migration session keeps the commit of the source session. Otherwise a placeholder commit for the unresolved
     * revision is used.
     */
    private CommitDescriptor getMigrationSessionCommitOrPlaceholder(SessionCreationParameters parameters,
                                                                    long revisionTimestamp) {
        // The flag comes from the constructor, not from the parameters, so only managers from
        // createMigrationSessionManager keep the source commit here.
        if (isMigrating) {
            // The source session already carries a resolved commit, so it is used as-is.
            UnresolvedCommitDescriptor sourceCommit = parameters.commit();
            // Throws NullPointerException if the source commit has no branch name; the timestamp
            // is carried over unchanged.
            return new CommitDescriptor(Objects.requireNonNull(sourceCommit.getBranchName(),
                    "A migrated session always carries a resolved commit with a branch name."),
                    sourceCommit.getTimestamp());
        }
        // The revision cannot be null here, because findCommitTimestampForUnresolvedRevisionUpload
        // only returns a timestamp for a non-empty revision; the placeholder pairs a branch
        // derived from the revision with that revision's timestamp.
        return createPlaceholderCommitForUnresolvedRevision(Objects.requireNonNull(parameters.userGivenRevision()),
                revisionTimestamp);
    }

    /**
     * Creates a new session from the stored data of an existing one, sending it to the given
     * storage, and then copies the source's import infos into it. The copy goes through the full
     * createSession flow, so its commit and revision are resolved again rather than copied
     * blindly.
     */
    public ExternalAnalysisSessionInfo copySessionForMigration(ExternalAnalysisSessionInfo sourceSession,
                                                               IExternalStorageConfiguration targetStorage) throws StorageException {
        try {
            // The parameters reuse the source session's partition, message, repository, username,
            // commit and revision, and set existing-upload handling to ACCUMULATE.
            SessionCreationParameters parameters = new SessionCreationParameters(targetStorage, sourceSession.getPartition(),
                    sourceSession.getMessage(), sourceSession.getRepository().orElse(null),
                    sourceSession.getUsername(), sourceSession.getCommit().toUnresolvedCommitDescriptor(),
                    sourceSession.getRevision().orElse(null), null,
                    EExistingUploadHandling.ACCUMULATE);

            ExternalAnalysisSessionInfo migrationSession = createSession(parameters);
            // Import infos are copied only after the new session has been stored, because the copy
            // targets that stored session.
            sessionIndex.copyImportInfos(sourceSession, migrationSession);
            return migrationSession;
        } catch (UploadRejectedException e) {
            // Migration managers never reject uploads.
            throw new StorageException(e);
        }
    }

    /**
     * Generates a new random session ID.
     */
    private static String createNewSessionId() {
        // A random UUID string, so a session ID does not depend on the commit, the user or the
        // time.
        return UUID.randomUUID().toString();
    }

    private ExternalAnalysisSessionInfo createAndStoreSession(SessionCreationParameters parameters,
                                                              CommitDescriptor resolvedSessionCommit,
                                                              @Nullable String revision, @Nullable String repository) throws StorageException {
        // Building includes the search for a free commit timestamp. Holding the lock across both
        // that search and the store stops two creations in this JVM from picking the same free
        // timestamp before either is saved.
        synchronized (ExternalAnalysisSessionInfo.class) {
            ExternalAnalysisSessionInfo session =
                    buildSessionInfo(parameters, resolvedSessionCommit, revision, repository);
            sessionIndex.storeSessionInfo(session);
            return LOGGER.traceExit(session);
        }
    }

    private ExternalAnalysisSessionInfo buildSessionInfo(SessionCreationParameters parameters,
                                                         CommitDescriptor commit, @Nullable String revision, @Nullable String repository) throws StorageException {
        // Every call draws a fresh session ID and stamps the current time as upload timestamp; the
        // commit passes through getUniqueSessionCommit, and the migration flag comes from this
        // manager rather than from the parameters.
        return ExternalAnalysisSessionInfo.builder().withSessionId(createNewSessionId()).withUsername(parameters.username()).withMessage(parameters.uploadMessage()).withCommit(getUniqueSessionCommit(commit, parameters.targetStorage() != null)).withPartition(parameters.partition()).withUploadTimestamp(DateTimeUtils.millisNow())
                .withRevision(revision).withRepository(repository).withTargetStorage(parameters.targetStorage()).withIsMigration(isMigrating).withExistingUploadHandling(parameters.existingUploadHandling()).build();
    }

    /**
     * Amends the given proposed commit to ensure that sessions are keyed by a timestamp that is not yet in use. The
     * timestamp is increased until a free one is found. For external storage the commit is used unchanged.
     */
    private CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit, boolean targetsExternalStorage) throws StorageException {
        LOGGER.traceEntry("Resolving unique session commit from '{}'.", commit.toString());
        if (targetsExternalStorage) {
            // do not check whether commit is unique as
            // an external storage supports multiple
            // sessions on a single commit descriptor
            return LOGGER.traceExit("Using '{}' without uniqueness check as external storage supports multiple " +
                    "sessions on same commit descriptor.", commit);
        }

        // Increments until the session index has no data for the commit. For example, if sessions
        // already exist at T and at the next incremented timestamp, the loop runs twice and the
        // session gets the timestamp after those.
        while (sessionIndex.hasDataForCommit(commit)) {
            commit = commit.cloneWithIncrementedTimestamp();
        }

        return LOGGER.traceExit("Found unique commit '{}'.", commit);
    }

    private Optional<RevisionAndRepository> resolveRevisionAndRepository(@Nullable String userGivenRepositoryId,
                                                                         @Nullable String userGivenRevision,
                                                                         CommitDescriptor resolvedSessionCommit, String username) throws StorageException {
        // Without a user-given revision, a revision is attached only if exactly one known revision
        // matches the commit.
        if (userGivenRevision == null) {
            return resolveRevision(resolvedSessionCommit);
        } else if (userGivenRepositoryId == null) {
            // We first try to find the matching repository ID among the known revisions
            List<RevisionAndRepository> cached =
                    knownRevisionsByCommitDescriptor.getCollectionOrEmpty(resolvedSessionCommit);
            // Matches by revision string among the revisions known for this exact commit, which
            // also yields their repository without querying the resolver.
            for (RevisionAndRepository entry : cached) {
                if (entry.revision().equals(userGivenRevision)) {
                    return Optional.of(entry);
                }
            }
            // Otherwise we resolve it via the revision resolver; the repository may remain unknown (null).
            return Optional.of(new RevisionAndRepository(userGivenRevision,
                    resolveRepositoryWithKnownRevision(userGivenRevision, username)));
        } else {
            // When both revision and repository are given, they are used as given, without a
            // lookup.
            return Optional.of(new RevisionAndRepository(userGivenRevision, userGivenRepositoryId));
        }
    }

    /**
     * Resolves the repository containing the given revision, or {@code null} if it is unknown.
     */
    private @Nullable String resolveRepositoryWithKnownRevision(String revision, String username) throws StorageException {
        Optional<Pair<CommitDescriptor, RevisionAndRepository>> revisionAndRepository =
                RevisionResolver.resolveRevisionAndRepository(revision, null, username, projectId, indexLayer);
        // Only the repository identifier of the resolved pair is kept; the resolved commit
        // descriptor is dropped.
        return revisionAndRepository.map(commitDescriptorRevisionAndRepositoryPair -> commitDescriptorRevisionAndRepositoryPair.getSecond().repositoryIdentifier()).orElse(null);
    }

    /**
     * Attempts to get the one and only known revision.
     */
    private Optional<RevisionAndRepository> resolveRevision(CommitDescriptor targetCommit) {
        List<RevisionAndRepository> matchingRevisions =
                knownRevisionsByCommitDescriptor.getCollectionOrEmpty(targetCommit);
        // No known revision for this commit leaves the session without a revision.
        if (matchingRevisions.isEmpty()) {
            return LOGGER.traceExit(Optional.empty());
        }

        // With several candidates, none is picked, and the session stays keyed by its timestamp
        // only.
        if (matchingRevisions.size() > 1) {
            LOGGER.warn("Melnevo knows multiple revisions for this commit descriptor ({}). It cannot decide for any " +
                    "of them, so the migration will keep the upload timestamp-based. If it would choose one at random, " +
                    "we would risk randomly losing the data if the revision we've chosen is removed, " +
                    "even though the data might have been for a different revision.", matchingRevisions);
            return LOGGER.traceExit(Optional.empty());
        }
        // Exactly one candidate remains at this point, so getFirst returns it.
        return LOGGER.traceExit(Optional.of(matchingRevisions.getFirst()));
    }

    private static ListMap<CommitDescriptor, RevisionAndRepository> readKnownRevisionsByCommitDescriptor(
            RepositoryRevisionIndex repositoryRevisionIndex) throws StorageException {
        PairList<CommitDescriptor, RevisionAndRepository> knownRevisionsFromIndex = repositoryRevisionIndex.getAllKnownRepositoryRevisions();
        ListMap<CommitDescriptor, RevisionAndRepository> revisionsByCommitDescriptors = new ListMap<>();
        // Each index entry is appended under its commit, so duplicate commit descriptors collect
        // all of their revisions in one list.
        for (Pair<CommitDescriptor, RevisionAndRepository> revisionsFromIndex : knownRevisionsFromIndex) {
            revisionsByCommitDescriptors.add(revisionsFromIndex.getFirst(), revisionsFromIndex.getSecond());
        }
        return revisionsByCommitDescriptors;
    }

    public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
        // Returns an empty Optional for an unknown ID, whereas commitSession throws
        // StorageException in that case.
        return sessionIndex.getSessionInfo(sessionId);
    }

    /**
     * Deletes the session with the given ID.
     */
    public void deleteSession(String sessionId) throws StorageException {
        sessionIndex.deleteSession(sessionId);
    }

    @Override
    public void storeImportInfosForSession(ExternalAnalysisSessionInfo session,
                                           ExternalAnalysisImportInfos importInfos) throws StorageException {
        // Delegates to the modifier that shares this manager's session index.
        sessionModifier.storeImportInfosForSession(session, importInfos);
    }

    /**
     * Adds additional import infos to the existing import infos for a session.
     */
    public void storeNewImportInfosForSession(ExternalAnalysisSessionInfo session,
                                              ExternalAnalysisImportInfos additionalImportInfos) throws StorageException {
        sessionModifier.storeNewImportInfosForSession(session, additionalImportInfos);
    }

    @Override
    public boolean markSessionAsScheduled(String sessionId) throws StorageException {
        // Returns the modifier's result unchanged.
        return sessionModifier.markSessionAsScheduled(sessionId);
    }

    /**
     * Resolves a commit from the given parameters. A given git tag is resolved directly, otherwise the commit is
     * resolved from the given commit and revision.
     */
    private CommitDescriptor resolveSessionCommit(
            UnresolvedCommitDescriptor commit, @Nullable String revision, @Nullable String gitTag,
            @Nullable String connectorId, String username, boolean targetsExternalStorage) throws StorageException {
        LOGGER.trace("Resolving session commit from {}", commit);
        CommitDescriptor resolvedSessionCommit;
        // A git tag takes precedence; the commit and revision parameters are ignored on this
        // branch, which createSession ensures carry no conflicting values.
        if (gitTag != null) {
            resolvedSessionCommit =
                    RevisionResolver.resolveRevisionFromGitTag(gitTag, connectorId, username, projectId, indexLayer);
        } else {
            // Rounding happens before resolution, so the resolver sees the rounded timestamp.
            if (targetsExternalStorage) {
                commit = roundTimestampToRelatedCodeCommit(commit);
            }
            resolvedSessionCommit =
                    RevisionResolver.resolveRevisionOrCommit(commit, revision, connectorId, username, projectId, indexLayer);
        }

        // Make sure we don't change the commit when we upload to an external storage.
        if (targetsExternalStorage) {
            LOGGER.trace("Skipping timestamp adjustment for external storage backend for {}.", commit);
            return resolvedSessionCommit;
        }

        LOGGER.trace("Resolving corrected commit from {}", resolvedSessionCommit.toString());
        // For other uploads the resolved commit is passed through
        // ExternalUploadUtils.getAdjustedCommit against the external analysis upload index.
        return getAdjustedCommit(resolvedSessionCommit);
    }

    private Optional<Long> findCommitTimestampForUnresolvedRevisionUpload(SessionCreationParameters parameters) throws BadRequestException, NotFoundException, StorageException {
        // Without a target storage or with an empty revision, the normal flow is used.
        if (parameters.targetStorage() == null || StringUtils.isEmpty(parameters.userGivenRevision())) {
            return Optional.empty();
        }
        String revision = Objects.requireNonNull(parameters.userGivenRevision());
        // Revisions that fail this check are left to the normal flow, which resolves them through
        // the index.
        if (!ExternalStorageRevisionUtils.isCollisionSafeRevision(revision)) {
            return Optional.empty();
        }

        // Revisions that pass the collision check but are not usable in a storage path are refused
        // with BadRequestException instead of falling back.
        if (!ExternalStorageRevisionUtils.isUploadPathSafeRevision(revision)) {
            throw new BadRequestException(("Revision '%s' cannot be used for an upload to an external storage backend. " +
                    "Revisions may only contain letters, digits, dots, underscores and dashes (at most 128 characters), " +
                    "as they are embedded in the storage path of the uploaded data.").formatted(revision));
        }

        String connectorId = parameters.userGivenConnectorId();
        // Revisions the index can already resolve get a real commit through the normal flow, so no
        // placeholder is needed.
        if (RevisionResolver.canResolveFromIndex(revision, connectorId, projectId, indexLayer)) {
            // The revision can be resolved from the index, so use the normal upload flow.
            return Optional.empty();
        }

        // A revision unknown to both the index and the timestamp lookup ends the request with the
        // resolver's not-found exception.
        long revisionTimestamp =
                RevisionResolver.findRevisionTimestamp(revision, connectorId, parameters.username(), projectId, indexLayer).orElseThrow(() -> RevisionResolver.createRevisionNotFoundException(revision, connectorId));

        return Optional.of(revisionTimestamp);
    }

    /**
     * Creates a temporary commit descriptor for uploads to a revision that is not yet known to the index.
     */
    private static CommitDescriptor createPlaceholderCommitForUnresolvedRevision(String revision, long timestamp) {
        // The placeholder branch is derived from the revision, so different unresolved revisions
        // get different branches.
        return new CommitDescriptor(ExternalStorageRevisionUtils.createUnresolvedRevisionBranch(revision), timestamp);
    }

    /**
     * Checks whether the given branch exists in the projects repository and logs a message if the branch can not be
     * found (a warning, or a debug message for uploads to an external storage).
     */
    private static void checkBranchExists(String branchName, IndexLayer indexLayer, InternalProjectId projectId,
                                          boolean targetsExternalStorage) throws StorageException {
        // Opened through the index layer on each call.
        ProjectRepositoryChangeIndex projectRepositoryChangeIndex =
                indexLayer.openProjectIndex(projectId, ProjectRepositoryChangeIndex.class, null);
        ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
        // The branch counts as known if it is the default branch or appears in the repository's
        // branch list.
        if (!branchName.equals(repositoryStatus.getDefaultBranchName()) && !repositoryStatus.getBranchNames().contains(branchName)) {
            Level logLevel = targetsExternalStorage ? Level.DEBUG : Level.WARN;
            LOGGER.log(logLevel, "Branch {} does not exist in Melnevo.", branchName);
        }
    }

    /**
     * See {@link ExternalUploadUtils#getAdjustedCommit(CommitDescriptor, ExternalAnalysisUploadIndex, boolean)}.
     */
    private CommitDescriptor getAdjustedCommit(CommitDescriptor proposedCommit) throws StorageException {
        // The upload index is opened on each call, and true is passed as the third argument.
        return ExternalUploadUtils.getAdjustedCommit(proposedCommit,
                projectStorage.openProjectIndex(ExternalAnalysisUploadIndex.class, null), true);
    }

    /**
     * Rounds the timestamp of the given commit, see {@link #roundTimestampToRelatedCodeCommit(long)}.
     */
    private static UnresolvedCommitDescriptor roundTimestampToRelatedCodeCommit(UnresolvedCommitDescriptor commit) {
        // Keeps the branch and replaces only the timestamp.
        return new UnresolvedCommitDescriptor(commit.getBranchName(),
                roundTimestampToRelatedCodeCommit(commit.getTimestamp()));
    }

    /**
     * Rounds a timestamp with a millisecond offset of at most 500 down to the full second. Other timestamps are
     * returned unchanged.
     */
    public static long roundTimestampToRelatedCodeCommit(long timestamp) {
        // Worked examples: 1700000000300 has offset 300 and becomes 1700000000000; exactly 500 is
        // also rounded down; 1700000000700 has offset 700 and stays unchanged.
        long timestampOffset = timestamp % 1000L;
        // Timestamps already on a full second are returned as they are.
        if (timestampOffset == 0) {
            return timestamp;
        }

        // Offsets above 500 are left as they are rather than rounded up to the next second.
        if (timestampOffset > 500) {
            return timestamp;
        }

        return timestamp - timestampOffset;
    }

}
