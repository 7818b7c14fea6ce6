package com.melnevo.index.tracking;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Thrown when the remote instance used for finding tracking cannot resolve the commit a lookup is made for.
 */
public class UnresolvableRemoteCommitException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnresolvableRemoteCommitException(IProjectId projectId, UnresolvedCommitDescriptor commit) {
		super("The remote instance cannot resolve commit " + commit + " of project " + projectId);
	}
}
