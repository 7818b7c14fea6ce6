package com.melnevo.index.repository.svn;

import com.google.common.base.Preconditions;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * A Melnevo specific representation of a Subversion {@code LogEntry} that
 * supports a slimmed down list of {@code ChangedPaths}.
 */
@IndexValueClass
public class SvnChangeEntry implements Serializable, Comparable<SvnChangeEntry> {

	/**
	 * Marker that is inserted for single-root SVN repositories (i.e. regular clean
	 * SVN setups with only one URL that exist in the majority of use cases).
	 * Multi-root SVN repositories are e.g. caused by the use of SVN externals.
	 */
	public static final String SINGLE_REPOSITORY_ROOT_NAME = "##single-root##";

	/** The version to identify this class here and in derived classes. */
	private static final long serialVersionUID = 1L;

	/** The revision for this log entry. */
	private final long revision;

	/**
	 * The timestamp indicating when the revision was committed. The timestamp
	 * indicates the server time, not the client system time.
	 */
	private final long timestamp;

	/**
	 * The repository root URL for this commit. It identifies the repository and is
	 * specified without a trailing slash.
	 */
	private final String repositoryRoot;

	/**
	 * The author of this revision.
	 */
	private final String author;

	/**
	 * The commit message of this revision.
	 */
	private final String message;

	/**
	 * Maps the path (relative to the repository root) that was changed to the
	 * information how the path is changed.
	 */
	private final PairList<String, SvnChangeInfo> affectedPaths = new PairList<>();

	/** The cleared external paths for this entry. */
	private final Set<String> clearedExternalPaths = new HashSet<>();

	/** The added externals for this entry. */
	private final List<SvnExternalTarget> addedExternalTargets = new ArrayList<>();

	/**
	 * Paths (relative to the default branch) of directories that changed in a root
	 * repository and are nested inside other external repositories.
	 */
	private final Set<String> rootRepoModifiedDirectories = new HashSet<>();

	private final Set<String> branchNames = new HashSet<>();

	/**
	 * Values may be null, so a null from the getter means either no entry or an entry stored as
	 * null.
	 */
	private final Map<String, @Nullable SvnMergeParentInputs> mergeParentInputsByBranch = new HashMap<>();

	/** Constructor for a single revision log entry. */
	public SvnChangeEntry(long revision, String repositoryRoot, long timestamp, String author, String message) {
		this.revision = revision;
		this.repositoryRoot = repositoryRoot;
		this.timestamp = timestamp;
		this.author = author;
		this.message = message;
	}

	/** Returns the paths affected by this log entry. */
	public List<String> getPaths() {
		return affectedPaths.getFirstList();
	}

	public long getRevision() {
		return revision;
	}

	public String getRepositoryRoot() {
		return repositoryRoot;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}

	public String getAuthor() {
		return author;
	}

	/** Returns all affected paths and their origin, if present. */
	public PairList<String, SvnChangeInfo> getAffectedPaths() {
		return affectedPaths;
	}

	/**
	 * Add an affected path.
	 *
	 * @param entryPath       The path of the entry.
	 * @param changeType      How the entry was modified.
	 * @param originPath      The path where the entry was moved/copied from. Leave
	 *                        {@code null} if not moved/copied.
	 * @param originTimestamp The source revision number for the move/copy if
	 *                        applicable. Leave {@code null} if this change is not a
	 *                        move/copy operation.
	 */
	public void addChange(String entryPath, ERepositoryChangeType changeType, @Nullable String originPath,
			@Nullable Long originTimestamp) {
		// A null origin stays null, so a plain change keeps both origin fields null as the record
		// requires.
		UniformPath parsedPath = Optional.ofNullable(originPath).map(UniformPathCompatibilityUtil::convert).orElse(null);
		// Entries keep insertion order and the same path may be added more than once.
		affectedPaths.add(entryPath, new SvnChangeInfo(changeType, parsedPath, originTimestamp));
	}

	/**
	 * Returns all cleared working copy paths, which were previously externals in
	 * this revision.
	 */
	public Set<String> getClearedExternalPaths() {
		return clearedExternalPaths;
	}

	/** Add a cleared working copy path, which was previously an external. */
	public void addClearedExternalPath(String workingCopyPath) {
		clearedExternalPaths.add(workingCopyPath);
	}

