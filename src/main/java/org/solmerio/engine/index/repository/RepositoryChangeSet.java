package org.solmerio.engine.index.repository;

import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.repository.RepositoryChangeInfo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A set of changes used during repository parsing.
 * <p>
 * The change set is used to incrementally build a series of changes. Once
 * complete the change set is transformed into a number of
 * {@link RepositoryChangeEntry} objects
 */
public class RepositoryChangeSet extends CommitAssociatedObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Change types that are handled together. */
	private static final Set<ERepositoryChangeType> ADD_DELETE_CHANGE_TYPES = EnumSet
			.of(ERepositoryChangeType.ADD, ERepositoryChangeType.DELETE);

	/** The author of this change. */
	private final String author;

	/** The commit message entered by the author. */
	private final String message;

	/** The revision of this change set. */
	private final String revision;

	/** The changes. Maps repository path to change types. */
	private final Map<String, RepositoryChangeInfo> changes = new HashMap<String, RepositoryChangeInfo>();

	/** The pattern to use for including and excluding paths. */
	private final IncludeExcludeAntPatternSupport patternSuppport;

	/**
	 * All origin information from before this timestamp are discarded.
	 */
	private final long startTimestamp;

	/**
	 * Constructor taking the branch name.
	 * 
	 * @param startTimestamp
	 *            All origin information from before this timestamp are
	 *            discarded. Use 0 to keep every origin information.
	 */
	public RepositoryChangeSet(String revision, String branchName,
			long timestamp, String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		this(revision, new CommitDescriptor(branchName, timestamp), author,
				message, patternSupport, startTimestamp);
	}

	/** Constructor */
	public RepositoryChangeSet(String revision, CommitDescriptor commit,
			String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		super(commit);

		this.revision = revision;
		this.author = author;
		this.message = message;
		this.patternSuppport = patternSupport;
		this.startTimestamp = startTimestamp;
	}

	/** Returns the revision of this change set. */
	public String getRevision() {
		return revision;
	}

	/** Returns a change set of the same revision, commit, author and message that has no changes. */
	public RepositoryChangeSet cloneWithoutChanges() {
		return new RepositoryChangeSet(revision, getCommit(), author, message, patternSuppport, startTimestamp);
	}

	/** Returns all changed files. */
	public UnmodifiableSet<String> getChangePaths() {
		return CollectionUtils.asUnmodifiable(changes.keySet());
	}

	/** Returns whether this change set is empty. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/** Returns the {@link RepositoryChangeInfo} stored for the given path. */
	public RepositoryChangeInfo getChangeInfo(String path) {
		return changes.get(path);
	}

	/** Adds a change to this set. */
	public void addChange(String path, ERepositoryChangeType changeType,
			String originPath, CommitDescriptor originCommit) {
		// Paths outside the include/exclude patterns are dropped here and never enter the map, so
		// callers cannot tell a filtered path from an unchanged one.
		if (!patternSuppport.isIncluded(path)) {
			return;
		}

		// Origin path and commit are kept or dropped together. Dropping them keeps the change
		// itself, only without origin. This happens if either is null, the origin path is filtered
		// out, or the origin commit is older than startTimestamp.
		if (!isValidOriginInfo(originPath, originCommit)) {
			originPath = null;
			originCommit = null;
		}

		RepositoryChangeInfo existingChange = changes.get(path);
		if (existingChange != null) {
			// An ADD and a DELETE on the same path, in either order, become an EDIT. Otherwise an
			// existing ADD or DELETE wins over any later change. Any other existing type is
			// overwritten by the new one.
			if (isAggregatedEdit(existingChange.getChangeType(), changeType)) {
				changeType = ERepositoryChangeType.EDIT;
			} else if (ADD_DELETE_CHANGE_TYPES.contains(existingChange
					.getChangeType())) {
				// an existing add or delete is kept
				return;
			}
		}

		// Replaces an existing entry, e.g. EDIT followed by DELETE leaves DELETE.
		changes.put(path, new RepositoryChangeInfo(originPath == null ? null : UniformPath.parse(originPath),
				originCommit, changeType));
	}

	/**
	 * Returns whether the given change types lead to an edit being recorded.
	 */
	private static boolean isAggregatedEdit(ERepositoryChangeType first,
			ERepositoryChangeType second) {
		return isAddDeletePair(first, second) || isAddDeletePair(second, first);
	}

	/** Returns whether the first parameter is add and the second is delete. */
	private static boolean isAddDeletePair(ERepositoryChangeType first,
			ERepositoryChangeType second) {
		return first == ERepositoryChangeType.ADD
				&& second == ERepositoryChangeType.DELETE;
	}

	/**
	 * Returns true if the originInfo is used outside of filtered paths and is
	 * not obsolete due to the start timestamp.
	 */
	private boolean isValidOriginInfo(String originPath,
			CommitDescriptor originCommit) {
		if (originPath == null || originCommit == null) {
			return false;
		}
		// The boundary is inclusive, so an origin commit exactly at startTimestamp is kept. With
		// startTimestamp 0, every non-negative timestamp passes.
		return patternSuppport.isIncluded(originPath)
				&& originCommit.getTimestamp() >= this.startTimestamp;
	}

	/** Adds a change to this set. */
	public void addChange(String path, ERepositoryChangeType changeType) {
		addChange(path, changeType, null, null);
	}

	/** Getter. */
	public String getAuthor() {
		return author;
	}

	/** Getter. */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "RepositoryChangeSet [author=" + author + ", message="
				+ message + ", revision=" + revision + ", changes=" + changes
				+ ", patternSuppport=" + patternSuppport + ", startTimestamp="
				+ startTimestamp + "]";
	}

	/**
	 * Applies the changes in the given changeSet by merging them into the
	 * changes of this set.
	 * 
	 * @param changeSet
	 *            The changes to apply to this set.
	 */
	public void applyChanges(RepositoryChangeSet changeSet) {

		for (Map.Entry<String, RepositoryChangeInfo> changeEntry : changeSet.changes
				.entrySet()) {
			// Paths only present in the other set are taken over as they are. A null result from
			// mergeChangeInfo makes Map.merge remove the path from this set.
			changes.merge(changeEntry.getKey(), changeEntry.getValue(),
					RepositoryChangeSet::mergeChangeInfo);
		}
	}

	/**
	 * Merges a RepositoryChangeInfo entry from a changed change set into an old
	 * RepositoryChangeInfo entry.
	 */
	private static RepositoryChangeInfo mergeChangeInfo(
			RepositoryChangeInfo oldInfo, RepositoryChangeInfo newInfo) {
		// Merged entries never keep origin path or commit, only the simplified change type.
		switch (simplifyChangeType(oldInfo.getChangeType())) {
		case ADD:
			return mergeChangeInfoAfterAdd(newInfo);
		case EDIT:
		case DELETE:
			return new RepositoryChangeInfo(null, null,
					mergeChangeInfoAfterEditOrDelete(newInfo));
		default:
			// Not reached for non-null input, since simplifyChangeType yields only ADD, EDIT or
			// DELETE.
			throw new AssertionError("This should not be reachable!");
		}
	}

	private static RepositoryChangeInfo mergeChangeInfoAfterAdd(
			RepositoryChangeInfo newInfo) {
		switch (simplifyChangeType(newInfo.getChangeType())) {
		case ADD:
		case EDIT:
			return new RepositoryChangeInfo(null, null,
					ERepositoryChangeType.ADD);
		case DELETE:
			// An add followed by a delete cancels out, and the path disappears from the merged
			// set.
			return null;
		default:
			throw new AssertionError("This should not be reachable!");
		}
	}

	private static ERepositoryChangeType mergeChangeInfoAfterEditOrDelete(
			RepositoryChangeInfo newInfo) {
		switch (simplifyChangeType(newInfo.getChangeType())) {
		case ADD:
		case EDIT:
			return ERepositoryChangeType.EDIT;
		case DELETE:
			return ERepositoryChangeType.DELETE;
		default:
			throw new AssertionError("This should not be reachable!");
		}
	}

	/**
	 * Simplifies a RepositoryChangeType. Types are simplified to
	 * {@link ERepositoryChangeType#ADD}, {@link ERepositoryChangeType#EDIT} or
	 * {@link ERepositoryChangeType#DELETE}.
	 */
	private static ERepositoryChangeType simplifyChangeType(
			ERepositoryChangeType changeType) {
		// COPY, MOVE and ORIGIN_CHANGE count as ADD when merging. Any other type fails the
		// assertion.
		switch (changeType) {
		case ADD:
		case COPY:
		case MOVE:
		case ORIGIN_CHANGE:
			return ERepositoryChangeType.ADD;
		case EDIT:
		case DELETE:
			return changeType;
		default:
			CCSMAssert.fail("Unsupported change type at this place: " + changeType);
			return null;
		}
	}
}
