package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jspecify.annotations.Nullable;

/**
 * Imports the content of zip files into a JGit repository. No push/pull takes place in order to synchronize with
 * another repository. Moreover, it is expected that the client of this class has exclusive control over the git
 * repository, so that no other git processes collide with the ones performed by this class.
 */
public class ZipToGitImporter implements AutoCloseable {

	private static final String[] DOT_GIT_EXCLUDE = { ".git/**" };

	private final Git git;

	/**
	 * The commit name to reset to via {@link #resetGit}.
	 */
	private String resetRevisionCommitName;

	/**
	 * Whether the repository is currently in the initial state and has no HEAD commit. A successful
	 * {@link #commit(String, String, Instant, String, boolean)} flips this flag to false.
	 */
	private boolean repositoryIsInInitialState;

	/** Optional transformation that is applied to each file path read from a ZIP. */
	private Function<String, String> pathTransformation = Function.identity();

	/** Matches more than one slash. */
	private static final Pattern REPEATED_SLASH_PATTERN = Pattern.compile("/{2,}");

	/** Number of attempts to empty the work tree in {@link #deleteWorkTreeContent(Collection)}. */
	private static final int MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT = 3;

	/** Waiting time between two attempts to empty the work tree. */
	private static final int WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE = 2;

	/**
	 * Constructs a git bridge.
	 *
	 * @param gitRepositoryLocation
	 *            Location the git repository is expected to be at. If not existing, it will be created. Note that is
	 *            the directory where the .git folder must lie. Not the git directory itself!
	 * @throws GitBridgeException
	 *             On failure.
	 */
	public ZipToGitImporter(CanonicalFile gitRepositoryLocation) throws GitBridgeException {
		git = initGit(gitRepositoryLocation);
		// Captures HEAD before any work, so a later resetGit returns to the state the repository
		// had when this importer was opened; null when the repository has no commit yet.
		useHeadAsResetRevision();
		// A repository without any commit has no HEAD, so getLastCommit yields null and the
		// importer starts in the initial state.
		repositoryIsInInitialState = getLastCommit() == null;
	}

	/** Configures a path transformation that is applied to each file read from a ZIP file. */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	private static Git initGit(File gitRepositoryLocation) throws GitBridgeException {
		File repositoryFolder = null;
		try {
			if (!ZipToGitImporterUtils.isExisitingRepository(gitRepositoryLocation)) {
				// Only a missing .git folder triggers init; an existing folder is opened as is,
				// whatever its current branch.
				Git.init().setInitialBranch("master").setDirectory(gitRepositoryLocation).call().close();
			}
			repositoryFolder = new File(gitRepositoryLocation.getAbsoluteFile(), ".git");
			Repository repository = FileRepositoryBuilder.create(repositoryFolder);
			Git git = new Git(repository);
			StoredConfig config = git.getRepository().getConfig();
			// core.longpaths is written on every open, also for existing repositories, so paths
			// beyond the platform's usual length limit can be checked in and out.
			config.setBoolean("core", null, "longpaths", true);
			config.save();
			return git;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to initialize git repository at " + gitRepositoryLocation, e);
		} catch (IOException e) {
			// repositoryFolder stays null when the IOException happens before it is assigned, so
			// the message may then name null.
			throw new GitBridgeException("Can not access repository " + repositoryFolder, e);
		}
	}

	/** Closes the connection to the git repository. */
	@Override
	public void close() {
		git.close();
	}

	/**
	 * Commits changes to the repository.
	 *
	 * @param committerName
	 *            The name of the committer.
	 * @param committerMail
	 *            The email of the committer.
	 * @param commitTime
	 *            time of commit.
	 * @param message
	 *            The commit message.
	 * @param commitAll
	 *            whether to commit all tracked files
	 * @return true if a commit has been made. false if there has been nothing to commit.
	 */
	public boolean commit(String committerName, String committerMail, Instant commitTime, String message,
			boolean commitAll) throws GitBridgeException {
		try {
			// Returning early here leaves repositoryIsInInitialState untouched, so an empty import
			// on a fresh repository keeps it initial.
			if (!git.status().call().hasUncommittedChanges()) {
				return false;
			}
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during retrieval of git status.", e);
		}
		CommitCommand commit = git.commit();
		// The commit time is converted with the JVM default time zone, so the stored offset
		// depends on the host, while the instant itself does not.
		commit.setCommitter(
				new PersonIdent(committerName, committerMail, Date.from(commitTime), TimeZone.getDefault()));
		commit.setMessage(message);
		commit.setAll(commitAll);

		try {
			commit.call();
			// Cleared only after the commit call has returned without exception.
			repositoryIsInInitialState = false;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during git commit.", e);
		}

		return true;
	}

