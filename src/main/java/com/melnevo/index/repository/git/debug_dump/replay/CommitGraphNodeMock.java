package com.melnevo.index.repository.git.debug_dump.replay;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.options.CommandLineBase;

import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;

/**
 * A commit graph node replayed from a debug dump. It knows the branch label the node got when the dump was recorded,
 * so that a new labeling can be compared against it.
 */
public class CommitGraphNodeMock extends TestCommitGraphNode {

	/** The branch label recorded in the dump after labeling. */
	private @Nullable String referenceBranchName;

	/** Constructor. */
	public CommitGraphNodeMock(String name, String message, long commitTimestamp, ZonedDateTime authorTime) {
		super(name, message, commitTimestamp, authorTime);
	}

	/** Sets the branch label recorded in the dump after labeling. */
	public void setReferenceBranchName(@Nullable String referenceBranchName) {
		this.referenceBranchName = referenceBranchName;
	}

	/** Prints the node if its current label differs from the recorded one. Returns whether they are equal. */
	public boolean validate() {
		if (Objects.equals(getBranchName(), referenceBranchName)) {
			return true;
		}
		CommandLineBase.printInfo("Commit " + getName() + " is labeled '" + getBranchName() + "' but was labeled '"
				+ referenceBranchName + "' in the dump.");
		return false;
	}
}
