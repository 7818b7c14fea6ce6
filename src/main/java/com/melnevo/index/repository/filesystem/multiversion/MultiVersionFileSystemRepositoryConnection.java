/*
 * Presents a base directory whose subdirectories are revisions as a repository. The constructor
 * scans it once, turns each qualifying subdirectory into a commit bucketed by branch, and sorts
 * each bucket. expandCommitTreeNodes then feeds unknown commits into the commit tree in timestamp
 * order. Each node's parents are either the previous commit of its branch or the commit's
 * additional parent entries. Change sets, content and crawls all resolve a revision string back to
 * its stored commit through getStoredCommit. They then work on the files under that commit's
 * directory, filtered by the include/exclude patterns.
 */
package com.melnevo.index.repository.filesystem.multiversion;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * {@link IRepositoryConnection} implementation for {@link MultiVersionFileSystemRepositoryConnector}.
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** Mapping from branch to local directories for the revisions with that branch. */
	private final ListMap<String, MultiVersionFileSystemCommit> commits;

	/**
	 * The filesystem's base directory normalized with system-independen/-file separator
	 * ({@link FileSystemUtils#normalizeSeparators(String)}).
	 */
	private final String normalizedBaseDirectoryPath;
	/**
	 * Supplies the file system access option that every scanned file path is checked against in
	 * getFilesToInclude.
	 */
	private final ServerOptionIndex serverOptionIndex;

	/**
	 * Optional file inside a revision directory whose text becomes that revision's commit message.
	 */
	private static final String COMMIT_MESSAGE_FILE_NAME = "commitMessage.txt";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates the connection object, loading the list of local revisions just once. */
	public MultiVersionFileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			File baseDirectory, ServerOptionIndex serverOptionIndex) throws RepositoryException {
		super(connectorBaseParameterStep);
		commits = new ListMap<>();
		this.serverOptionIndex = serverOptionIndex;
		try {
			// The canonical path resolves relative segments before separators are normalized, so
			// the location description and every later path concatenation share one form; failure
			// surfaces as a RepositoryException.
			normalizedBaseDirectoryPath = FileSystemUtils.normalizeSeparators(baseDirectory.getCanonicalPath());
		} catch (IOException e) {
			throw new RepositoryException("Unable to normalize base path: " + e.getMessage(), e);
		}

		// The same listing the descriptor validates; system file names and directories with the
		// common prefix are skipped so they never become revisions.
		for (String directoryName : MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(baseDirectory)) {
			if (!FileSystemUtils.isSystemFileName(directoryName) && !directoryName
					.startsWith(MultiVersionFileSystemRepositoryConnectorDescriptor.COMMON_DIRECTORY_PREFIX)) {
				// Null when the message file is absent or cannot be read.
				String commitMessage = readCommitMessage(baseDirectory, directoryName);

				MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(directoryName,
						connectorBaseParameterStep.getDefaultBranchName(), commitMessage);
				// Buckets are keyed by the commit's own branch name, which lets getStoredCommit
				// and getPredecessorCommit look up one branch list directly.
				commits.add(commit.getBranchName(), commit);
			}
		}

		// now sort each bucket by the time stamp contained in the revision name so we
		// can assume revisions are sorted internally
		commits.getKeys().stream().map(commits::getCollection).filter(Objects::nonNull).forEach(Collections::sort);
	}

	/**
	 * Reads the optional message file; a read failure is only logged and yields null, so a broken
	 * message file never prevents the connection from being created.
	 */
	private static String readCommitMessage(File baseDirectory, String directoryName) {
		Path commitMessagePath = baseDirectory.toPath().resolve(directoryName).resolve(COMMIT_MESSAGE_FILE_NAME);

		if (Files.exists(commitMessagePath)) {
			try {
				return Files.readString(commitMessagePath);
			} catch (IOException e) {
				// Error non-fatal
				LOGGER.error("Unable to read commit message in directory {}. Skipping custom commit message.",
						directoryName, e);
			}
		}
		return null;
	}

	@Override
	public String getLocationDescription() {
		// The canonical, separator-normalized base path computed in the constructor.
		return normalizedBaseDirectoryPath;
	}

	/**
	 * The commit list is fixed at construction, so directories added later are not seen by this
	 * connection object.
	 */
	@Override
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException, StorageException {
		// nothing to do here as we already retrieved all information in our constructor
		return true;
	}

	/** State of the repository, represented by the hash of its commits. */
	@IndexValueClass
	private record MultiVersionFileSystemRepositoryState(int hash) implements IRepositoryState {
	}

	@Override
	public IRepositoryState getRepositoryState() throws RepositoryException, StorageException {
		// Derived from the commit map's hash, which cannot change after the constructor because
		// nothing else modifies the map.
		return new MultiVersionFileSystemRepositoryState(commits.hashCode());
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {

		List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		// Revision strings already present in the tree, so repeated expansion adds only new
		// commits.
		Set<String> knownRevisions = new HashSet<>(
				CollectionUtils.map(allNodes, node -> node.getRevision().getRevision()));

		// Commits of all branches are merged into one timestamp order, e.g. a commit with
		// timestamp 3 on one branch is offered before one with timestamp 5 on another.
		List<MultiVersionFileSystemCommit> sortedCommits = CollectionUtils.sort(commits.getValues(),
				Comparator.comparingLong(MultiVersionFileSystemCommit::getTimestamp));

		for (MultiVersionFileSystemCommit commit : sortedCommits) {
			// Commits on branches that are neither included nor the default branch get no node.
			if (!isBranchNameIncludedOrDefaultBranch(commit.getBranchName())) {
				continue;
			}

			String revision = commit.getRevision();
			if (knownRevisions.contains(revision)) {
				continue;
			}

			// Each added node carries the revision, its branch, its timestamp and the parents
			// computed by getParentRevisions.
			addedNodes.add(commitTree.addNode(IChangeRetrieverCommitTree.NodeData.of(
					new CommitTreeRevision(revision, commit.getBranchName()), commit.getTimestamp(),
					getParentRevisions(commit))));
		}

		return CommitTreeExpansionResult.of(addedNodes);
	}

	/**
	 * Without additional parent entries, the single parent is the previous commit in the branch,
	 * or none for the first commit. With them, only those entries whose branch is included become
	 * parents, and the in-branch predecessor is not added.
	 */
	private List<CommitTreeRevision> getParentRevisions(MultiVersionFileSystemCommit commit)
			throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		PairList<String, Long> additionalCommits = commit.getAdditionalParentCommits();
		if (additionalCommits.isEmpty()) {
			var parentCommit = getPredecessorCommit(commit);
			if (parentCommit != null) {
				parentRevisions.add(new CommitTreeRevision(parentCommit.getRevision(), parentCommit.getBranchName()));
			}
		} else {
			for (int i = 0; i < additionalCommits.size(); i++) {
				String branchName = additionalCommits.getFirst(i);
				if (isBranchNameIncludedOrDefaultBranch(branchName)) {
					// Built in the same branch:timestamp form that getPredecessorCommit hands to
					// getStoredCommit, e.g. the entry ("feature", 42) becomes "feature:42".
					String parentRevision = branchName + ":" + additionalCommits.getSecond(i);
					parentRevisions.add(new CommitTreeRevision(parentRevision, branchName));
				}
			}
		}
		return parentRevisions;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, long revisionTimestamp,
			CommitTreeRevision parentRevision) throws RepositoryException {
		// The timestamp and parentRevision arguments are not used; the diff base is always the
		// commit found by getPredecessorCommit.
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
		String revisionPath = FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				commit.getDirectoryName());
		return createChangeset(commit, revisionPath);
	}

	@Override
	public boolean supportsSkipping() {
		return false;
	}

	/**
	 * Parses the revision string into a throwaway commit on the default branch and finds the
	 * stored commit via its branch bucket and list equality. A missing branch bucket throws
	 * NullPointerException with the given message; a missing commit throws RepositoryException.
	 */
	private MultiVersionFileSystemCommit getStoredCommit(String revision) throws RepositoryException {
		MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision, getDefaultBranchName());
		List<MultiVersionFileSystemCommit> branchCommits = Objects.requireNonNull(commits.getCollection(commit.getBranchName()),
				"No branch commits found for revision '%s'.".formatted(revision));
		int index = branchCommits.indexOf(commit);
		if (index < 0) {
			throw new RepositoryException("Could not resolve directory for revision " + revision);
		}
		return branchCommits.get(index);
	}
	private RepositoryChangeSet createChangeset(MultiVersionFileSystemCommit revision, String revisionPath)
			throws RepositoryException {
		// The change set has a fixed author and a fixed message prefix followed by the commit
		// message; its file changes are appended afterwards.
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.getRevision(),
				revision.toCommitDescriptor(),
				"Melnevo",
				"File system import/update "
						+ revision.getCommitMessage(),
				getCodePatternSupport(), 0);

		List<String> filesToInclude = getFilesToInclude(revisionPath);

		appendChangesSinceLastRevision(revision, filesToInclude, repositoryChangeset);

		return repositoryChangeset;
	}

	/**
	 * Returns the revision's pattern-filtered file paths, relative to the revision directory.
	 * IOException and StorageException from scanning or access validation are rethrown as
	 * RepositoryException.
	 */
	private List<String> getFilesToInclude(String revisionPath) throws RepositoryException {
		// determine included/excluded files
		String[] includePatterns = CollectionUtils.toArray(getCodePatternSupport().getIncludePatterns(),
				String.class);
		String[] excludePatterns = CollectionUtils.toArray(getCodePatternSupport().getExcludePatterns(),
				String.class);

		// determine files to store
		try {
			Path revisionDirectory = Paths.get(revisionPath);
			// The patterns come from the connector's code pattern support, so every revision and
			// its predecessor are filtered the same way.
			String[] files = AntPatternDirectoryScanner.scan(revisionPath, true, includePatterns, excludePatterns);

			FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
			// Every scanned file is passed to the access option before any path is returned.
			for (String filename : files) {
				Path filePath = revisionDirectory.resolve(filename);
				filesystemAccessOption.validateRepositoryAccess(filePath);
			}

			// Separators are normalized so paths from two revision scans compare equal in the set
			// operations of addChangeTypes.
			return CollectionUtils.map(Arrays.asList(files), FileSystemUtils::normalizeSeparators);
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Failure in directory scan: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds to <code>repositoryChangeset</code> the difference between the given filesToInclude and the contents of
	 * the previous revision in the branch, as well as the set of other changed files.
	 */
	private void appendChangesSinceLastRevision(MultiVersionFileSystemCommit revision, List<String> filesToInclude,
			RepositoryChangeSet repositoryChangeset) throws RepositoryException {
		// A revision without a predecessor reports all of its files as added.
		MultiVersionFileSystemCommit previousRevision = getPredecessorCommit(revision);
		if (previousRevision == null) {
			// The empty previous list makes every file an ADD; passing the revision itself as
			// previousRevision is harmless because the intersection is empty and hasChanged is
			// never called.
			addChangeTypes(repositoryChangeset, filesToInclude, revision, Collections.emptyList(), revision);
			return;
		}
		// The predecessor is rescanned with the same patterns, so a file excluded in both
		// revisions appears in neither list.
		List<String> previousRevisionFilesToInclude = getFilesToInclude(
				FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, previousRevision.getDirectoryName()));

		addChangeTypes(repositoryChangeset, filesToInclude, revision, previousRevisionFilesToInclude,
				previousRevision);
	}

	/**
	 * Takes the previous entry of the sorted branch bucket, e.g. for a:5 in [a:1, a:5, a:9] it
	 * returns a:1. A branch's first commit, or one not found in the bucket (index -1), falls back
	 * to its first additional parent. Without additional parents it returns null.
	 */
	private @Nullable MultiVersionFileSystemCommit getPredecessorCommit(MultiVersionFileSystemCommit revision)
			throws RepositoryException {
		List<MultiVersionFileSystemCommit> branchCommits = Objects.requireNonNull(commits.getCollection(revision.getBranchName()),
				"No branch commits found for revision '%s'.".formatted(revision));
		int index = branchCommits.indexOf(revision);

		if (index > 0) {
			return branchCommits.get(index - 1);
		}
		if (!revision.getAdditionalParentCommits().isEmpty()) {
			return getStoredCommit(revision.getAdditionalParentCommits().getFirst(0) + ":" + revision
					.getAdditionalParentCommits().getSecond(0));
		}
		return null;
	}

	private void addChangeTypes(RepositoryChangeSet repositoryChangeset, List<String> filesToInclude,
			MultiVersionFileSystemCommit revision, List<String> previousRevisionFilesToInclude,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		// Example: current {x, y} and previous {y, z} give x as ADD and z as DELETE, while y is
		// EDIT only when its bytes differ.
		for (String addedFile : CollectionUtils.differenceSet(filesToInclude, previousRevisionFilesToInclude)) {
			repositoryChangeset.addChange(addedFile, ERepositoryChangeType.ADD);
		}
		for (String deletedFile : CollectionUtils.differenceSet(previousRevisionFilesToInclude, filesToInclude)) {
			repositoryChangeset.addChange(deletedFile, ERepositoryChangeType.DELETE);
		}
		for (String commonFile : CollectionUtils.intersectionSet(filesToInclude, previousRevisionFilesToInclude)) {
			if (hasChanged(commonFile, revision, previousRevision)) {
				repositoryChangeset.addChange(commonFile, ERepositoryChangeType.EDIT);
			}
		}
	}

	/**
	 * Checks if <code>potentiallyEditedFile</code> has different file content in the directories of
	 * <code>revision</code> and <code>previousRevision</code>.
	 */
	private boolean hasChanged(String potentiallyEditedFile, MultiVersionFileSystemCommit revision,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		File file = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				revision.getDirectoryName(), potentiallyEditedFile));
		File previousRevisionFile = new File(
				FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, previousRevision.getDirectoryName(),
						potentiallyEditedFile));
		// Both files are read fully into memory and compared byte by byte, so changed timestamps
		// or metadata alone never produce an EDIT.
		return !Arrays.equals(getFileContents(file), getFileContents(previousRevisionFile));
	}

	private static byte[] getFileContents(File file) throws RepositoryException {
		try {
			// Any read failure, including a missing file, becomes a RepositoryException naming the
			// absolute path.
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new RepositoryException("The file " + file.getAbsolutePath() + "could not be read from the filesystem.",
					e);
		}
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// The path is relative to the resolved commit's directory under the base path.
		return getFileContents(new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName(), path)));
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		// The same pattern-filtered and access-checked file list used for change sets, returned as
		// a set.
		return new HashSet<>(getFilesToInclude(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName())));
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision) throws RepositoryException {
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
		// Uses the same fixed author and message prefix as the change set; the second argument is
		// left null.
		return new CommitInformation("Melnevo", null,
				"File system import/update "
						+ commit.getCommitMessage());
	}
}
