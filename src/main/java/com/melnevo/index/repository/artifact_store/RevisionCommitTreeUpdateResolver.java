package com.melnevo.index.repository.artifact_store;

import static com.melnevo.index.repository.artifact_store.RevisionCommitTreeUpdateResolver.EUpdateAction.ADD_REVISION;
import static com.melnevo.index.repository.artifact_store.RevisionCommitTreeUpdateResolver.EUpdateAction.NONE;
import static com.melnevo.index.repository.artifact_store.RevisionCommitTreeUpdateResolver.EUpdateAction.REQUEST_ROLLBACK;
import static com.melnevo.index.repository.artifact_store.RevisionCommitTreeUpdateResolver.EUpdateAction.REQUEST_ROLLBACK_KEEPING_DATA;
import static org.solmerio.lib.commons.collections.CollectionUtils.differenceSet;
import static org.solmerio.lib.commons.collections.CollectionUtils.mapToSet;
import static org.solmerio.lib.commons.compare.ComparableUtils.maxBy;

import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;
import com.melnevo.index.repository.artifact_store.IScanScope.IncrementalScan;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

@NullMarked
class RevisionCommitTreeUpdateResolver {

    private final ICommitTree commitTree;
    private final ArtifactStoreRepositoryInfoBase repositoryInfo;
    private final ArchiveIndexBase externalDataArchiveIndex;
    private final CommitTreeLookup commitTreeLookup;
    private final BranchAnalysisStateIndex branchAnalysisStateIndex;
    private final long lowerTimestampBoundaryForChanges;
    private final IScanScope scanScope;
    private final Logger logger;

    /**
     * Constructor.
     *
     * @param commitTree                      The commit tree to update.
     * @param repositoryInfo                  Provides repository-specific information.
     * @param commitTreeLookup                Lookup the commit tree by revision and branch.
     * @param lowerTimestampBoundaryForChanges If the timestamp of a revision falls below this, any changes to that commit will be ignored. If the commit does not yet exist, it will be ignored.
     * @param scanScope                       Whether this scan is a full scan or an incremental scan.
     * @param logger                          The logger to log to.
     */
    RevisionCommitTreeUpdateResolver(
            ICommitTree commitTree,
            ArtifactStoreRepositoryInfoBase repositoryInfo, CommitTreeLookup commitTreeLookup,
            long lowerTimestampBoundaryForChanges, IScanScope scanScope, Logger logger) {
        this.commitTree = commitTree;
        this.repositoryInfo = repositoryInfo;
        this.externalDataArchiveIndex = repositoryInfo.getArchiveIndex();
        this.branchAnalysisStateIndex = repositoryInfo.getBranchAnalysisStateIndex();
        this.commitTreeLookup = commitTreeLookup;
        this.lowerTimestampBoundaryForChanges = lowerTimestampBoundaryForChanges;
        this.scanScope = scanScope;
        this.logger = logger;
    }

    /**
     * Decide whether the given revision and its associated archives should be added to the commit tree, rolled back, or ignored, and returns the resolution.
     **/
    public EUpdateAction resolveUpdateForRevision(
            ArtifactStoreRevision revision, Collection<ArtifactStoreItemData> scannedArchives
    ) throws RepositoryException, StorageException {
        // Incremental scans report only new or changed archives, so the scan result is merged with
        // the already indexed archives before any decision; otherwise the archive index would
        // treat unreported archives as deleted.
        Collection<ArtifactStoreItemData> archivesForRevision = completeArchivesForRevision(revision, scannedArchives);
        // The age check runs before the archive index is updated, so a revision outside the change
        // detection window does not alter the stored archives.
        if (isExcludedByMaxChangeDetectionAge(revision, archivesForRevision)) {
            return NONE;
        }

        // The returned update kind (NONE, ADDED or changed) decides below whether an existing
        // commit needs a rollback and whether that rollback may keep data.
        ArchiveIndexBase.EArchivesUpdate archivesUpdate =
                externalDataArchiveIndex.updateArchivesForRevision(revision, archivesForRevision);

        if (commitTree.nodeExists(revision)) {
            return resolveUpdateForExistingCommit(revision, archivesUpdate);
        }

        // If we detect a new commit, which is not the latest one on its branch, we request a rollback.
        // This is necessary because we reuse the rollback mechanism to actually insert some new commit into the commit tree, which we then process.
        Optional<ArtifactStoreRevision> newerRevisionOnBranch =
                commitTreeLookup.getLatestRevision(revision.getBranchName())
                        .filter(existingLatest -> revision.getTimestamp() < existingLatest.getTimestamp());

        if (newerRevisionOnBranch.isPresent()) {
            logger.info("Requesting rollback for revision {} to integrate new commit, which is not latest ({}), into the commit tree.", revision, newerRevisionOnBranch.get());
            return REQUEST_ROLLBACK;
        }

        return ADD_REVISION;
    }

