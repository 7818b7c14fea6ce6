/*
 * Answers which uploaded archive paths are known for a partition or a commit by merging two
 * sources: archives in the archive index, either recorded for a revision or awaiting integration,
 * and item paths of the repository index. Partition membership is a path substring test in
 * ExternalStorageArchivePathUtils, and commit membership is the commit identifier's own path
 * match. Registration and removal pass straight through to the underlying indexes.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Wraps the archive index and manages access to the archive index as well as the
 * repository index.
 */
final class ArchiveIndexAccess implements IArchiveIndexAccess {

	private final ArchiveIndexBase archiveIndex;
	private final ArtifactStoreRepositoryIndex repositoryIndex;

	public ArchiveIndexAccess(ArchiveIndexBase archiveIndex, ArtifactStoreRepositoryIndex repositoryIndex) {
		this.archiveIndex = archiveIndex;
		this.repositoryIndex = repositoryIndex;
	}

	@Override
	public void registerUploadedArchive(String uploadedPath) throws StorageException {
		archiveIndex.registerUploadedArchive(uploadedPath);
	}

	@Override
	public List<String> getKnownArchivesForSessionTarget(ExternalAnalysisSessionInfo session) throws StorageException {
		return getKnownArchives(ICommitIdentifier.from(session), session.getPartition());
	}

	/**
	 * Returns all archive paths in the given partition and for the given commit that are
	 * known by Melnevo, either because they are registered for the commit's revision or
	 * are currently pending to be integrated.
	 */
	private List<String> getKnownArchives(ICommitIdentifier commitIdentifier, String partition) throws StorageException {
		// Seeding a HashSet with the revision's archives and then adding the pending ones removes
		// duplicates, so a path that is both registered and pending appears once; the order of the
		// returned list follows set iteration and is not defined.
		Set<String> knownArchives = new HashSet<>(archiveIndex.getArchivePathsForRevisionAcrossBranches(commitIdentifier.indexRevision()));
		knownArchives.addAll(archiveIndex.getArchivePathsAwaitingIntegration());
		return knownArchives.stream()
				.filter(path -> ExternalStorageArchivePathUtils.isInPartition(path, partition))
				.filter(commitIdentifier::matchesArchivePath).toList();
	}

	public Set<String> getKnownArchivesOfPartition(String partition) throws StorageException {
		// Unlike the commit lookup, this scans every item path in the repository index, not one
		// revision's, and then adds the pending archives of the same partition into the same
		// mutable set.
		Set<String> knownArchives = collectArchivesOfPartition(repositoryIndex.getItemPaths(), partition);
		knownArchives.addAll(collectArchivesOfPartition(archiveIndex.getArchivePathsAwaitingIntegration(), partition));
		return knownArchives;
	}

	private static Set<String> collectArchivesOfPartition(Collection<String> paths, String partition) {
		Set<String> archivesOfPartition = new HashSet<>();
		for (String path : paths) {
			if (ExternalStorageArchivePathUtils.isInPartition(path, partition)) {
				archivesOfPartition.add(path);
			}
		}
		return archivesOfPartition;
	}

	@Override
	public void removeArchives(Collection<String> revisions, Collection<String> archivesToRemove) throws StorageException {
		// Repository items are removed first; if that call throws, the archive index is left
		// untouched.
		repositoryIndex.removeItems(archivesToRemove);
		archiveIndex.removeArchives(revisions, archivesToRemove);
	}

}
