/*
 * Records a deletion request against one external storage (bucket or repository name, upload
 * prefix, partition, optional commit infixes and cutoff timestamp) and decides which stored
 * archives it covers. collectDeletedArchives applies a list of markers to a batch of archives and
 * assigns each archive to the first matching marker of the same storage. It then drops paths that
 * are still in the repository index or awaiting integration, leaving the remaining paths per
 * marker.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Data structure encapsulating all information necessary to decide whether to delete a given file from external storage.
 */
@SuppressWarnings("SerializableAccrossVersions")
@IndexValueClass
public record ExternalStorageDeletionMarker(
		String partition,
		@Nullable List<String> commitPathInfixes,
		long deletionTimestamp,
		String repositoryOrBucketName,
		String uploadPathPrefix) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	public ExternalStorageDeletionMarker {
		// Copying stores an immutable list; null is kept because it means the marker covers the
		// whole partition.
		if (commitPathInfixes != null) {
			commitPathInfixes = List.copyOf(commitPathInfixes);
		}
	}

	public static ExternalStorageDeletionMarker forPartition(
			IExternalStorageConfiguration externalStorage,
			String partition,
			long deletionTimestamp) {
		return new ExternalStorageDeletionMarker(
				partition,
				null,
				deletionTimestamp,
				externalStorage.repositoryOrBucketName(),
				externalStorage.uploadPathPrefix());
	}

	public static ExternalStorageDeletionMarker forCommit(
			IExternalStorageConfiguration externalStorage,
			String partition,
			List<ICommitIdentifier> commitCandidates,
			long deletionTimestamp) {
		// Each candidate contributes its archivePathInfix, and any one of them appearing in a path
		// is enough to match.
		return new ExternalStorageDeletionMarker(
				partition,
				commitCandidates.stream()
						.map(ICommitIdentifier::archivePathInfix)
						.toList(),
				deletionTimestamp,
				externalStorage.repositoryOrBucketName(),
				externalStorage.uploadPathPrefix()
		);
	}

	/**
	 * Check whether the given archive matches this marker.
	 */
	public boolean matches(ArtifactStoreItemData item) {
		String path = item.getFullPath();
		// Only archives created strictly before the cutoff match; e.g. a cutoff of 1000 matches
		// creation time 999 but not 1000.
		return item.getCreationTimestamp() < deletionTimestamp
				&& path.startsWith(uploadPathPrefix)
				&& ExternalStorageArchivePathUtils.isInPartition(path, partition)
				&& (commitPathInfixes == null || commitPathInfixes.stream().anyMatch(path::contains));
	}

	/**
	 * Collects, per matching marker of the given storage, the paths of the given archives that are neither in the
	 * repository index nor awaiting integration.
	 */
	public static Map<ExternalStorageDeletionMarker, List<String>> collectDeletedArchives(
			Collection<ArtifactStoreItemData> archives,
			List<ExternalStorageDeletionMarker> markers,
			String repositoryOrBucketName,
			ArtifactStoreRepositoryIndex repositoryIndex,
			ArchiveIndexBase archiveIndex) throws StorageException {
		List<ExternalStorageDeletionMarker> markersOfStorage = markers.stream()
				.filter(marker -> marker.repositoryOrBucketName().equals(repositoryOrBucketName))
				.toList();
		Map<ExternalStorageDeletionMarker, List<String>> deletedArchives = new HashMap<>();
		List<String> matchedPaths = new ArrayList<>();
		for (ArtifactStoreItemData archive : archives) {
			// An archive that matches several markers is filed only under the first in list order,
			// so it appears once in the result.
			markersOfStorage.stream()
					.filter(marker -> marker.matches(archive))
					.findFirst()
					.ifPresent(marker -> {
						deletedArchives.computeIfAbsent(marker, marker1 -> new ArrayList<>())
								.add(archive.getFullPath());
						matchedPaths.add(archive.getFullPath());
					});
		}
		// When nothing matched, both index queries are skipped and the empty map is returned.
		if (matchedPaths.isEmpty()) {
			return deletedArchives;
		}
		Set<String> knownPaths = archiveIndex.getArchivePathsAwaitingIntegration(matchedPaths);
		knownPaths.addAll(repositoryIndex.getItems(matchedPaths).keySet());
		deletedArchives.values().forEach(paths -> paths.removeIf(knownPaths::contains));
		// Markers whose every path was still known are removed, so each returned list is
		// non-empty.
		deletedArchives.values().removeIf(List::isEmpty);
		return deletedArchives;
	}

}
