/*
 * Wraps a JGit repository found from a starting directory and reports on its checked-out state:
 * the current branch, the first-parent history from HEAD, and the files changed since a given
 * revision. Changed files come from three name-and-status diffs (given revision to HEAD, HEAD to
 * index, index to working tree), combined with ChangeSet.andThen in that order. Only regular and
 * executable files count, so an entry that becomes or stops being a file is reported as an
 * addition or removal. One Repository serves every method and is released by close; equality and
 * hashing use its Git directory.
 */
package com.melnevo.ide.commons.vcs.git;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/**
 * A checked out revision in a local Git repository.
 */
public final class GitCheckout implements ICheckout {

	private static final Logger LOGGER = LogManager.getLogger(GitCheckout.class);

	/**
	 * Owned by this instance: opened in open and closed in close, after which no other method
	 * should be called.
	 */
	private final Repository repository;

	public static Optional<GitCheckout> open(Path searchRoot) throws CheckoutException {
		LOGGER.traceEntry(null, searchRoot);
		try {
			// findGitDir searches searchRoot and then its parent directories for a Git directory,
			// and readEnvironment lets Git environment variables such as GIT_DIR take part.
			FileRepositoryBuilder builder = new FileRepositoryBuilder().readEnvironment().findGitDir(
					searchRoot.toFile());
			// No repository found is a normal outcome, so it yields an empty Optional rather than
			// an exception; the caller owns any returned checkout and must close it.
			if (builder.getGitDir() == null) {
				return LOGGER.traceExit(Optional.empty());
			}
			return LOGGER.traceExit(Optional.of(new GitCheckout(builder.build())));
		} catch (IOException e) {
			throw LOGGER.throwing(new CheckoutException("Failed to open Git repository", e));
		}
	}

