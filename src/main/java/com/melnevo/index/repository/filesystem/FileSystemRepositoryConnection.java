package com.melnevo.index.repository.filesystem;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.CommitInformation;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.melnevo.index.repository.IRepositoryState;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Establishes a connection to a file system. */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/**
	 * Prefix of every change set message; the UI date and the raw millisecond timestamp are
	 * appended to it.
	 */
	public static final String CHANGE_SET_MESSAGE = "File system import/update ";

	/** The timestamp of the execution of the connection. */
	private final long timestamp;

	/** The base directory. */
	private final File baseDirectory;

	/** The cache branching layer to persist file states. */
	private final IBranchingLayer fileSystemCacheBranchingLayer;

	/** The changeset between the last revision in the Melnevo db and current file system state. */
	private RepositoryChangeSet changeSet;

	private final ServerOptionIndex serverOptionIndex;

	public FileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			File baseDirectory, long timestamp, IBranchingLayer fileSystemCacheBranchingLayer,
			ServerOptionIndex serverOptionIndex) {
		super(connectorBaseParameterStep);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.fileSystemCacheBranchingLayer = fileSystemCacheBranchingLayer;
		this.serverOptionIndex = serverOptionIndex;
	}

	/**
	 * Nothing needs syncing because each expansion reads the file system directly.
	 */
	@Override
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException, StorageException {
		// nothing to do here
		return true;
	}

	/** Simple implementation of a repository state based on a hash of the included files. */
	@IndexValueClass
	private record FileSystemRepositoryState(int hash) implements IRepositoryState {
	}

	/**
	 * The hash covers only absolute path and last-modified time, never content, so a content edit
	 * that keeps the timestamp leaves the state unchanged.
	 */
	@Override
	public IRepositoryState getRepositoryState() throws RepositoryException, StorageException {
		try {
			Hasher hasher = Hashing.murmur3_32_fixed().newHasher();
			for (File includedFile : getIncludedFiles()) {
				hasher.putString(includedFile.getAbsolutePath(), StandardCharsets.UTF_8);
				hasher.putLong(FileSystemUtils.getLastModifiedTimestamp(includedFile));
			}
			return new FileSystemRepositoryState(hasher.hash().asInt());
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * The revision string is the connection's millisecond timestamp, so one connection can add at
	 * most one node per branch.
	 */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {
		// First we check whether we have already analyzed this revision.
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(baseParameters.getDefaultBranchName());

		long usedTimestamp = timestamp;
		if (latestRevision.isEmpty()) {
			// With no earlier revision, hidden element connectors use timestamp 2 instead of now,
			// giving them a fixed revision "2".
			if (isHiddenElementConnector()) {
				// Hidden element connectors start with a fixed early timestamp
				usedTimestamp = 2;
			}
		}

		// For file system the timestamp actually is the revision.
		String revision = String.valueOf(usedTimestamp);

		try {
			FileSystemCacheIndex fileSystemCacheIndex = openCacheIndex(revision, true);
			updateCache(fileSystemCacheIndex);
			// updateCache leaves changeSet null when nothing changed, so no node is added in that
			// case.
			if (changeSet == null) {
				return CommitTreeExpansionResult.empty();
			}

			CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, getDefaultBranchName());
			List<CommitTreeRevision> parentRevisions = latestRevision.map(this::createParentRevisionsList)
					.orElse(Collections.emptyList());

			// This happens when the cache already holds this exact revision, for example a rerun
			// of hidden element connector "2".
			if (parentRevisions.contains(commitTreeRevision)) {
				// If we already cached the change in a previous execution there's no need to add it again.
				return CommitTreeExpansionResult.empty();
			}

			// Stored at the revision's timestamp so getChangeSet can read it back later.
			fileSystemCacheIndex.setChangeSet(changeSet);

			Set<ICommitTreeNode> addedNodes = Set.of(commitTree.addNode(IChangeRetrieverCommitTree.NodeData
					.of(commitTreeRevision, timestamp, parentRevisions)));
			return CommitTreeExpansionResult.of(addedNodes);
		} catch (StorageException e) {
			throw new RepositoryException("Unable to write changeset for revision: " + revision, e);
		}
	}

	private List<CommitTreeRevision> createParentRevisionsList(String revision) {
		return Collections.singletonList(new CommitTreeRevision(revision, getDefaultBranchName()));
	}

	/**
	 * Updates the cache from the file system and computes the changeset compared to the cached state.
	 */
	private void updateCache(FileSystemCacheIndex fileSystemCacheIndex)
			throws RepositoryException {

		// Cached paths are gathered first, so new-file detection does not see entries added during
		// this same pass.
		try {
			List<FileSystemCacheEntry> cacheEntries = fileSystemCacheIndex
					.getFileSystemCacheEntries(baseDirectory.getAbsolutePath());

			Set<String> relativeFilePathsFromCache = new HashSet<>();
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}

			changeSet = createEmptyChangeSet();
			// New files go first; cacheModifiedOrDeletedFiles walks only the earlier snapshot, so
			// newly added files are never also marked as edited.
			cacheNewFiles(relativeFilePathsFromCache, fileSystemCacheIndex);
			cacheModifiedOrDeletedFiles(cacheEntries, fileSystemCacheIndex);
		} catch (StorageException | IOException e) {
			// On failure the partial change set is dropped, so no partial revision is added.
			changeSet = null;
			throw new RepositoryException(e);
		}

		// An empty change set is stored as null, which the caller treats as "no new revision".
		if (changeSet.isEmpty()) {
			changeSet = null;
		}
	}

	private RepositoryChangeSet createEmptyChangeSet() {
		return new RepositoryChangeSet(String.valueOf(timestamp), getDefaultBranchName(), timestamp, "Melnevo",
				getCommitMessage(), getCodePatternSupport(), timestamp);
	}

	private String getCommitMessage() {
		// For example, timestamp 1000 gives "File system import/update <formatted date (1000)>.".
		return CHANGE_SET_MESSAGE + "<" + DateTimeUtils.getUiFormattedDateString(timestamp) + " (" + timestamp + ")>.";
	}

	/**
	 * Walk through the included files in the file system and check which ones are new compared to the cached state.
	 *
	 * @param relativeFilePathsFromCache
	 *            The relative paths of the files that were in the cache before the update
	 * @param fileSystemCacheIndex
	 *            The cache to use for this method call.
	 */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache, FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException, RepositoryException {

		FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
		for (File file : getIncludedFiles()) {
			String filename = getRelativePath(file, baseDirectory);
			if (relativeFilePathsFromCache.contains(filename)) {
				// File is cached already, so we don't need to retrieve it
				continue;
			}

			Path filePath = baseDirectory.toPath().resolve(filename);
			// Unlike the files retriever, a failed access check here aborts the update instead of
			// skipping the file.
			filesystemAccessOption.validateRepositoryAccess(filePath);

			byte[] content = Files.readAllBytes(file.toPath());
			addChangeToCache(filename, ERepositoryChangeType.ADD, content,
					FileSystemUtils.getLastModifiedTimestamp(file),
					fileSystemCacheIndex);
		}
	}

	/**
	 * Walk through the files contained in the file system cache for the given project and check differences to the
	 * cached state (deleted files, modified files).
	 *
	 * @param cachedEntries
	 *            The entries that were in the cache before the update
	 * @param fileSystemCacheIndex
	 *            The cache to use for this method call.
	 */
	private void cacheModifiedOrDeletedFiles(List<FileSystemCacheEntry> cachedEntries,
			FileSystemCacheIndex fileSystemCacheIndex)
			throws StorageException, IOException {

		for (FileSystemCacheEntry entry : cachedEntries) {
			// Deletions are found only from cached entries, so an excluded file that is still
			// cached is not reported as deleted while it exists on disk.
			File fileFromFS = new File(baseDirectory, entry.getPath());
			if (!fileFromFS.exists()) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.DELETE, null, null, fileSystemCacheIndex);
				continue;
			}

			cacheModifiedFile(entry, fileFromFS, fileSystemCacheIndex);
		}
	}

	private void cacheModifiedFile(FileSystemCacheEntry entry, File fileFromFS,
			FileSystemCacheIndex fileSystemCacheIndex) throws IOException, StorageException {
		long lastModifiedTimestamp = FileSystemUtils.getLastModifiedTimestamp(fileFromFS);
		// An unchanged modification time skips the read entirely; content is compared only when
		// the time differs.
		if (lastModifiedTimestamp == entry.getLastModified()) {
			return;
		}

		byte[] content = Files.readAllBytes(fileFromFS.toPath());
		// If the time changed but the bytes match, nothing is recorded and the cached timestamp
		// stays at its old value.
		if (!Arrays.equals(content, entry.getContents())) {
			addChangeToCache(entry.getPath(), ERepositoryChangeType.EDIT, content, lastModifiedTimestamp,
					fileSystemCacheIndex);
		}
	}

	/** Caches the given change and adds it to the changelist. */
	private void addChangeToCache(String relativeFilePath, ERepositoryChangeType changeType, byte[] content,
			Long lastModified, FileSystemCacheIndex fileSystemCacheIndex) throws StorageException {
		if (changeType == ERepositoryChangeType.DELETE) {
			// The cache is keyed by absolute base path plus relative path, so separate base
			// directories keep separate entries.
			fileSystemCacheIndex.removeFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			fileSystemCacheIndex.setFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath,
					new FileSystemCacheEntry(relativeFilePath, content, lastModified));
		}

		// Requires updateCache to have set changeSet beforehand; otherwise this line fails.
		changeSet.addChange(relativeFilePath, changeType);
	}

	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	private List<File> getIncludedFiles() {
		return FileSystemUtils.listFilesRecursively(baseDirectory,
				file -> file.isFile() && isIncluded(getRelativePath(file, baseDirectory)));
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		List<File> files = getIncludedFiles();
		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}
		return result;
	}

	/** Returns the relative path of file from baseDirectory. */
	public static String getRelativePath(File file, File baseDirectory) {
		// Both paths are resolved to their real form, so a symlinked base or file still
		// relativizes correctly.
		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();
		try {
			// Resolve symbolic links where possible.
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();
		} catch (IOException e) {
			// ignore - the path is not valid, so we cannot resolve symbolic links.
		}
		Path relativePath = basePath.relativize(absolutePath);
		// Separators are normalized so cache keys match across platforms.
		return FileSystemUtils.normalizeSeparators(relativePath.toString());
	}

	/**
	 * Opens the cache index for the given revision. In readWrite mode, changes are written at the revision's
	 * timestamp; otherwise the state of the default branch at the revision's timestamp is read.
	 */
	private FileSystemCacheIndex openCacheIndex(String revision, boolean readWrite) throws StorageException {
		HistoryAccessOption historyAccess;
		if (readWrite) {
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(getDefaultBranchName(),
					Long.parseLong(revision));
		} else {
			historyAccess = HistoryAccessOption.readTimestamp(getDefaultBranchName(), Long.parseLong(revision));
		}
		// Reads and writes use the revision timestamp parsed from the revision string, so that string
		// must be numeric.
		return new FileSystemCacheIndex(fileSystemCacheBranchingLayer.openStore(historyAccess));
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		try {
			FileSystemCacheEntry entry = openCacheIndex(revision.getRevision(), false)
					.getFileSystemCacheEntry(baseDirectory.getAbsolutePath(), path);
			// A missing entry fails an assertion rather than returning null.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at revision " + revision + ".");
			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, long revisionTimestamp,
			CommitTreeRevision parentRevision) throws RepositoryException {
		try {
			// Reads the change set that expandCommitTreeNodes stored at the requested revision.
			return openCacheIndex(revision.getRevision(), false).getChangeSet();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to load changest for revision: " + revision, e);
		}
	}

	@Override
	public boolean supportsSkipping() {
		return false;
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision) {
		// Author and message depend on this connection's timestamp, not on the revision asked for.
		return new CommitInformation("Melnevo", null, getCommitMessage());
	}

}
