package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.Date;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents the change of one path within the VCS. It contains the path in the repository, the revision, the commit and the
 * {@link ERepositoryChangeType}.
 */
@IndexValueClass
public class RepositoryChangeEntry extends RepositoryChangeInfo {

	/** ID required by {@link java.io.Serializable}. */
	private static final long serialVersionUID = 1L;

	/** Path in the repository. */
	@JsonProperty
	private final UniformPath path;

	/** VCS revision of the change. */
	@JsonProperty
	private final String revision;

	/** Repository location of the change (including possible merge branch). */
	@JsonProperty
	private final CommitDescriptor commit;

	/** Where this entry came from, e.g. from the target or second commit in the comparison. */
	@JsonProperty
	private final @NonNull EChangeEntryOrigin changeEntryOrigin;

	/** Constructor for an entry without origin information. */
	public RepositoryChangeEntry(@NonNull UniformPath path, @NonNull String revision, @NonNull ERepositoryChangeType changeType,
			@NonNull CommitDescriptor commit, @NonNull EChangeEntryOrigin changeEntryOrigin) {
		// Passing null for both origin values satisfies the rule that an origin commit requires an
		// origin path.
		this(path, revision, changeType, commit, null, null, changeEntryOrigin);
	}

	/** Constructor taking change type and origin from the given change info. */
	public RepositoryChangeEntry(@NonNull UniformPath path, @NonNull String revision, @NonNull CommitDescriptor commit,
			RepositoryChangeInfo changeInfo, @NonNull EChangeEntryOrigin changeEntryOrigin) {
		// changeInfo must not be null; its origin pair is checked by the complete constructor.
		this(path, revision, changeInfo.getChangeType(), commit, changeInfo.getOriginPath(),
				changeInfo.getOriginCommit(), changeEntryOrigin
		);
	}

	/** Constructor to override path and origin path of an existing entry. */
	public RepositoryChangeEntry(UniformPath path, UniformPath originPath, RepositoryChangeEntry entry) {
		// The new origin path is combined with the old origin commit, so a null originPath here
		// fails the origin check if the entry had an origin commit.
		this(path, entry.revision, entry.changeType, entry.commit, originPath, entry.originCommit,
				entry.changeEntryOrigin
		);
	}

	/** Complete constructor. */
	public RepositoryChangeEntry(@NonNull UniformPath path, @NonNull String revision, @NonNull ERepositoryChangeType changeType,
			@NonNull CommitDescriptor commit, @Nullable UniformPath originPath, @Nullable CommitDescriptor originCommit,
			@NonNull EChangeEntryOrigin changeEntryOrigin) {
		// The superclass stores the change type before the null check, so the assertion runs on
		// the already stored value.
		super(originPath, originCommit, changeType);

		CCSMAssert.isNotNull(changeType, "The change type may not be null for a repository change entry");

		CCSMAssert.isNotNull(path, "The path may not be null for a repository change entry");
		this.path = path;
		CCSMAssert.isNotNull(revision, "The revision may not be null for a repository change entry");
		this.revision = revision;
		CCSMAssert.isNotNull(commit, "The commit may not be null for a repository change entry");
		this.commit = commit;
		// An origin commit is only allowed together with an origin path; an origin path without
		// commit is accepted.
		CCSMAssert.isFalse(originPath == null && originCommit != null,
				"Invalid combination of origin path (null) and origin timestamp (not -1) in RepositoryChangeEntry constructor"
		);
		// No null check is made for the origin, though equals compares it by identity and toString
		// prints it.
		this.changeEntryOrigin = changeEntryOrigin;
	}

	/** Constructor for testing only that allows arbitrary strings. */
	@VisibleForTesting
	public RepositoryChangeEntry(String uniformPath, String revision, ERepositoryChangeType repositoryChangeType, CommitDescriptor secondForkCommit,
			EChangeEntryOrigin changeEntryOrigin) {
		this(UniformPath.parse(uniformPath), revision, repositoryChangeType, secondForkCommit, changeEntryOrigin);
	}

	/** Constructor for testing only that allows arbitrary strings. */
	@VisibleForTesting
	public RepositoryChangeEntry(String uniformPath, String revision, ERepositoryChangeType repositoryChangeType, CommitDescriptor commit,
			String originPath, CommitDescriptor originCommit, EChangeEntryOrigin changeEntryOrigin) {
		// The origin path is always parsed, so this constructor cannot build an entry without an
		// origin path.
		this(UniformPath.parse(uniformPath), revision, repositoryChangeType, commit, UniformPath.parse(originPath),
				originCommit, changeEntryOrigin
		);
	}

	/** {@see #path} */
	public UniformPath getRepositoryPath() {
		return path;
	}

	/** {@see #revision} */
	public String getRevision() {
		return revision;
	}

	/** {@see #commit} */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Where this entry came from. */
	public @NonNull EChangeEntryOrigin getChangeEntryOrigin() {
		return changeEntryOrigin;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(path);
		result.append('|');
		result.append(revision);
		result.append('|');
		result.append(changeType);
		result.append('|');
		result.append(changeEntryOrigin);
		result.append('|');
		// The commit timestamp is printed both as a date and as raw milliseconds, so entries on
		// the same branch can be told apart exactly.
		result.append(new Date(commit.getTimestamp())).append(" (").append(commit.getBranchName()).append(":")
				.append(commit.getTimestamp()).append(")");
		// Absence of an origin is judged by the path here, whereas the superclass checks the
		// commit.
		if (originPath != null) {
			result.append("| origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		} else {
			result.append("| no change in origin");
		}
		return result.toString();
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals, keeping equal entries in the same hash
		// bucket.
		return Objects.hash(path, revision, changeType, commit, originPath, originCommit, changeEntryOrigin);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryChangeEntry) {
			RepositoryChangeEntry other = (RepositoryChangeEntry) obj;
			// Enum fields compare by identity; nullable origin fields go through Objects.equals.
			return path.equals(other.path) && Objects.equals(originPath, other.originPath)
					&& revision.equals(other.revision) && changeType == other.changeType
					&& commit.equals(other.commit)
					&& Objects.equals(originCommit, other.originCommit)
					&& changeEntryOrigin == other.changeEntryOrigin;
		}
		return false;
	}
}
