package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverInputIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageRevisionUtils;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Deletes uploads in an external storage. A deletion marker is stored in the
 * {@link ArtifactStoreChangeSynchronizerInputIndex}, the deleted archives are removed from the archive index and the
 * synchronizer input index, a rollback is announced to the {@link ArtifactStoreChangeRetrieverInputIndex}, the upload
 * statuses are forgotten and the reports in the deleted archives are removed from the
 * {@link ExternalAnalysisReportArchiveIndex}.
 */
final class ExternalStorageUploadDeleter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalStorageAccess storageAccess;
	private final ConnectorIndexes connectorIndexes;
	private final UploadStatusRemover uploadStatusRemover;
	private final ExternalAnalysisReportArchiveIndex reportArchiveIndex;

	@VisibleForTesting
	ExternalStorageUploadDeleter(ExternalStorageAccess storageAccess, ConnectorIndexes connectorIndexes,
			UploadStatusRemover uploadStatusRemover, ExternalAnalysisReportArchiveIndex reportArchiveIndex) {
		this.storageAccess = storageAccess;
		this.connectorIndexes = connectorIndexes;
		this.uploadStatusRemover = uploadStatusRemover;
		this.reportArchiveIndex = reportArchiveIndex;
	}

	/**
	 * Opens the storage access plus all indexes required to delete uploads of the given external storage.
	 */
	public static ExternalStorageUploadDeleter create(IndexLayer indexLayer,
			IExternalStorageConfiguration externalStorage, IProjectId projectId) throws StorageException {
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);
		return new ExternalStorageUploadDeleter(
				new ExternalStorageAccess(externalStorage,
						storage -> storage.createClient(
								indexLayer
										.openGlobalIndex(ExternalAccountIndex.class),
								indexLayer.openGlobalIndex(ServerOptionIndex.class))),
				new ConnectorIndexes(
						new ArchiveIndexAccess(externalStorage.openArchiveIndex(projectStorage),
								projectStorage.openProjectIndex(ArtifactStoreRepositoryIndex.class,
										ArtifactStoreRepositoryIndex
												.createIndexName("external-analysis-data"),
										null)),
						projectStorage.openProjectIndex(CommitTreeIndex.class,
								CommitTreeIndex.getIndexNameForRepository("external-analysis-data"),
								null),
						projectStorage.openProjectIndex(ArtifactStoreChangeSynchronizerInputIndex.class,
								ArtifactStoreChangeSynchronizerInputIndex
										.createIndexName("external-analysis-data"),
								null),
						projectStorage.openProjectIndex(ArtifactStoreChangeRetrieverInputIndex.class,
								ArtifactStoreChangeRetrieverInputIndex
										.createIndexName("external-analysis-data"),
								null)),
				new UploadStatusRemover(projectStorage.openProjectIndex(ExternalAnalysisStatusIndex.class, null),
						projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null)),
				projectStorage.openProjectIndex(ExternalAnalysisReportArchiveIndex.class, null));
	}

	/**
	 * Deletes all uploads of a specific commit in a partition.
	 */
	public void deleteUploadsOfCommit(String partition, CommitDescriptor commit)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		// The same timestamp goes into the deletion marker and into forgetting the upload status,
		// so both refer to one deletion instant.
		long deletionTimestamp = DateTimeUtils.millisNow();
		// A commit missing from the commit tree still yields candidates from its own branch,
		// timestamp and any unresolved revision in the branch name.
		List<ICommitIdentifier> commitCandidates = commitIdentifierCandidates(commit,
				findCommitTreeNode(commit).orElse(null));
		// Each archive is attributed to the first candidate whose path infix it contains; archives
		// matching no candidate stay in storage.
		Map<String, List<String>> archivesByRevision =
				storeMarkerAndCollectArchives(partition, ExternalStorageDeletionMarker.forCommit(
										storageAccess.configuration(), partition, commitCandidates, deletionTimestamp),
								archivePath -> commitCandidates.stream()
										.filter(candidate -> candidate.matchesArchivePath(archivePath)).findFirst());
		// Storage deletion and index cleanup happen before the report and status cleanup, so a
		// failure here leaves reports and statuses in place.
		List<String> deletedArchives = deleteAndDropFromIndexes(partition, archivesByRevision);
		reportArchiveIndex.removeReportsInArchives(List.of(commit), deletedArchives);
		// A revision candidate counts as coverage even when no archive was found, since archives
		// for it may still arrive and are caught by the stored marker.
		boolean archivesCovered = !archivesByRevision.isEmpty() || commitCandidates.stream().anyMatch(Revision.class::isInstance);
		uploadStatusRemover.forgetUpload(commit, partition, deletionTimestamp, archivesCovered);
	}

	/**
	 * Deletes all uploads of all commits in the given partition.
	 */
	public void deleteUploadsOfPartition(String partition)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		// One timestamp is shared by the partition marker and the status removal.
		long deletionTimestamp = DateTimeUtils.millisNow();
		Map<String, List<String>> archivesByRevision =
				storeMarkerAndCollectArchives(partition, ExternalStorageDeletionMarker.forPartition(
						storageAccess.configuration(), partition, deletionTimestamp), ICommitIdentifier::extractFrom);
		List<String> deletedArchives = deleteAndDropFromIndexes(partition, archivesByRevision);
		// Statuses are forgotten first because the forgotten commits determine which reports get
		// removed.
		List<CommitDescriptor> forgottenCommits = uploadStatusRemover.forgetUploadsOfPartition(partition, deletionTimestamp);
		reportArchiveIndex.removeReportsInArchives(forgottenCommits, deletedArchives);
	}

	/**
	 * Stores the deletion marker and groups the known archives of the partition by revision. Returns a map from the
	 * archive index revision to paths of archives that should get deleted for that revision. Archives which are not
	 * recognized via {@code identifyCommit} are not included.
	 */
	private Map<String, List<String>> storeMarkerAndCollectArchives(String partition,
			ExternalStorageDeletionMarker deletionMarker, Function<String, Optional<ICommitIdentifier>> identifyCommit)
			throws StorageException {
		// The marker is stored before the archives are listed, so archives that appear during the
		// deletion can still be matched against it later.
		connectorIndexes.synchronizerInputIndex().addDeletionMarker(deletionMarker);
		Map<String, List<String>> archivesByRevision = new HashMap<>();
		// Archives are grouped by their index revision because the archive index removes entries
		// per revision and the rollback is announced per revision.
		for (String archive : connectorIndexes.archiveIndexAccess().getKnownArchivesOfPartition(partition)) {
			identifyCommit.apply(archive)
					.ifPresent(identifier -> archivesByRevision.computeIfAbsent(identifier.indexRevision(),
							s -> new ArrayList<>()).add(archive));
		}
		return archivesByRevision;
	}

	/**
	 * Returns all commit identifier candidates that could link an archive path to the commit being deleted. Besides the
	 * commit's own branch and timestamp, this covers an unresolved revision in the branch name and, if available, the
	 * branch, original timestamp and revision of the commit tree node.
	 *
	 * @param commitTreeNode the commit tree node of the deleted commit, can be {@code null} if the deleted commit is not
	 * contained in the commit tree.
	 */
	private static List<ICommitIdentifier> commitIdentifierCandidates(CommitDescriptor commit,
			@Nullable CommitTreeNode commitTreeNode) {
		// A linked set drops duplicate candidates, for example when the tree node has the same
		// branch and timestamp as the commit, while keeping insertion order so the commit's own
		// branch and timestamp is tried first.
		Set<ICommitIdentifier> candidates = new LinkedHashSet<>();
		candidates.add(new BranchAndTimestamp(commit.getBranchName(), commit.getTimestamp()));
		ExternalStorageRevisionUtils.extractUnresolvedRevision(commit.getBranchName())
				.ifPresent(revision -> candidates.add(new Revision(revision)));
		if (commitTreeNode != null) {
			// The original timestamp is used because archive paths may carry it rather than the
			// adjusted timestamp of the descriptor.
			candidates.add(new BranchAndTimestamp(commitTreeNode.getBranchName(), commitTreeNode.getOriginalTimestamp()));
			candidates.add(new Revision(commitTreeNode.getRevision().getRevision()));
		}
		return List.copyOf(candidates);
	}

	/**
	 * Loads the whole commit tree and matches the commit against either the original or the
	 * adjusted timestamp, since callers may pass either.
	 */
	private Optional<CommitTreeNode> findCommitTreeNode(CommitDescriptor commit) throws StorageException {
		return connectorIndexes.commitTreeIndex().loadTree().getAllNodes().stream()
				.filter(node -> node.getCommitDescriptorWithOriginalTimestamp().equals(commit)
						|| node.getCommitDescriptorWithAdjustedTimestamp().equals(commit))
				.findFirst();
	}

	/**
	 * Deletes the given archives from the external storage, removes them from the archive index and the synchronizer
	 * input index and announces a rollback for the affected revisions. Returns the deleted archives, or an empty list if
	 * there were no archives.
	 */
	private List<String> deleteAndDropFromIndexes(String partition, Map<String, List<String>> archivesByRevision)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		// Nothing is touched when no archive matched; the marker is still stored by the caller.
		if (archivesByRevision.isEmpty()) {
			LOGGER.info("Found no external storage upload to delete for partition '{}'.", partition);
			return Collections.emptyList();
		}
		// The rollback is recorded before the files are deleted, so a failure after this point
		// still leads to reprocessing of the affected revisions.
		announceRollback(archivesByRevision.keySet());
		SimpleArtifactStoreClientBase<?> client = storageAccess.createClient();
		List<String> archives = archivesByRevision.values().stream().flatMap(Collection::stream).toList();
		// All archives go in one call, regardless of revision.
		client.deleteFiles(storageAccess.configuration().repositoryOrBucketName(), archives);
		// The archive index entries are removed only after the storage deletion succeeded.
		connectorIndexes.archiveIndexAccess().removeArchives(archivesByRevision.keySet(), archives);
		connectorIndexes.synchronizerInputIndex().removeKeysToSynchronizeIncrementally(archives);
		LOGGER.info("Deleted {} upload(s) of {} revision(s).", archives.size(), archivesByRevision.size());
		return archives;
	}

	/**
	 * Records the revisions whose archives were removed in the retriever input index.
	 */
	private void announceRollback(Collection<String> revisions) throws StorageException {
		connectorIndexes.retrieverInputIndex().addRevisionsWithRemovedArchives(revisions);
	}

	/**
	 * Grouped access to the {@link IExternalStorageConfiguration} and the means to create a client on it.
	 */
	record ExternalStorageAccess(IExternalStorageConfiguration configuration,
								 IClientProvider clientProvider) {
		/**
		 * Client creation is deferred until archives actually need deleting, so an empty deletion
		 * never connects to the storage.
		 */
		SimpleArtifactStoreClientBase<?> createClient()
				throws StorageException, ProjectConfigurationException, RepositoryException {
			return clientProvider.createClient(configuration);
		}
	}

	/**
	 * Grouped access to the indexes this deleter queries/updates.
	 */
	record ConnectorIndexes(
			ArchiveIndexAccess archiveIndexAccess,
			CommitTreeIndex commitTreeIndex, ArtifactStoreChangeSynchronizerInputIndex synchronizerInputIndex,
			ArtifactStoreChangeRetrieverInputIndex retrieverInputIndex) {
	}
}
