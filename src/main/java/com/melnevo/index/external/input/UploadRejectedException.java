package com.melnevo.index.external.input;

import java.io.Serial;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Thrown when an upload of external data is rejected for the commit it refers to (e.g. because it is too old). */
public class UploadRejectedException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The commit the rejected upload referred to. */
	private final CommitDescriptor rejectedCommit;

	/** Constructor. */
	public UploadRejectedException(CommitDescriptor rejectedCommit) {
		super("Upload to commit " + rejectedCommit + " was rejected.");
		this.rejectedCommit = rejectedCommit;
	}

	/** Returns the commit the rejected upload referred to. */
	public CommitDescriptor getRejectedCommit() {
		return rejectedCommit;
	}
}
