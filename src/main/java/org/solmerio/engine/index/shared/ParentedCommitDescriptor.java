package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * extended {@link CommitDescriptor} in order to add {@link #parentCommits}.
 * 
 */
@IndexValueClass(containedInBackup = true)
public class ParentedCommitDescriptor extends CommitDescriptor {

	/** Version of this class used for serialization. */
	private static final long serialVersionUID = 1;

	/** the name of the property that stores the parent commits */
	private static final String PARENT_COMMITS_PROPERTY = "parentCommits";

	/** the list of parent commits. */
	@JsonProperty(PARENT_COMMITS_PROPERTY)
	private final List<@NonNull CommitDescriptor> parentCommits = new ArrayList<>();

	/** simple constructor of {@link ParentedCommitDescriptor} */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits) {
		// Only branch name and timestamp are taken over, so any parents of the given descriptor
		// are dropped; the list passed in becomes the only parents.
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		insertParentCommits(parentCommits);
	}

	/** constructor of {@link ParentedCommitDescriptor} accepting a variable number of parent commits */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, CommitDescriptor... parentCommits) {
		this(commitDescriptor, Arrays.asList(parentCommits));
	}

	/** Perform the check for valid parent relations and add them. */
	private void insertParentCommits(List<CommitDescriptor> parentCommits) {
		for (CommitDescriptor parent : parentCommits) {
			// Parents must be strictly older than the child; an equal timestamp also fails, which
			// keeps the parent graph free of cycles by time.
			CCSMAssert.isTrue(parent.getTimestamp() < this.getTimestamp(),
					() -> "Can't set newer commit (" + parent + ") as parent of older commit (" + this + ")");
			// Each parent is copied as a plain CommitDescriptor, so parents never carry their own
			// parent lists.
			this.parentCommits.add(new CommitDescriptor(parent));
		}
	}

	/** JsonCreator for {@link ParentedCommitDescriptor} */
	@JsonCreator
	public ParentedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty(PARENT_COMMITS_PROPERTY) CommitDescriptor... parentCommits) {
		super(branchName, timestamp);
		insertParentCommits(Arrays.asList(parentCommits));
	}

	/**
	 * returns a clean copy (= copy of branchName and timestamp and their parents.)
	 */
	public static ParentedCommitDescriptor cleanCopyOf(ParentedCommitDescriptor parentedCommitDescriptor) {
		// Copying through a plain CommitDescriptor strips subclass state, while the parents are
		// rebuilt by the constructor and checked again.
		return new ParentedCommitDescriptor(new CommitDescriptor(parentedCommitDescriptor),
				parentedCommitDescriptor.getParentCommits());
	}

	/** Returns the plain commit (branch name and timestamp) without its parents. */
	public CommitDescriptor getCommit() {
		return new CommitDescriptor(this);
	}

	/** returns the list of parent commits of the commit associated with this {@link ParentedCommitDescriptor}. */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/**
	 * returns the first of the {@link #parentCommits}, or null if this is a start commit.
	 */
	public CommitDescriptor getFirstParentCommit() {
		if (isStartCommit()) return null;
		// The first parent is the one kept first in construction order; for merges the other
		// parents are returned by getOtherParentCommits.
		return parentCommits.getFirst();
	}

	/**
	 * returns all {@link #parentCommits} except the first one.
	 */
	public UnmodifiableList<CommitDescriptor> getOtherParentCommits() {
		if (isStartCommit()) return CollectionUtils.asUnmodifiable(Collections.emptyList());
		// The sublist is a view of the internal list, wrapped so callers cannot change it.
		return CollectionUtils.asUnmodifiable(parentCommits.subList(1, parentCommits.size()));
	}

	/** returns true if this commit results from a merge from different branches. */
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/** returns true if this commit results from a fork of a different branch. */
	public boolean isForkCommit() {
		// A start commit with no parents is not a fork; a commit is a fork only when none of its
		// parents lie on its own branch.
		return !parentCommits.isEmpty() && parentCommits.stream().noneMatch(this::isOnSameBranchAs);
	}

	/** returns all commits that are not on the same branch as this commit. */
	public List<CommitDescriptor> getParentCommitsOnOtherBranches() {
		return parentCommits.stream().filter(Predicate.not(this::isOnSameBranchAs)).toList();
	}

	/** returns true if this commit has no parent commits, meaning it is a starting commit. */
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}

	/** Returns a string representation with the parents included, e.g. for debugging */
	public String toStringWithParents() {
		StringBuilder builder = new StringBuilder();
		builder.append(this);
		parentCommits.forEach(parent -> builder.append(" parent:").append(parent));
		return builder.toString();
	}
}