	/**
	 * Adds files to the git index. Individual files that can't be staged are ignored.
	 *
	 * @return true if files have been successfully added, otherwise false
	 */
	public boolean add(List<String> pathsToAdd) throws GitBridgeException {
		return !addAndReportStagedPaths(pathsToAdd).isEmpty();
	}

	/**
	 * Adds files to the git index. Individual files that can't be staged are ignored.
	 *
	 * @return the paths that were staged (successfully added)
	 */
	public Set<String> addAndReportStagedPaths(List<String> pathsToAdd) throws GitBridgeException {
		if (pathsToAdd.isEmpty()) {
			return Set.of();
		}
		AddCommand add = git.add();
		for (String path : pathsToAdd) {
			add.addFilepattern(cleanPath(path));
		}
		try {
			add.call();
			// Staging is verified by a status after the add, since JGit's add does not report
			// per-path failures; unstageable paths simply do not show up as added or changed.
			Status statusCommand = git.status().call();
			Set<String> stagedPaths = new HashSet<>(statusCommand.getAdded());
			stagedPaths.addAll(statusCommand.getChanged());
			Set<String> stagedPathsToAdd = new HashSet<>();
			for (String path : pathsToAdd) {
				// The comparison uses the cleaned path, but the caller's original spelling is what
				// is returned, so a caller passing "a//b" gets "a//b" back.
				if (stagedPaths.contains(cleanPath(path))) {
					stagedPathsToAdd.add(path);
				}
			}
			return stagedPathsToAdd;
		} catch (GitAPIException e) {
			throw new GitBridgeException(
					"Error during adding zip content: Can't add content to working tree " + getWorkTree(), e);
		}
	}

	/**
	 * Extracts a zip file into {@link #getWorkTree()}.
	 *
	 * @param zip
	 *            the ZIP file
	 * @param entryPrefix
	 *            only entries below this prefix are extracted. The prefix is stripped from the resulting path.
	 * @return List of all extracted paths relative to {@link #getWorkTree()}
	 * @throws GitBridgeException
	 *             if issue with repository
	 */
	public List<String> extractZipToWorkTree(ZipFile zip, String entryPrefix) throws GitBridgeException {
		try {
			// Paths come back relative to the work tree with the prefix already stripped, before
			// the transformation is applied.
			List<String> extractedPaths = FileSystemUtils.unzip(zip, getWorkTree(), entryPrefix);
			extractedPaths = applyTransformation(extractedPaths);
			return extractedPaths;
		} catch (IOException e) {
			throw new GitBridgeException(
					"Error during extracting zip content: Can't unzip " + zip + " to " + getWorkTree(), e);
		}
	}

	/**
	 * Applies {@link #pathTransformation} to every path in {@code paths} and returns the new paths. Files are also
	 * moved in the file system for any path with a changed value.
	 */
	private List<String> applyTransformation(List<String> paths) throws GitBridgeException {
		List<String> transformedPaths = new ArrayList<>();
		for (String path : paths) {
			String transformedPath = pathTransformation.apply(path);
			if (!transformedPath.equals(path)) {
				// A transformed path moves the file right after extraction and also stages it
				// through move; identical paths are left unstaged here.
				move(path, transformedPath, false);
			}
			transformedPaths.add(transformedPath);
		}
		return transformedPaths;
	}

	/**
	 * @return the work tree of the git repository
	 */
	public File getWorkTree() {
		return git.getRepository().getWorkTree();
	}

