package org.solmerio.engine.index.repository.filesystem;

import com.melnevo.index.repository.filesystem.FileSystemCacheEntry;
import com.melnevo.index.repository.filesystem.FileSystemCacheIndex;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A repository connector for accessing files on the local filesystem.
 */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** Name of change set author for file system update. */
	public static final String CHANGE_SET_AUTHOR = "Melnevo";

	/** Common commit message for all change events from this connector */
	public static final String CHANGE_SET_MESSAGE = "File system import/update ";

	/** The fixed timestamp to report as the update time. */
	private final long timestamp;

	/** Base directory of local repository copy. */
	private final File baseDirectory;

	/**
	 * Branching layer with cache index. Used to store the modified content of
	 * the file system directory to generate change sets with. New caches for
	 * the changes (as files are changed) must be added to this {@link #fileSystemCacheBranchingLayer}.
	 */
	private final IBranchingLayer fileSystemCacheBranchingLayer;

	/**
	 * The current {@link RepositoryChangeSet} between the
	 * {@link #fileSystemCacheBranchingLayer} and the file system. Set in
	 * {@link #expandCommitTreeNodes(ICommitTree)} and used in
	 * {@link #getChangeSet(CommitTreeRevision, CommitTreeRevision)}.
	 */
	private RepositoryChangeSet changeSet;
	
	/** {@code true} if hidden element connector is used and returns less than one repository change entry. */
	private final boolean hiddenElementConnector;

	/** Option index to perform access validation */
	private final ServerOptionIndex serverOptionIndex;

	/**
	 * Creates a new file system repository connection.
	 * 
	 * @param connectionIdentifier
	 *            The connection ID.
	 * @param defaultBranchName
	 *            The default branch name.
	 * @param baseDirectory
	 *            The base directory of the local repository copy.
	 * @param codePatternSupport
	 *            Helper class for include/exclude file patterns.
	 * @param testCodePatternSupport
	 *            Helper class for include/exclude test file patterns.
	 * @param startDateOrRevision
	 *            The start date or revision.
	 * @param endDateOrRevision
	 *            The end date or revision.
	 * @param branchingEnabled
	 *            whether dynamic branching is enabled
	 * @param branchPatternSupport
	 *            helper for include/exclude branch patterns
	 * @param timestamp
	 *            fixed timestamp to report as the update time
	 * @param serverOptionIndex
	 * 				Optional {@link ServerOptionIndex} to access engine options (e.g. file system security config)
	 */
	public FileSystemRepositoryConnection(String connectionIdentifier, String defaultBranchName, File baseDirectory,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, long timestamp,
			IBranchingLayer fileSystemCacheBranchingLayer, boolean hiddenElementConnector, ServerOptionIndex serverOptionIndex) {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.fileSystemCacheBranchingLayer = fileSystemCacheBranchingLayer;
		this.hiddenElementConnector = hiddenElementConnector;
		this.serverOptionIndex = serverOptionIndex;
	}

	/** Only expands a single node with revision: {@link #timestamp}. */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(defaultBranchName);
		long usedTimestamp = timestamp;
		// When the default branch has no revision yet and this is a hidden element connector, the
		// fixed value 2 replaces the configured timestamp as the revision; the node added below
		// still uses the configured timestamp as its time.
		if (latestRevision.isEmpty() && hiddenElementConnector) {
			usedTimestamp = 2L;
		}
		// The revision string is the decimal timestamp, e.g. 1700000000000 becomes
		// "1700000000000"; openCacheIndex parses it back with Long.valueOf, so it must stay
		// numeric.
		String revision = String.valueOf(usedTimestamp);

		try {
			// The cache is opened read-write so that updateCache writes its entries at this
			// revision's timestamp while reading the head state.
			FileSystemCacheIndex fileSystemCacheIndex = openCacheIndex(revision, true);
			updateCache(fileSystemCacheIndex);
			// updateCache leaves changeSet null both when nothing differs from the cache and,
			// before throwing, when storage or I/O fails.
			if (changeSet == null) {
				// early exit if we have nothing to do: no changes were found
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
						.build();
			}

			CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, defaultBranchName);

			// There is at most one parent, the latest revision on the default branch, or none for
			// the first import.
			List<CommitTreeRevision> parentRevisions = createParentRevisionsList(latestRevision);

			// If the latest revision already equals this one, the node exists and is not added
			// again; the cache entries written above are kept, but no change set is stored.
			if (parentRevisions.contains(commitTreeRevision)) {
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true)
						.build();
			}

			// we have all necessary information to persist the change set
			fileSystemCacheIndex.setChangeSet(changeSet);
			// The change set must be stored before the node is added, because getChangeSet reads
			// it back from the cache at this revision.
			commitTree.addNode(commitTreeRevision, timestamp, parentRevisions);

			return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to write changeset for revision: " + revision, e);
		}
	}

	/**
	 * Creates a list of parent revisions (only containing a single element
	 * (given revision), or empty if the given {@link Optional} is empty).
	 */
	private List<CommitTreeRevision> createParentRevisionsList(Optional<String> revision) {
		// An empty list makes the new node a root of the commit tree.
		if (revision.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new CommitTreeRevision(revision.get(), defaultBranchName));
	}

	/**
	 * Update the file system cache in the current branching store for the
	 * current time stamp based on the current files in this directory. Sets a
	 * new {@link #changeSet}. After calling this method, the
	 * {@link #changeSet} is not {@code null} if it changed at all.
	 */
	private void updateCache(FileSystemCacheIndex fileSystemCacheIndex) throws RepositoryException {
		try {
			// Entries are keyed by the absolute base directory, so the same directory reached
			// under a different absolute path gets a separate cache.
			List<FileSystemCacheEntry> cacheEntries = fileSystemCacheIndex
					.getFileSystemCacheEntries(baseDirectory.getAbsolutePath());

			Set<String> relativeFilePathsFromCache = new HashSet<>();
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}

			// A fresh change set is created on every call, so changes never carry over from an
			// earlier expansion.
			changeSet = createEmptyChangeSet();
			// New files are handled before known ones; both steps write into the same change set,
			// which addChangeToCache requires to be non-null.
			cacheNewFiles(relativeFilePathsFromCache, fileSystemCacheIndex);
			// This iterates the entry list read before new files were added, so files added just
			// now are not checked again as modified.
			cacheModifiedOrDeletedFiles(cacheEntries, fileSystemCacheIndex);
		} catch (StorageException | IOException e) {
			changeSet = null;
			throw new RepositoryException(e);
		}

		// An empty change set is turned into null so callers need only one test for "nothing to
		// do".
		if (changeSet.isEmpty()) {
			changeSet = null;
		}
	}

	/**
	 * Creates an empty {@link RepositoryChangeSet}.
	 */
	private RepositoryChangeSet createEmptyChangeSet() {
		// The timestamp serves as revision, commit time and the final constructor argument alike.
		return new RepositoryChangeSet(String.valueOf(timestamp), defaultBranchName, timestamp, CHANGE_SET_AUTHOR,
				getCommitMessage(), codePatternSupport, timestamp);
	}

	/**
	 * The commit message for the change set between the cache and the file
	 * system.
	 */
	private String getCommitMessage() {
		// Example: timestamp 0 gives "File system import/update <" plus the Date text for epoch 0
		// in the JVM's default time zone, then ">.".
		return CHANGE_SET_MESSAGE + "<" + new Date(timestamp).toString() + ">.";
	}

	/**
	 * Compare the current files in the file system with the cache and add
	 * files not yet cached to the cache and the {@link #changeSet}.
	 */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache, FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException, RepositoryException {
		// The access option is read once per update and checked for every file before it is read.
		FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);

		for (File file : getIncludedFiles()) {
			// all checks only work on the relative file path
			String filename = getRelativePath(file, baseDirectory);
			// Paths already cached are skipped here; their changes are detected by
			// cacheModifiedOrDeletedFiles.
			if (relativeFilePathsFromCache.contains(filename)) {
				// this file is already cached
				continue;
			}

			Path filePath = baseDirectory.toPath().resolve(filename);
			// Validation runs on the path resolved from the base directory before any content is
			// read, so a rejected path adds nothing to the cache or change set.
			filesystemAccessOption.validateRepositoryAccess(filePath);

			byte[] content = FileSystemUtils.readFileBinary(file);
			addChangeToCache(filename, ERepositoryChangeType.ADD, content,
					FileSystemUtils.getLastModifiedTimestamp(file), fileSystemCacheIndex);
		}
	}

	/**
	 * Updates the cache and the associated {@link #changeSet} by looking at
	 * the current state of the known files.
	 */
	private void cacheModifiedOrDeletedFiles(List<FileSystemCacheEntry> cachedEntries,
			FileSystemCacheIndex fileSystemCacheIndex) throws StorageException, IOException {
		for (FileSystemCacheEntry entry : cachedEntries) {
			File fileFromFS = new File(baseDirectory, entry.getPath());

			// A cached path that no longer exists is recorded as a DELETE and its cache entry is
			// removed.
			if (!fileFromFS.exists()) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.DELETE, null, null, fileSystemCacheIndex);
				continue;
			}

			cacheModifiedFile(entry, fileFromFS, fileSystemCacheIndex);
		}
	}

	/**
	 * Checks whether an already known file was modified and caches and reports
	 * the change if yes.
	 */
	private void cacheModifiedFile(FileSystemCacheEntry entry, File fileFromFS,
			FileSystemCacheIndex fileSystemCacheIndex) throws IOException, StorageException {
		long lastModifiedTimestamp = FileSystemUtils.getLastModifiedTimestamp(fileFromFS);
		// The timestamp is only a cheap first filter; the content comparison below decides, so
		// touching a file without changing it reports nothing.
		if (lastModifiedTimestamp != entry.getLastModified()) {
			byte[] content = FileSystemUtils.readFileBinary(fileFromFS);
			// The cached entry keeps its old timestamp when contents are equal, so such a file is
			// reread on each update until its content changes.
			if (!Arrays.equals(content, entry.getContents())) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.EDIT, content, lastModifiedTimestamp,
						fileSystemCacheIndex);
			}
		}
	}

	/**
	 * This adds the given change to the cache index and updates the
	 * {@link #changeSet} accordingly.
	 * 
	 * @param relativeFilePath
	 *            The file path relative to the working copy root dir
	 * @param changeType
	 *            The type of the change: {@link ERepositoryChangeType#ADD},
	 *            {@link ERepositoryChangeType#EDIT} or
	 *            {@link ERepositoryChangeType#DELETE}.
	 * @param content
	 *            The content of the file after the change. May be
	 *            <code>null</code> for {@code ERepositoryChangeType.DELETE}.
	 * @param lastModified
	 *            The lastModified timestamp of the file. It can only stored if the {@code changeType} is "ADD" or "EDIT".
	 * @param fileSystemCacheIndex
	 *            The cache index to update.
	 */
	private void addChangeToCache(String relativeFilePath, ERepositoryChangeType changeType, byte[] content,
			Long lastModified, FileSystemCacheIndex fileSystemCacheIndex) throws StorageException {
		// DELETE removes the entry, so content and lastModified are unused and may be null for it.
		if (changeType == ERepositoryChangeType.DELETE) {
			fileSystemCacheIndex.removeFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			fileSystemCacheIndex.setFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath,
					new FileSystemCacheEntry(relativeFilePath, content, lastModified));
		}

		// The change is added to the change set only after the cache write succeeds; a
		// StorageException leaves this path out of the change set.
		changeSet.addChange(relativeFilePath, changeType);
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/**
	 * Returns the included files.
	 */
	private List<File> getIncludedFiles() {
		// Only regular files whose relative path passes the include and exclude patterns are
		// returned; directories never count.
		return FileSystemUtils.listFilesRecursively(baseDirectory,
				file -> file.isFile() && isIncluded(getRelativePath(file, baseDirectory)));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		// The revision is ignored; the current directory contents are always listed.
		List<File> files = getIncludedFiles();

		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}
		return result;
	}

	/**
	 * Returns the path to the given file relative to the given baseDir.
	 */
	public static String getRelativePath(File file, File baseDirectory) {
		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();

		try {
			// use real paths so that files reached via links and via explicit
			// paths end up in the same cache entries
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();
		} catch (IOException e) {
			// if the real paths cannot be determined (e.g. the paths do not
			// exist), the unresolved paths are used instead
		}

		// Example: base /repo and file /repo/src/A.java give "src/A.java"; separators are
		// normalized so keys match on every platform.
		Path relativePath = basePath.relativize(absolutePath);
		return FileSystemUtils.normalizeSeparators(relativePath.toString());
	}

	/**
	 * Creates a {@link FileSystemCacheIndex} for the given
	 * {@link #fileSystemCacheBranchingLayer} in read-write mode if {@code readWrite == true} or in read-only
	 * mode at the revision's timestamp otherwise.
	 */
	private FileSystemCacheIndex openCacheIndex(String revision, boolean readWrite) throws StorageException {
		HistoryAccessOption historyAccess;
		if (readWrite) {
			// Reads see the head of the default branch while writes go to the revision's
			// timestamp; a non-numeric revision throws NumberFormatException.
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(defaultBranchName,
					Long.valueOf(revision));
		} else {
			historyAccess = HistoryAccessOption.readTimestamp(defaultBranchName, Long.valueOf(revision));
		}

		return new FileSystemCacheIndex(fileSystemCacheBranchingLayer.openStore(historyAccess));
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		try {
			FileSystemCacheEntry entry = openCacheIndex(revision.getRevision(), false)
					.getFileSystemCacheEntry(baseDirectory.getAbsolutePath(), path);

			// A missing path at this revision fails an assertion instead of returning null
			// content.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at revision " + revision + ".");

			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// Returns the change set stored by expandCommitTreeNodes for this revision; the parent
			// revision is not used.
			return openCacheIndex(revision.getRevision(), false).getChangeSet();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to load changest for revision: " + revision, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// Author and message do not depend on the revision; the message always uses the configured
		// timestamp.
		return new Pair<>(CHANGE_SET_AUTHOR, getCommitMessage());
	}
}
