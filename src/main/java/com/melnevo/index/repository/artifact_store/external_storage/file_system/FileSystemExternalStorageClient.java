/*
 * Stores outgoing files under a base directory by content, naming each from its xxHash64 value
 * plus the target extension, and keeps a path mapping from item paths to those stored names. Every
 * mapping access goes through one FileSystemSynchronizer on the same base path: reads run inside
 * doSynchronized or computeSynchronized, and writes inside writeSynchronized, which also supplies
 * a mapping writer. Several items can share one stored file, so deletion checks the mapping for
 * other entries naming that file before removing it. Archive reads, puts and deletes require an
 * empty repository name.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping.FileSystemSynchronizer;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping.PathMapping;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping.MelnevoItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Retrieves/ synchronizes selected parts of sources with TS stored on the local
 * file system
 */
public class FileSystemExternalStorageClient
		extends SimpleArtifactStoreClientBase<FileSystemExternalStorageRepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Root directory; every stored file name from the mapping is resolved against it.
	 */
	private final Path basePath;
	private final FileSystemSynchronizer fileSystemSynchronizer;

	public FileSystemExternalStorageClient(Path basePath) {
		this.basePath = basePath;
		this.fileSystemSynchronizer = new FileSystemSynchronizer(basePath);
	}

	/**
	 * Accepts either a URI with a scheme or a plain path string, as handled by parsePath.
	 */
	public FileSystemExternalStorageClient(String basePath)
			throws ConnectorValidationException {
		this(parsePath(basePath));
	}

	@Override
	public void forEachEntryInArchive(String repository, String melnevoPath,
									  BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException {
		// the client is instantiated per repository, meaning the argument repository is
		// always empty
		checkRepositoryNameIsEmpty(repository);

		// The mapping lookup and the archive read both happen inside one doSynchronized call.
		fileSystemSynchronizer.doSynchronized(
				pathMapping -> forEachEntryInArchiveSynchronized(melnevoPath, consumer, pathMapping));
	}

	private void forEachEntryInArchiveSynchronized(String melnevoPath,
												   BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer,
												   PathMapping pathMapping) throws RepositoryException {

		// Melnevo paths with no entry in the mapping are rejected rather than read as raw file
		// names.
		Path fileSystemPath = pathMapping.getFileSystemPath(melnevoPath)
				.orElseThrow(() -> new RepositoryException("Unknown archive '%s'.".formatted(melnevoPath)));

		// Mapped names are relative and resolved against basePath; the stream closes once
		// forEachEntryInArchiveStream returns or throws.
		try (InputStream contentStream = Files.newInputStream(basePath.resolve(fileSystemPath))) {
			forEachEntryInArchiveStream(fileSystemPath.toString(), contentStream, consumer);
		} catch (IOException e) {
			// Read failures report the mapped name, while storage failures raised by the consumer
			// are wrapped as they are.
			throw new RepositoryException("Failed to read archive '%s'.".formatted(fileSystemPath), e);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public ItemQueryResultData findItems(FileSystemExternalStorageRepositoryInfo info, Duration maxCacheAge)
			throws RepositoryException {
		// Builds the listing from the mapping as it stands inside the synchronizer, returned as a
		// full synchronization result.
		return fileSystemSynchronizer.computeSynchronized(this::findItemsSynchronized);
	}

	private ItemQueryResultData findItemsSynchronized(PathMapping pathMapping) throws RepositoryException {
		// Each mapped pair is (stored file name, item); pairs whose file is gone yield empty and
		// are dropped, so a file removed by hand vanishes from the listing while its mapping entry
		// stays.
		return ItemQueryResultData.forFullSynchronizationWithAllKeys(
				IStreamWithException.wrap(pathMapping.streamMappedItems())
						.withException(RepositoryException.class)
						.map(pair -> createArtifactStoreItemData(pair.getFirst(), pair.getSecond()))
						.filter(Optional::isPresent)
						.map(Optional::get)
						.collect(Collectors.toList()));
	}

	private Optional<ArtifactStoreItemData> createArtifactStoreItemData(String fileSystemPath, MelnevoItem item)
			throws RepositoryException {
		if (!Files.exists(basePath.resolve(fileSystemPath))) {
			LOGGER.info("Skipping entry '{}' because the file '{}' does not exist. Assuming it was deleted manually.",
					item, fileSystemPath);
			return Optional.empty();
		}

		// The timestamp comes from the stored file and the rest from the mapping item, so items
		// sharing content all report the shared file's time.
		Instant lastModifiedTime = getLastModifiedTime(fileSystemPath);
		ArtifactStoreItemData itemData = new ArtifactStoreItemData(item.itemPath(), item.itemName(),
				lastModifiedTime.toEpochMilli(), item.contentLength());
		return Optional.of(itemData);
	}

	@Override
	public void putFile(String repositoryOrBucketName, IOutgoingExternalStorageFile file) throws RepositoryException {
		checkRepositoryNameIsEmpty(repositoryOrBucketName);
		// The hash is computed outside the write block and reads the data stream once;
		// writeTargetFile reads it again, so getDataStream must be callable more than once.
		String relativeFilePath = getRelativeFilePath(file);

		fileSystemSynchronizer.writeSynchronized((mapping, pathMappingWriter) -> {
			// Writing comes first, so a failed write throws before any mapping entry is added.
			writeTargetFile(file, relativeFilePath);

			pathMappingWriter.add(new MelnevoItem(file), relativeFilePath);
		});
	}

	@Override
	public void deleteFiles(String repositoryOrBucketName, Collection<String> paths) throws RepositoryException {
		checkRepositoryNameIsEmpty(repositoryOrBucketName);

		fileSystemSynchronizer.writeSynchronized((pathMapping, pathMappingWriter) -> {
			// One write block covers all paths; an exception on one path stops processing of the
			// rest.
			for (String path : paths) {
				deleteFileSynchronized(pathMapping, pathMappingWriter, path);
			}
		});
	}

	private void deleteFileSynchronized(PathMapping pathMapping, PathMapping.Writer pathMappingWriter, String melnevoPath) throws RepositoryException {
		Optional<Path> fileSystemPath = pathMapping.getFileSystemPath(melnevoPath);
		// Unknown paths are skipped, so deleting an already deleted path does nothing.
		if (fileSystemPath.isEmpty()) {
			LOGGER.debug("Skipping deletion of '{}': the path does not exist.", melnevoPath);
			return;
		}

		pathMappingWriter.remove(melnevoPath);

		String fileName = fileSystemPath.get().toString();
		// For example, if a/x.txt and b/y.txt have equal content and both map to 42.txt, deleting
		// a/x.txt keeps 42.txt while b/y.txt is still mapped.
		if (pathMapping
				.streamMappedItems()
				.anyMatch(pair -> pair.getFirst().equals(fileName))) {
			// the deleted item was a duplicate of another entry so we don't
			// delete its source file
			return;
		}

		try {
			// deleteIfExists also tolerates a file already removed by hand, matching how listing
			// skips missing files.
			Files.deleteIfExists(basePath.resolve(fileName));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private Instant getLastModifiedTime(String fileSystemPath) throws RepositoryException {
		try {
			return Files.getLastModifiedTime(basePath.resolve(fileSystemPath)).toInstant();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private void writeTargetFile(IOutgoingExternalStorageFile file, String relativeFilePath)
			throws RepositoryException {
		Path targetFile = basePath.resolve(relativeFilePath);
		// An existing target is kept: its name is the content hash, so an equal name is taken as
		// equal content and the copy is skipped.
		if (Files.exists(targetFile)) {
			return;
		}

		try (InputStream dataStream = file.getDataStream()) {
			FileSystemUtils.ensureParentDirectoryExists(targetFile);
			// Without copy options this throws if the target appeared after the exists check,
			// which surfaces as RepositoryException.
			Files.copy(dataStream, targetFile);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Set<String> fetchBranches(FileSystemExternalStorageRepositoryInfo info)
			throws RepositoryException, ProjectConfigurationException {
		// The pattern must match the whole full path, and group 1 becomes the branch; for example,
		// (\w+)/.* on main/src/A.java gives main, while non-matching paths or patterns without
		// groups add nothing.
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());
		return findItems(info, Duration.ZERO).getItems().stream().map(ArtifactStoreItemData::getFullPath)
				.map(compiledBranchExtractionPattern::matcher).filter(Matcher::matches)
				.filter(matcher -> matcher.groupCount() > 0)
				.map(matcher -> matcher.group(1)).collect(Collectors.toSet());
	}

	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix)
			throws RepositoryException, ProjectConfigurationException {
		// nothing to do
	}

	/**
	 * Validates the given path as URI or file system path.
	 *
	 * @return the parsed path.
	 * @throws ConnectorValidationException if the given path is not valid.
	 */
	public static Path parsePath(String basePath) throws ConnectorValidationException {
		try {
			return tryParseAsUri(basePath).map(Path::of).orElseGet(() -> Path.of(basePath));
		} catch (InvalidPathException | FileSystemNotFoundException e) {
			throw new ConnectorValidationException("Invalid path '%s'.".formatted(basePath), e);
		}
	}

	private static Optional<URI> tryParseAsUri(String basePath) {
		try {
			// only URIs with a scheme can be converted to a path, others are plain file system paths
			return Optional.of(new URI(basePath)).filter(URI::isAbsolute);
		} catch (Exception ignored) {
			// Strings that are not valid URI syntax, for example those with spaces, fall back to a
			// plain path.
			return Optional.empty();
		}
	}

	/**
	 * @return the relative path under which the given file is stored, built from its
	 *         content hash and the file extension of its target path.
	 * @throws RepositoryException in case the content of the file could not be read
	 */
	@VisibleForTesting
	static String getRelativeFilePath(IOutgoingExternalStorageFile file) throws RepositoryException {
		// For example, content hashing to 42 with target path src/a.txt yields 42.txt; the hash is
		// a signed long, so a name can start with a minus sign.
		return computeContentHash(file) + "." + FileSystemUtils.getFileExtension(file.getTargetPath());
	}

	private static long computeContentHash(IOutgoingExternalStorageFile file) throws RepositoryException {
		try (StreamingXXHash64 streamingHash = XXHashUtils.streamingHash64();
				InputStream dataStream = file.getDataStream()) {
			// Reads in 8 KiB chunks and hashes only the bytesRead prefix of the buffer, so a short
			// final chunk adds no stale bytes.
			byte[] buffer = new byte[8192];
			int bytesRead = dataStream.read(buffer);
			while (bytesRead != -1) {
				streamingHash.update(buffer, 0, bytesRead);
				bytesRead = dataStream.read(buffer);
			}

			return streamingHash.getValue();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static void checkRepositoryNameIsEmpty(String repositoryOrBucketName) {
		// A violation throws Guava's IllegalArgumentException rather than RepositoryException; the
		// message is formatted even when the check passes.
		Preconditions.checkArgument(StringUtils.isEmpty(repositoryOrBucketName),
				"Parameter should be empty but was '%s'.".formatted(repositoryOrBucketName));
	}
}