    /**
     * Returns the complete set of archives associated with the given revision. For an incremental scan, all archives which were previously stored in the index and not reported in this scan are added to the scanned archives.
     */
    private Collection<ArtifactStoreItemData> completeArchivesForRevision(
            ArtifactStoreRevision revision,
            Collection<ArtifactStoreItemData> archivesForRevision
    ) throws StorageException, RepositoryException {
        // Only incremental scans are completed from the index; a full scan already lists every
        // archive of the revision.
        if (scanScope instanceof IncrementalScan) {
            // Add already known archives to the list of archives that were reported in this scan
            Set<ArtifactStoreItemData> existingArchives =
                    externalDataArchiveIndex.getArchivesForRevision(revision);

            // Copy into a mutable set
            archivesForRevision = new HashSet<>(archivesForRevision);
            // Matching is by full path, so an archive reported in this scan replaces the indexed
            // entry with the same path instead of being added twice.
            Set<String> paths = mapToSet(archivesForRevision, ArtifactStoreItemData::getFullPath);

            archivesForRevision.addAll(existingArchives.stream()
                    .filter(knownArchive -> !paths.contains(knownArchive.getFullPath()))
                    .toList()
            );
        }

        // Deduplication runs after the merge, so a freshly scanned archive and an indexed one with
        // the same prefix and name also compete.
        return filterDuplicates(archivesForRevision);
    }

    /**
     * Keeps one archive per prefix-and-name key when the repository option is enabled, preferring
     * the one with the highest creation timestamp; with the option off the input is returned
     * unchanged. The key order of the result is that of a HashMap.
     */
    private Collection<ArtifactStoreItemData> filterDuplicates(Collection<ArtifactStoreItemData> archivesForRevision) throws RepositoryException {
        if (!repositoryInfo.isFilterDuplicateArchivesPerRevision()) {
            return archivesForRevision;
        }

        Map<String, ArtifactStoreItemData> deduplicationMap = new HashMap<>();

        for (ArtifactStoreItemData item : archivesForRevision) {
            String duplicationName = determineNameForDuplicationFiltering(item);
            // On equal creation timestamps, which of the two archives wins is decided by maxBy.
            deduplicationMap.merge(duplicationName, item, maxBy(Comparator.comparingLong(ArtifactStoreItemData::getCreationTimestamp)));
        }
        return deduplicationMap.values();
    }

    private String determineNameForDuplicationFiltering(ArtifactStoreItemData item) throws RepositoryException {
        // Items without a prefix share the "#NONE#" key, so two such items with the same name
        // count as duplicates. Example: prefix "a/" and name "x.zip" give the key "a/:x.zip".
        return repositoryInfo.determineFilePrefix(item.getFullPath()).orElse("#NONE#") + ":" + item.getName();
    }

    /**
     * A revision older than the boundary is excluded unless isRevisionIncluded makes an exception.
     * Uploaded archives are computed against the index before it is updated.
     */
    private boolean isExcludedByMaxChangeDetectionAge(
            ArtifactStoreRevision revision,
            Collection<ArtifactStoreItemData> archivesForRevision
    ) throws StorageException, RepositoryException {
        if (!isOlderThanMaxChangeDetectionAge(revision)) {
            return false;
        }

        Set<ArtifactStoreItemData> uploadedArchives = determineUploadedArchives(revision, archivesForRevision);
        ERevisionChange revisionChange = determineRevisionChange(uploadedArchives);
        if (isRevisionIncluded(revision, revisionChange)) {
            return false;
        }

        warnIfUploadsWereIgnored(revision, revisionChange, uploadedArchives);
        return true;
    }

    private EUpdateAction resolveUpdateForExistingCommit(
            ArtifactStoreRevision revision,
            ArchiveIndexBase.EArchivesUpdate archivesUpdate
    ) {
        if (archivesUpdate == ArchiveIndexBase.EArchivesUpdate.NONE) {
            return NONE;
        }

        // Changes to a commit newer than the latest processed node are picked up when it is
        // processed normally, so no rollback is needed.
        if (!affectsProcessedNodeOnSameBranch(revision)) {
            // Not on the latest commit: we may just incorporate the additional information without
            // re-running the complete pipeline when this revision gets processed.
            return NONE;
        }

        // Purely added archives allow a rollback that keeps existing data; any other change
        // requires a full rollback.
        if (archivesUpdate == ArchiveIndexBase.EArchivesUpdate.ADDED) {
            logger.info("Requesting rollback for revision {} because archives were added", revision);
            return REQUEST_ROLLBACK_KEEPING_DATA;
        }
        logger.info("Requesting rollback for revision {} because archives changed", revision);
        return REQUEST_ROLLBACK;
    }