	private GitCheckout(Repository repository) {
		this.repository = Objects.requireNonNull(repository);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getCheckedOutBranch() throws CheckoutException {
		LOGGER.traceEntry();
		try {
			// A null branch, which JGit gives when HEAD cannot be read as a reference, becomes an
			// empty Optional.
			return LOGGER.traceExit(Optional.ofNullable(repository.getBranch()));
		} catch (IOException e) {
			throw LOGGER.throwing(new CheckoutException("Could not determine primary branch", e));
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException {
		LOGGER.traceEntry(null, limit);
		try {
			ObjectId head = repository.resolve("HEAD");
			// HEAD resolves to null in a repository with no commits yet, which gives an empty
			// history rather than a failure.
			if (head == null) {
				return LOGGER.traceExit(Collections.emptyList());
			}
			return LOGGER.traceExit(getMostRecentRevisions(head, limit));
		} catch (IOException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get most recent revisions", e));
		}
	}

	/**
	 * Follows only the first parent of each commit, newest first, until limit ids are collected or
	 * a root commit is reached; for HEAD C with parent B and root A, limit 5 gives C, B, A, and a
	 * limit of zero or less gives an empty list because the loop never runs.
	 */
	private List<RevisionDescriptor> getMostRecentRevisions(ObjectId commitId, int limit) throws IOException {
		List<RevisionDescriptor> revisions = new ArrayList<>();
		try (RevWalk revWalk = new RevWalk(repository)) {
			RevCommit commit = revWalk.parseCommit(commitId);
			while (commit != null && revisions.size() < limit) {
				RevCommit parent = commit;
				revisions.add(new RevisionDescriptor(ObjectId.toString(parent)));
				if (parent.getParentCount() == 0) {
					break;
				}
				// Parents returned by getParent may not have their headers parsed, so each one is
				// parsed through the walk before getParentCount is read on it.
				commit = revWalk.parseCommit(parent.getParent(0).getId());
			}
			revWalk.dispose();
			return revisions;
		}
	}

	/** {@inheritDoc} */
	@Override
	public ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException {
		LOGGER.traceEntry(null, sinceRevision);
		// Committed changes since the revision come first, then staged, then unstaged ones, and
		// each later set is merged onto the earlier ones with andThen.
		ChangeSet changesFromDiff = getChangesFromDiff(sinceRevision);
		ChangeSet changesFromIndex = getChangesFromIndex();
		ChangeSet changesFromWorkingDirectory = getChangesFromWorkingDirectory();
		ChangeSet changesFromStatus = changesFromIndex.andThen(changesFromWorkingDirectory);
		return LOGGER.traceExit(changesFromDiff.andThen(changesFromStatus));
	}

	private ChangeSet getChangesFromDiff(RevisionDescriptor parentRevision) throws CheckoutException {
		LOGGER.traceEntry(null, parentRevision);
		try (Git git = new Git(repository)) {
			// An unresolvable revision name makes getTreeIterator throw IllegalArgumentException,
			// which this catch clause does not turn into a CheckoutException.
			List<DiffEntry> diff = git.diff().setShowNameAndStatusOnly(true).setOldTree(getTreeIterator(parentRevision.getRevision())).setNewTree(getTreeIterator("HEAD")).call();
			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException | IOException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get changes from diff", e));
		}
	}

	private ChangeSet getChangesFromIndex() throws CheckoutException {
		LOGGER.traceEntry();
		try (Git git = new Git(repository)) {
			// With cached set and no trees given, JGit compares the HEAD tree with the index,
			// giving staged changes.
			List<DiffEntry> diff = git.diff().setCached(true).setShowNameAndStatusOnly(true).call();
			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get change from index", e));
		}
	}

	private ChangeSet getChangesFromWorkingDirectory() throws CheckoutException {
		LOGGER.traceEntry();
		try (Git git = new Git(repository)) {
			// Without cached, JGit compares the index with the working tree, giving changes not
			// yet staged.
			List<DiffEntry> diff = git.diff().setShowNameAndStatusOnly(true).call();
			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get change from working directory", e));
		}
	}

	private AbstractTreeIterator getTreeIterator(String name) throws IOException {
		ObjectId id = repository.resolve(name);
		// The revision name is used as the exception message, so a bad name shows which revision
		// failed to resolve.
		Preconditions.checkArgument(id != null, name);
		CanonicalTreeParser treeIterator = new CanonicalTreeParser();
		try (ObjectReader reader = repository.newObjectReader()) {
			try (RevWalk revWalk = new RevWalk(repository)) {
				// parseTree accepts a commit id and takes that commit's tree; reset reads the tree
				// contents at once, so the iterator stays usable after the reader and walk close.
				treeIterator.reset(reader, revWalk.parseTree(id));
				return treeIterator;
			}
		}
	}

	private ChangeSet getChangesFromDiffEntries(List<DiffEntry> diff) {
		Set<ResourceReference> newFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();

		for (DiffEntry entry : diff) {
			// Git diffs return both files and Git submodules. We do not track
			// the changes of submodules.
			// Git submodules have FileMode.GITLINK.
			LOGGER.trace("Considering {}", entry);
			// Entries where neither side is a regular or executable file, such as submodule
			// changes, yield no type and are skipped.
			Optional<ChangeType> changeType = determineChangeType(entry);
			if (!changeType.isPresent()) {
				continue;
			}
			switch (changeType.get()) {
			case ADD:
			case COPY:
				// COPY returns the source file as old and the copy as new file
				newFiles.add(toResourceReference(entry.getNewPath()));
				break;
			case MODIFY:
				modifiedFiles.add(toResourceReference(entry.getNewPath()));
				break;
			case DELETE:
				removedFiles.add(toResourceReference(entry.getOldPath()));
				break;
			case RENAME:
				// A rename is split into a removal of the old path plus an addition of the new
				// path; the sets hold each path at most once.
				removedFiles.add(toResourceReference(entry.getOldPath()));
				newFiles.add(toResourceReference(entry.getNewPath()));
				break;
			default:
				throw LOGGER.throwing(new IllegalStateException("Unknown type: " + changeType));
			}
		}
		return new ChangeSet(newFiles, modifiedFiles, removedFiles);
	}

	/**
	 * Replaces JGit's change type whenever a side is not a plain file: a symbolic link replaced by
	 * a regular file becomes ADD, a regular file whose new mode is missing or a link becomes
	 * DELETE, and a change between two non-files gives an empty result.
	 */
	private static Optional<ChangeType> determineChangeType(DiffEntry diff) {
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());
		if (wasActualFile && isActualFile) {
			return Optional.of(diff.getChangeType());
		} else if (!wasActualFile && isActualFile) {
			return Optional.of(ChangeType.ADD);
		} else if (wasActualFile) {
			return Optional.of(ChangeType.DELETE);
		} else {
			return Optional.empty();
		}
	}

	private static boolean isActualFile(FileMode mode) {
		int modeBits = mode.getBits();
		// Symbolic links, trees, submodules and missing entries fail both comparisons.
		return FileMode.REGULAR_FILE.equals(modeBits) || FileMode.EXECUTABLE_FILE.equals(modeBits);
	}

	/**
	 * Converts a path relative to the work tree into a
	 * {@link ResourceReference}.
	 */
	private ResourceReference toResourceReference(String pathInWorkTree) {
		String uriPathInWorkTree = UriPathUtils.toRelativeUriPath(pathInWorkTree);
		// File.toURI ends the URI of an existing directory with a slash, so resolve appends the
		// converted path below the work tree rather than replacing the tree's last segment.
		return ResourceReference.forFile(repository.getWorkTree().toURI().resolve(uriPathInWorkTree));
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		LOGGER.traceEntry();
		try {
			repository.close();
		} finally {
			// The exit is traced in finally so it is logged even when close throws.
			LOGGER.traceExit();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		GitCheckout that = (GitCheckout) other;
		File thisCheckoutRoot = repository.getDirectory();
		File thatCheckoutRoot = that.repository.getDirectory();
		// Checkouts opened from different subdirectories of one repository are equal because both
		// resolve to the same Git directory; hashCode uses the same value to stay consistent with
		// this.
		return Objects.equals(thisCheckoutRoot, thatCheckoutRoot);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(repository.getDirectory());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
