// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.vcs;

import java.io.Serial;

/** Stand-in: a failure of a version control system. */
public class VcsException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public VcsException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
