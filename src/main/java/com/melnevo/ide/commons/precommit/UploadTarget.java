package com.melnevo.ide.commons.precommit;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A {@link TargetSlot} and the commit that the uploaded changes are based on. */
public record UploadTarget(TargetSlot targetSlot, CommitDescriptor baseCommit) {

	/** Returns the target slot. */
	public TargetSlot getTargetSlot() {
		return targetSlot;
	}

	/** Returns the commit the changes are based on. */
	public CommitDescriptor getBaseCommit() {
		return baseCommit;
	}
}