	/** Returns all added external targets in this revision. */
	public List<SvnExternalTarget> getAddedExternalTargets() {
		return addedExternalTargets;
	}

	/** Add an added external target in this revision. */
	public void addAddedExternalTarget(SvnExternalTarget target) {
		// If the external was cleared and added again within the same revision
		// we must make sure
		// that we don't remove it by accident. The clearing of the external always
		// happens before it
		// is added again.
		clearedExternalPaths.remove(target.getLocalPath());

		addedExternalTargets.add(target);
	}

	/**
	 * Returns the paths (relative to the default branch) of directories that changed
	 * in a root repository and are nested inside other external repositories.
	 */
	public Set<String> getRootRepoModifiedDirectories() {
		return rootRepoModifiedDirectories;
	}

	/**
	 * Add the paths (relative to the default branch) of directories that changed in
	 * a root repository and are nested inside other external repositories.
	 */
	public void addRootRepoModifiedDirectory(String directory) {
		rootRepoModifiedDirectories.add(directory);
	}

	/**
	 * Returns a composite revision string that represents the repository root URL
	 * and its revision. If the repository consists of only a single URL, the
	 * returned value consists of the {@link #revision} only.
	 */
	public String getCompositeRevision() {
		return createCompositeRevision(revision, repositoryRoot);
	}

	/**
	 * Returns the composite revision string that represents the given repository
	 * root URL and its revision. If the repository consists of only a single URL,
	 * the returned value consists of the {@code revision} only.
	 */
	public static String createCompositeRevision(long revision, String repositoryRoot) {
		// Single-root repositories use the bare number, e.g. revision 42 gives "42"; other roots
		// give "42@" followed by the root URL.
		if (SINGLE_REPOSITORY_ROOT_NAME.equals(repositoryRoot)) {
			return Long.toString(revision);
		}
		return revision + "@" + repositoryRoot;
	}

	/**
	 * Parses a composite revision string that represents the repository root URL
	 * and its revision.
	 */
	public static Pair<Long, String> parseCompositeRevision(String compositeRevision) {
		String[] parts = compositeRevision.split("@", 2);
		if (parts.length < 2) {
			return new Pair<>(Long.parseLong(parts[0]), SINGLE_REPOSITORY_ROOT_NAME);
		}
		return new Pair<>(Long.parseLong(parts[0]), parts[1]);
	}

	public void addBranchName(String branchName) {
		this.branchNames.add(branchName);
	}

	public Set<String> getBranchNames() {
		return branchNames;
	}

	public @Nullable SvnMergeParentInputs getMergeParentInputs(String branchName) {
		return mergeParentInputsByBranch.get(branchName);
	}

	public void setMergeParentInputs(String branchName, SvnMergeParentInputs inputs) {
		mergeParentInputsByBranch.put(branchName, inputs);
	}

	/**
	 * Orders by revision only, so entries from different repository roots with equal revisions
	 * compare as equal.
	 */
	@Override
	public int compareTo(SvnChangeEntry o) {
		return Long.compare(this.revision, o.revision);
	}

	@Override
	public String toString() {
		// Branch names, merge inputs and root-repo directories are left out of this text.
		return "SvnChangeEntry [revision=" + revision + ", timestamp=" + timestamp + ", repositoryRoot="
				+ repositoryRoot + ", author=" + author + ", message=" + message + ", affectedPaths=" + affectedPaths
				+ ", clearedExternalPaths=" + clearedExternalPaths + ", addedExternalTargets=" + addedExternalTargets
				+ "]";
	}

	/** Extended information of each Subversion change */
	@IndexValueClass
	public record SvnChangeInfo(ERepositoryChangeType changeType, @Nullable UniformPath originPath,
								@Nullable Long originTimestamp) implements Serializable {

		/**
		 * Canonical constructor.
		 */
		public SvnChangeInfo {
			Objects.requireNonNull(changeType, "changeType");
			// A move or copy needs both origin path and origin revision; giving just one is
			// rejected.
			Preconditions.checkArgument((originPath == null) == (originTimestamp == null),
					"originPath (%s) and originTimestamp (%s) should both be null or non-null", originPath,
					originTimestamp);
		}

	}

	@IndexValueClass
	public record SvnMergeParentInputs(
			boolean parentDirectoryExisted,
			Map<String, Long> currentMergeInfo,
			Map<String, Long> previousMergeInfo
	) implements Serializable {
	}

}