	/**
	 * Deletes files relative to {@link #getWorkTree()}.
	 *
	 * @param filePaths
	 *            paths to delete
	 * @param ignoreMissing
	 *            whether files might be missing and errors should be ignored in this case
	 * @return paths that could not be removed because there was no file at this path in the work tree. This is useful
	 *         to detect directories that still contain files, but should be removed nevertheless on clients.
	 */
	public List<String> delete(List<String> filePaths, boolean ignoreMissing) throws GitBridgeException {
		List<String> pathsUnableToDelete = new ArrayList<>();
		List<String> pathsForGitRm = new ArrayList<>();

		RmCommand rm = git.rm();
		for (String filePath : filePaths) {
			String cleanFilePath = cleanPath(filePath);
			File file = new File(getWorkTree(), cleanFilePath);
			// With ignoreMissing, a nonexistent path is skipped silently and is not reported as
			// undeletable.
			if (ignoreMissing && !file.exists()) {
				continue;
			}
			// Directories and other non-files are never passed to git rm; they are reported back
			// so callers can remove them themselves, and are pruned only when already empty.
			if (!file.isFile()) {
				pathsUnableToDelete.add(cleanFilePath);
				removeWorkTreeDirectoryIfEmpty(cleanFilePath);
				continue;
			}

			rm = rm.addFilepattern(cleanFilePath);
			pathsForGitRm.add(cleanFilePath);
		}
		// With no file paths collected, git rm is never invoked, and only the directory paths are
		// returned.
		if (pathsForGitRm.isEmpty()) {
			// Avoid calling git rm without any paths
			return pathsUnableToDelete;
		}
		try {
			rm.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when deleting files from git", e);
		} finally {
			// Empty parent directories are pruned even when git rm fails, because this runs in
			// finally.
			for (String filePath : pathsForGitRm) {
				removeWorkTreeDirectoryIfEmpty(filePath);
			}
		}
		return pathsUnableToDelete;
	}

