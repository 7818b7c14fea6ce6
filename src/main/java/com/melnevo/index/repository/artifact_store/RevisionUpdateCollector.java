/*
 * Sorts remote revisions into revisions to add, to roll back, and to roll back keeping data,
 * together with revisions that vanished from the store. The static entry point builds a fresh
 * collector whose three lists start empty. Rollbacks come first: revisions announced as having
 * removed archives, then, on a full scan only, known revisions missing from the remote list. After
 * that, every remote revision goes to the resolver in ascending timestamp order. The filled lists
 * are handed on as they are inside a RevisionUpdates record.
 */
package com.melnevo.index.repository.artifact_store;

import static org.solmerio.lib.commons.collections.CollectionUtils.asSet;
import static org.solmerio.lib.commons.collections.CollectionUtils.differenceSet;
import static org.solmerio.lib.commons.collections.CollectionUtils.emptySet;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions;
import com.melnevo.index.repository.artifact_store.IScanScope.FullScan;
import com.melnevo.index.repository.artifact_store.RevisionCommitTreeUpdateResolver.ERevisionChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

class RevisionUpdateCollector {

    private final RevisionCommitTreeUpdateResolver updateResolver;
    private final Logger logger;
    /**
     * These three lists are appended to during one collection run and then passed directly into
     * the returned RevisionUpdates rather than copied.
     */
    private final List<ArtifactStoreRevision> revisionsToAdd = new ArrayList<>();
    private final List<ArtifactStoreRevision> revisionsToRollBack = new ArrayList<>();
    private final List<ArtifactStoreRevision> revisionsToRollBackKeepingData = new ArrayList<>();

    private RevisionUpdateCollector(RevisionCommitTreeUpdateResolver updateResolver, Logger logger) {
        this.updateResolver = updateResolver;
        this.logger = logger;
    }

    /**
     * A new instance per call keeps lists from an earlier collection from leaking into this
     * result.
     */
    public static RevisionUpdates collectRevisionUpdates(
            RevisionCommitTreeUpdateResolver updateResolver,
            RemoteExternalDataRevisions remoteRevisions,
            IScanScope scanScope,
            CommitTreeLookup commitTreeLookup,
            Logger logger
    ) throws RepositoryException, StorageException {
        return new RevisionUpdateCollector(updateResolver, logger).collectRevisionUpdates(remoteRevisions, scanScope, commitTreeLookup);
    }

    private RevisionUpdates collectRevisionUpdates(RemoteExternalDataRevisions remoteRevisions, IScanScope scanScope, CommitTreeLookup commitTreeLookup) throws RepositoryException, StorageException {
        // Announced revisions are computed first because vanished-revision detection skips them,
        // so a revision that is both announced and missing is listed only once from these two
        // sources.
        Set<ArtifactStoreRevision> announcedRevisions = determineAnnouncedRevisionsToRollBack(scanScope, commitTreeLookup);
        revisionsToRollBack.addAll(announcedRevisions);
        List<ArtifactStoreRevision> vanishedRevisions = determineVanishedRevisionsToRollBack(scanScope, remoteRevisions.getRevisions(), announcedRevisions, commitTreeLookup);
        revisionsToRollBack.addAll(vanishedRevisions);

        // Oldest first: each resolver call also writes the revision's archives to the archive
        // index, so these side effects happen in timestamp order.
        for (ArtifactStoreRevision revision : ArtifactStoreRevision.sortByTimestampAscending(remoteRevisions.getRevisions())) {
            collectRevision(remoteRevisions, revision);
        }

        // Vanished revisions are already inside revisionsToRollBack and are also returned
        // separately so callers can tell them apart.
        return new RevisionUpdates(revisionsToAdd, revisionsToRollBack, revisionsToRollBackKeepingData, vanishedRevisions);
    }

    private void collectRevision(RemoteExternalDataRevisions remoteRevisions, ArtifactStoreRevision revision) throws RepositoryException, StorageException {
        // A null result reaches the explicit null case and raises an AssertionError instead of the
        // NullPointerException a switch without it would throw; NONE leaves the revision out of
        // every list.
        switch (updateResolver.resolveUpdateForRevision(revision, remoteRevisions.getArchivesForRevision(revision))) {
            case null ->
                    throw new AssertionError("Revision update should not be null");
            case ADD_REVISION ->
                    revisionsToAdd.add(revision);
            case REQUEST_ROLLBACK ->
                    revisionsToRollBack.add(revision);
            case REQUEST_ROLLBACK_KEEPING_DATA ->
                    revisionsToRollBackKeepingData.add(revision);
            case NONE -> {
            }
        }
    }

    private Set<ArtifactStoreRevision> determineAnnouncedRevisionsToRollBack(
            IScanScope scanScope,
            CommitTreeLookup commitTreeLookup
    ) {
        // The scope reports revision ids as strings; only ids that match a revision known to the
        // commit tree lookup survive, and unknown ids are silently dropped.
        Set<ArtifactStoreRevision> announcedRevisions = lookUpRevisions(scanScope.revisionsWithRemovedArchives(), commitTreeLookup);
        if (!announcedRevisions.isEmpty()) {
            logger.info("Rolling back for revisions with deleted archives: {}", announcedRevisions);
        }
        return announcedRevisions;
    }

    private static Set<ArtifactStoreRevision> lookUpRevisions(
            Collection<String> indexRevisions, CommitTreeLookup commitTreeLookup
    ) {
        // Empty input returns at once, so the scan over all known revisions is skipped.
        if (indexRevisions.isEmpty()) {
            return emptySet();
        }

        Set<String> wantedRevisions = asSet(indexRevisions);
        // Matching is by the getRevision() string, e.g. ids ["a1", "zz"] against known revisions
        // a1 and b2 yield just {a1}.
        return commitTreeLookup.getAllRevisions().stream()
                .filter(revision -> wantedRevisions.contains(revision.getRevision()))
                .collect(Collectors.toSet());
    }

    private List<ArtifactStoreRevision> determineVanishedRevisionsToRollBack(
            IScanScope scanScope, Set<ArtifactStoreRevision> remoteRevisions,
            Set<ArtifactStoreRevision> announcedRevisions, CommitTreeLookup commitTreeLookup
    ) throws RepositoryException {
        // The set difference below treats every known revision absent from the remote list as
        // removed, so it is applied only for a FullScan; other scopes report no vanished
        // revisions.
        if (!(scanScope instanceof FullScan)) {
            return Collections.emptyList();
        }

        List<ArtifactStoreRevision> vanishedRevisions = new ArrayList<>();
        for (ArtifactStoreRevision removedRevision : differenceSet(commitTreeLookup.getAllRevisions(), remoteRevisions)) {
            // NO_ARCHIVES_UPLOADED makes isRevisionIncluded reject revisions older than the
            // change-detection boundary whose branch analysis has passed them or that are already
            // processed; the upload exception for the latest processed node never applies.
            if (!announcedRevisions.contains(removedRevision) && updateResolver.isRevisionIncluded(removedRevision, ERevisionChange.NO_ARCHIVES_UPLOADED)) {
                vanishedRevisions.add(removedRevision);
            }
        }
        if (!vanishedRevisions.isEmpty()) {
            logger.info("Rolling back for removed revisions: {}", vanishedRevisions);
        }
        return vanishedRevisions;
    }

    record RevisionUpdates(
            List<ArtifactStoreRevision> revisionsToAdd, List<ArtifactStoreRevision> revisionsToRollBack,
            List<ArtifactStoreRevision> revisionsToRollBackKeepingData, List<ArtifactStoreRevision> vanishedRevisions
    ) {
    }

}