    /**
     * Package-visible because RevisionUpdateCollector also uses it for vanished revisions, always
     * passing NO_ARCHIVES_UPLOADED.
     */
    boolean isRevisionIncluded(ArtifactStoreRevision artifactStoreRevision, ERevisionChange change) throws RepositoryException {
        try {
            if (!isOlderThanMaxChangeDetectionAge(artifactStoreRevision)) {
                return true;
            }

            AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(artifactStoreRevision.getBranchName());
            // if we have not analyzed up to the last revision, revisions outside the detection limit are still relevant to patch the index
            if (analysisState == null) {
                return true;
            }

            // Strictly greater: a revision whose timestamp equals the analysis state is not
            // excluded here.
            if (analysisState.getTimestamp() > artifactStoreRevision.getTimestamp()) {
                logger.debug("Excluding revision {} from update because analysis state at {} has passed revision timestamp", artifactStoreRevision, analysisState.getTimestamp());
                return false;
            }

            // if the revision is processed already it should not be added again
            Optional<ArtifactStoreRevision> latestProcessedNode = commitTreeLookup.getLatestProcessedNode(artifactStoreRevision.getBranchName());
            // Revisions newer than the latest processed node, or on a branch with no processed
            // node, are still pending and therefore included.
            if (latestProcessedNode.isEmpty() || latestProcessedNode.get().getTimestamp() < artifactStoreRevision.getTimestamp()) {
                return true;
            }

            // If archives were uploaded to the latest commit on the branch it should be processed even though it is already in the commit tree
            if (change == ERevisionChange.ARCHIVES_UPLOADED && latestProcessedNode.get().getTimestamp() == artifactStoreRevision.getTimestamp()) {
                return true;
            }

            logger.debug("Excluding revision {} from update because commit tree node {} is already processed", artifactStoreRevision, latestProcessedNode.get());
            return false;
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    private boolean isOlderThanMaxChangeDetectionAge(ArtifactStoreRevision revision) {
        // Strict comparison: a revision exactly at the boundary counts as within the change
        // detection age.
        return revision.getTimestamp() < this.lowerTimestampBoundaryForChanges;
    }

    private void warnIfUploadsWereIgnored(ArtifactStoreRevision revision, ERevisionChange revisionChange, Set<ArtifactStoreItemData> uploadedArchives) {
        // `isRevisionIncluded` treats two cases as exceptions from the age-based exclusion: revisions not yet processed on their branch and revisions, which are the latest processed revision on branch with uploaded archives. Hence, we only need to warn here if archives were uploaded.
        if (revisionChange == ERevisionChange.ARCHIVES_UPLOADED) {
            logger.warn(
                    "Ignoring uploaded archives {} for revision {}: the revision is older than the \"Max Change Detection Age\" and no longer the newest analyzed commit on its branch. To apply them, raise the option above the age of this revision or re-analyze the project.",
                    mapToSet(uploadedArchives, ArtifactStoreItemData::getFullPath), revision);
        }
    }

    private Set<ArtifactStoreItemData> determineUploadedArchives(
            ArtifactStoreRevision revision, Collection<ArtifactStoreItemData> archivesForRevision
    ) throws StorageException {
        // Archives in the scan but not yet in the index; an empty result means nothing new was
        // uploaded.
        return differenceSet(archivesForRevision, externalDataArchiveIndex.getArchivesForRevision(revision));
    }

    private boolean affectsProcessedNodeOnSameBranch(ArtifactStoreRevision revision) {
        // True only if the branch has a processed node at or after this revision's timestamp.
        return commitTreeLookup
                .getLatestProcessedNode(revision.getBranchName())
                .filter(artifactStoreRevision -> artifactStoreRevision.getTimestamp() >= revision.getTimestamp())
                .isPresent();
    }

    private static ERevisionChange determineRevisionChange(Set<ArtifactStoreItemData> uploadedArchives) {
        if (uploadedArchives.isEmpty()) {
            return ERevisionChange.NO_ARCHIVES_UPLOADED;
        }
        return ERevisionChange.ARCHIVES_UPLOADED;
    }

    enum ERevisionChange {
        ARCHIVES_UPLOADED,
        NO_ARCHIVES_UPLOADED
    }

    /**
     * Result of resolveUpdateForRevision; RevisionUpdateCollector sorts each revision into a list
     * according to this value.
     */
    enum EUpdateAction {
        ADD_REVISION,
        REQUEST_ROLLBACK,
        REQUEST_ROLLBACK_KEEPING_DATA,
        NONE
    }
}