	/**
	 * @return whether the file at the given path is a file, relative to the work tree.
	 */
	public boolean isFile(String filePath) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		return new File(getWorkTree(), cleanFilePath).isFile();
	}

	/**
	 * @return whether the underlying git repository is in the initial state where nothing has been committed yet.
	 */
	public boolean isInitialRepository() {
		return repositoryIsInInitialState;
	}

	/**
	 * Scans the work tree with {@link AntPatternDirectoryScanner}. Excludes the .git folder contents and normalizes
	 * separators.
	 */
	public String[] findPathsInWorkTree(String... includePatterns) throws GitBridgeException {
		String[] matchingFiles;
		try {
			matchingFiles = AntPatternDirectoryScanner.scan(getWorkTree().getPath(), true, includePatterns,
					DOT_GIT_EXCLUDE);
		} catch (IOException e) {
			throw new GitBridgeException("Can't scan working tree at " + getWorkTree().getPath(), e);
		}
		// Separators are normalized in place so callers get forward slashes on every platform.
		for (int i = 0; i < matchingFiles.length; i++) {
			matchingFiles[i] = FileSystemUtils.normalizeSeparators(matchingFiles[i]);
		}
		return matchingFiles;
	}

	/**
	 * Moves a file or directory within the work tree and records the move in the git index.
	 *
	 * <p>
	 * {@code fromPath} and {@code toPath} are relative to the work tree. The canonical destination must lie within the
	 * canonical work tree, otherwise the operation fails with a {@link GitBridgeException}.
	 *
	 * @param fromPath             relative path of the file or directory to move
	 * @param toPath               relative target path
	 * @param ignoreMissingSource whether to return without changes if the source does not exist
	 *
	 * @throws GitBridgeException when {@code toPath} resolves outside the work tree, when the filesystem move fails,
	 * or when git rm/add fails
	 */
	public void move(String fromPath, String toPath, boolean ignoreMissingSource) throws GitBridgeException {
		File source = new File(getWorkTree(), fromPath);
		if (ignoreMissingSource && !source.exists()) {
			// Not required to be moved
			return;
		}

		File destination = new File(getWorkTree(), toPath);
		try {
			// Runs before any filesystem change so a destination escaping the work tree, for
			// example via "../", never touches the disk.
			ensureWithinWorkTree(destination);

			// Canonical paths coincide when only case differs on a case-insensitive filesystem;
			// deleting the destination then would delete the source itself.
			if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
				// moving to itself, e.g. on case-insensitive filesystems where only the case of the path differs
				return;
			}

			FileSystemUtils.ensureParentDirectoryExists(destination);
			// An existing destination is removed first so the rename does not fail on it.
			FileSystemUtils.deleteFile(destination);
			FileSystemUtils.renameFileTo(source, destination);
		} catch (IOException e) {
			throw new GitBridgeException("Can't move work tree path from " + source + " to " + destination, e);
		}

		try {
			// Record the move in the git index as well: remove the old path and add the new one.
			git.rm().addFilepattern(cleanPath(fromPath)).call();
			// The old location's parents are pruned between rm and add so that emptied directories
			// vanish before the new path is staged.
			removeWorkTreeDirectoryIfEmpty(fromPath);
			git.add().addFilepattern(cleanPath(toPath)).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when performing git move from " + fromPath + " to " + toPath, e);
		}
	}

	/** Checks that {@code destination} remains inside the work tree after path normalization. */
	private void ensureWithinWorkTree(File destination) throws IOException, GitBridgeException {
		Path canonicalWorkTree = getWorkTree().getCanonicalFile().toPath();
		Path canonicalDestination = destination.getCanonicalFile().toPath();
		// Path.startsWith compares whole name elements, so a sibling directory like "tree2" is not
		// taken as lying inside "tree".
		if (!canonicalDestination.startsWith(canonicalWorkTree)) {
			throw new GitBridgeException("Refusing to move file to " + canonicalDestination
					+ " because it is outside the work tree " + canonicalWorkTree + " (path traversal/zip slip).");
		}
	}

	/**
	 * Returns the commit time of the most recent commit.
	 *
	 * @throws GitBridgeException if the most recent commit time can't be retrieved.
	 */
	public Instant getLastCommitTime() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit == null) {
			throw new GitBridgeException("Unable to get time of last commit since no commit exists.");
		}
		return lastCommit.getCommitterIdent().getWhen().toInstant();
	}

	/**
	 * @return latest commit of HEAD or null if no HEAD exists
	 */
	private RevCommit getLastCommit() throws GitBridgeException {
		Iterable<RevCommit> commitLog;
		try {
			commitLog = git.log().setMaxCount(1).call();
		} catch (NoHeadException e) {
			// An unborn HEAD surfaces as NoHeadException and is mapped to null rather than an
			// error.
			return null;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to retrieve last commit", e);
		}
		return CollectionUtils.getAny(commitLog);
	}

	/**
	 * Removes the given work tree path if it is an empty directory.
	 */
	private void removeWorkTreeDirectoryIfEmpty(String path) throws GitBridgeException {
		try {
			FileSystemUtils.recursivelyRemoveDirectoryIfEmpty(new File(getWorkTree(), path));
		} catch (IOException e) {
			throw new GitBridgeException("Unable to recursively delete empty directory " + path, e);
		}
	}

	/**
	 * Collapses repeated slashes in the path.
	 *
	 * @return the path in a form that JGit will handle correctly
	 */
	private static String cleanPath(String path) throws GitBridgeException {
		if (path == null) {
			throw new GitBridgeException("Unexpected null path when updating Git repository.");
		}
		// JGit can't handle multiple path separators, e.g., for deletions
		return REPEATED_SLASH_PATTERN.matcher(path).replaceAll("/");
	}

	/**
	 * Checks that the repository has a clean working tree and throws otherwise.
	 *
	 * @param message
	 *            the message to append to the exception
	 */
	public void checkCleanWorkTree(String message) throws GitBridgeException {
		Status status;
		try {
			status = git.status().call();
		} catch (NoWorkTreeException | GitAPIException e) {
			throw new GitBridgeException("Unable to get git status", e);
		}

		checkEmptyStatusSet("added", status.getAdded(), message);
		checkEmptyStatusSet("changed", status.getChanged(), message);
		checkEmptyStatusSet("conflicting", status.getConflicting(), message);
		checkEmptyStatusSet("ignored not in index", status.getIgnoredNotInIndex(), message);
		checkEmptyStatusSet("missing", status.getMissing(), message);
		checkEmptyStatusSet("modified", status.getModified(), message);
		checkEmptyStatusSet("removed", status.getRemoved(), message);
		// The status sets are checked in this order, so the first nonempty one decides the
		// message; only the first dirty category is reported.
		checkEmptyStatusSet("uncommitted changes", status.getUncommittedChanges(), message);
		checkEmptyStatusSet("untracked", status.getUntracked(), message);
		checkEmptyStatusSet("untracked folders", status.getUntrackedFolders(), message);
		checkEmptyStatusSet("conflicting stage state", status.getConflictingStageState().keySet(), message);
	}

	private static void checkEmptyStatusSet(String statusSetName, Set<String> statusSet, String message)
			throws GitBridgeException {
		if (!statusSet.isEmpty()) {
			throw new GitBridgeException(
					"Dirty work tree after commit (" + message + ") " + statusSetName + " = " + statusSet);
		}
	}

	/**
	 * Hard-resets the git repository to the revision set via {@link #useHeadAsResetRevision()}. Deletes the whole
	 * repository directory and initializes it again when no revision is set.
	 */
	public void resetGit() throws GitBridgeException {
		// With no reset revision the whole work tree, including .git, is deleted and
		// re-initialized.
		if (resetRevisionCommitName == null) {
			File repositoryLocation = getWorkTree();
			try {
				FileSystemUtils.deleteRecursively(repositoryLocation);
			} catch (IOException e) {
				throw new GitBridgeException(e);
			}

			if (repositoryLocation.exists()) {
				throw new GitBridgeException("Unable to clear git repository directory at reset to initial.");
			}

			// The returned Git's repository is closed; the reset below still runs on the existing git field.
			initGit(repositoryLocation).getRepository().close();
		}

		ResetCommand reset = git.reset();
		// With a null ref JGit resets to HEAD.
		reset.setRef(resetRevisionCommitName).setMode(ResetCommand.ResetType.HARD);
		try {
			reset.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to perform Git reset to revision " + resetRevisionCommitName, e);
		}
	}

	/**
	 * Sets the current HEAD as the revision that is reset to when {@link #resetGit()} is called.
	 */
	public void useHeadAsResetRevision() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit != null) {
			resetRevisionCommitName = lastCommit.getName();
		} else {
			resetRevisionCommitName = null;
		}
	}

	/**
	 * Deletes all top-level entries of the work tree except the given folders and the .git folder.
	 *
	 * @param foldersToPreserve
	 *            Folders that are preserved. Folder names are relative to the work tree root directory and may end
	 *            with a forward slash.
	 */
	public void deleteWorkTreeContent(Collection<String> foldersToPreserve) throws GitBridgeException {
		// .git is always added to the preserved set so emptying the work tree can never delete the
		// repository itself.
		deleteWorkTreeContent(CollectionUtils.unionSet(foldersToPreserve, List.of(".git")), MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT);
	}

	/**
	 * Deletes all top-level entries of the work tree except the given folders.
	 *
	 * @param foldersToPreserve
	 *            Folders that are preserved. Folder names are relative to the work tree root directory and may end
	 *            with a forward slash.
	 * @param maxTries
	 *            Number of attempts if the work tree is not empty after deletion.
	 */
	private void deleteWorkTreeContent(Set<String> foldersToPreserve, int maxTries)
			throws GitBridgeException {
		String[] workTreeChildren = getWorkTree().list();

		CCSMAssert.isNotNull(workTreeChildren, "The work tree must be a directory once we arrive here.");

		// Trailing slashes are stripped because File.list returns plain names, so "bin/" must
		// match "bin".
		foldersToPreserve = CollectionUtils.mapToSet(foldersToPreserve, folderName -> StringUtils.stripSuffix(folderName, "/"));

		Set<String> childrenToDelete = CollectionUtils.asHashSet(workTreeChildren);
		childrenToDelete.removeAll(foldersToPreserve);

		for (String fileToDelete : childrenToDelete) {
			File file = new File(getWorkTree(), fileToDelete);
			try {
				FileSystemUtils.deleteRecursively(file);
			} catch (IOException e) {
				throw new GitBridgeException(e);
			}
		}
		// Deletion can leave entries behind, for example while files are still held open; the
		// check triggers a delayed retry instead of failing at once.
		if (!isEmptyWorkTree(foldersToPreserve)) {
			// The error message lists the children seen at the start of this attempt, not those
			// still present.
			tryDeleteWorkTreeContents(foldersToPreserve, maxTries, workTreeChildren);
		}
	}

	/** Waits and tries emptying the work tree again while tries are left, otherwise throws. */
	private void tryDeleteWorkTreeContents(Set<String> foldersToPreserve, int maxTries, String[] workTreeChildren) throws GitBridgeException {
		// With the defaults there are 3 attempts and up to 2 waits of 2 seconds, about 4 seconds
		// in total before failing.
		if (maxTries > 1) {
			try {
				TimeUnit.SECONDS.sleep(WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the retry still goes ahead without the full
				// wait.
				Thread.currentThread().interrupt();
			}
			deleteWorkTreeContent(foldersToPreserve, maxTries - 1);
		} else {
			throw new GitBridgeException(
					"Unexpected files/directories in work tree after emptying: " + Arrays.toString(workTreeChildren));
		}
	}

	/** Returns the changes currently staged or modified according to the git status. */
	public IntroducedGitChanges getGitChangesFromSync() throws GitBridgeException {
		try {
			Status status = git.status().call();
			List<String> addedAndModified = new ArrayList<>();
			addedAndModified.addAll(status.getAdded());
			addedAndModified.addAll(status.getModified());
			addedAndModified.addAll(status.getChanged());
			// Untracked and missing files are not included; moves are never detected here, so the
			// map is empty and commitSuccessful is false.
			return new IntroducedGitChanges(addedAndModified, status.getRemoved().stream().toList(), Map.of(), false);
		} catch (GitAPIException e) {
			throw new GitBridgeException("Could not get introduced changes to git repository. " + e.getMessage(), e);
		}
	}

	/**
	 * Records what changes have been introduced to git by a sync with a zip file.
	 *
	 * @param addedAndChangedFiles
	 *            A collection of all files that have been added or changed in the current sync
	 * @param deletedFiles
	 *            A collection of all files that have been deleted in the current sync
	 * @param movedFiles
	 *            A map that contains old file names as keys and new file names as values (empty in
	 *            {@link #getGitChangesFromSync()})
	 * @param commitSuccessful
	 *            True if and only if the sync of the given changes was committed to git successfully
	 */
	public record IntroducedGitChanges(
			List<String> addedAndChangedFiles,
			List<String> deletedFiles,
			Map<String, String> movedFiles,
			boolean commitSuccessful
	) {

		/**
		 * returns whether there are added or modified files in this change-set
		 */
		public boolean hasAdditionsAndModifications() {
			return !addedAndChangedFiles.isEmpty();
		}

		/**
		 * returns whether there are deleted files in this change-set
		 */
		public boolean hasDeletions() {
			return !deletedFiles.isEmpty();
		}

		/**
		 * returns whether there are moved files in this change-set
		 */
		public boolean hasMoves() {
			return !movedFiles.isEmpty();
		}
	}

	/** Mimics {@code git add -u}, i.e., updates all tracked files in the index. */
	public void update() throws GitBridgeException {
		try {
			git.add().addFilepattern(".").setUpdate(true).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to update index.", e);
		}
	}

	/** Checks if the file list in the work tree contains only the given allowed folders otherwise returns false. */
	private boolean isEmptyWorkTree(Set<String> allowedFolders) {
		String[] children = getWorkTree().list();
		if (children == null) {
			return true;
		}
		for (String child : children) {
			if (!allowedFolders.contains(child)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds all files that changed between the latest commit before the given time and the last commit. Deleted
	 * files are not included.
	 *
	 * @param changesSince the instant since which changed files are reported
	 */
	public Set<String> getChangedFilesSince(Instant changesSince) throws GitBridgeException {
		Set<String> changedFiles = new HashSet<>();
		try {
			RevCommit mostRecentCommit = getLastCommit();
			RevCommit commitBeforeStart = getLatestCommitBefore(changesSince);

			// Commits are matched by committer time, and a commit exactly at changesSince does not
			// count, since isBefore is strict.
			CCSMAssert.isNotNull(commitBeforeStart,
					"There is no commit in the abap git before or at the timestamp of the current import (" + changesSince + "). Aborting current import.");

			List<DiffEntry> diffs = git.diff()
					.setOldTree(createTreeIterator(commitBeforeStart))
					.setNewTree(createTreeIterator(mostRecentCommit))
					.call();

			for (DiffEntry diff : diffs) {
				// Deletions are skipped because their new path is /dev/null in JGit diffs.
				if (diff.getChangeType() == DiffEntry.ChangeType.DELETE) {
					continue;
				}

				changedFiles.add(diff.getNewPath());
			}

			return changedFiles;

		} catch (GitAPIException | IOException e) {
			throw new GitBridgeException("Error during getting changed files", e);
		}
	}

	private AbstractTreeIterator createTreeIterator(RevCommit commit) throws IOException {
		// The parser is reset while the reader is open and keeps the tree content, so it stays
		// usable after reader and walk close.
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			RevTree tree = walk.parseTree(commit.getTree().getId());
			CanonicalTreeParser treeParser = new CanonicalTreeParser();
			try (ObjectReader reader = git.getRepository().newObjectReader()) {
				treeParser.reset(reader, tree.getId());
			}
			walk.dispose();

			return treeParser;
		}
	}

	/**
	 * Returns the most recent commit that is before the given time stamp or null if there is no commit before it.
	 */
	private RevCommit getLatestCommitBefore(Instant time) throws GitAPIException {
		// The log is walked from HEAD in JGit's default order, and the first commit older than the
		// given time is taken; with out-of-order committer times this need not be the latest such
		// commit.
		Iterable<RevCommit> commits = git.log().call();
		for (RevCommit commit : commits) {
			Instant commitTime = commit.getCommitterIdent().getWhen().toInstant();
			if (commitTime.isBefore(time)) {
				return commit;
			}
		}

		return null;
	}

	/**
	 * Reads content from the last commit to the given file, i.e., HEAD rather than the work tree.
	 *
	 * @return <code>null</code>, if the Git repository is empty or the file does not exist in the last commit.
	 */
	public @Nullable String readContentFromHead(String filePath, Charset encoding) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		RevCommit headCommit = getLastCommit();
		if (headCommit == null) {
			return null;
		}

		try (TreeWalk treeWalk = TreeWalk.forPath(git.getRepository(), cleanFilePath, headCommit.getTree())) {
			// forPath yields null when the path is absent from the HEAD tree.
			if (treeWalk == null) {
				return null;
			}
			ObjectLoader blob = git.getRepository().open(treeWalk.getObjectId(0));
			// The whole blob is loaded into memory; very large objects may make getBytes throw.
			return new String(blob.getBytes(), encoding);
		} catch (IOException e) {
			throw new GitBridgeException(
					"Unable to read " + cleanFilePath + " from HEAD of " + getWorkTree(), e);
		}
	}

	/**
	 * Replaces the given paths in the work tree with their HEAD versions by checking them out.
	 *
	 * @param paths
	 *            Paths which are checked out from HEAD.
	 */
	public void replaceWithHead(List<String> paths) throws GitBridgeException {
		if (CollectionUtils.isNullOrEmpty(paths)) {
			return;
		}
		try {
			// Paths are passed to checkout without cleanPath, unlike the other path-taking
			// methods.
			git.checkout().addPaths(paths).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to replace to HEAD", e);
		}
	}

	/** Reads content from the file system at the given path relative to the work tree. */
	public String readContent(String filePath, Charset encoding) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		File file = new File(getWorkTree(), cleanFilePath);
		if (!file.isFile()) {
			throw new GitBridgeException(
					"File '" + cleanFilePath
							+ "' which should be read does not exist in the work tree or is not a file.");
		}
		try {
			return FileSystemUtils.readFile(file, encoding);
		} catch (IOException e) {
			throw new GitBridgeException(
					"File '" + cleanFilePath + "' could not be read.", e);
		}
	}

	/** Runs Git's auto garbage collection on the repository. */
	public void runAutoGarbageCollection() {
		git.getRepository().autoGC(NullProgressMonitor.INSTANCE);
	}

}
