package org.solmerio.engine.service.shared.data;

import jakarta.ws.rs.client.WebTarget;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Contains options for specifying the commit for which an external analysis should be uploaded
 */
public class CommitServiceOptions {

	/** As commit descriptor*/
	public final CommitDescriptor commitDescriptor;

	/** As revision */
	public final String revision;

	/** As repository identifier */
	public final String repositoryIdentifier;

	/** The commit message */
	public final String commitMessage;

	/**
	 * Constructor
	 */
	private CommitServiceOptions(CommitDescriptor commitDescriptor, String revision, String repositoryIdentifier, String commitMessage) {
		this.commitDescriptor = commitDescriptor;
		this.revision = revision;
		this.repositoryIdentifier = repositoryIdentifier;
		this.commitMessage = commitMessage;
	}

	/**
	 * Appends the given values of the options as query parameters
	 */
	public WebTarget appendValuesTo(WebTarget webTarget) {
		// The message parameter is always appended, even when it is null.
		webTarget = webTarget.queryParam("message", commitMessage);

		// Only the known-commit factory sets a descriptor, so exactly one of the "t" branch or the
		// revision/repository branches applies.
		if (commitDescriptor != null) {
			webTarget = webTarget.queryParam("t", commitDescriptor.toServiceCallFormat());
		}

		if (revision != null) {
			webTarget = webTarget.queryParam("revision", revision);
		}

		// Repository is only meaningful together with a revision, as set by the unknown-revision
		// factory.
		if (repositoryIdentifier != null) {
			webTarget = webTarget.queryParam("repository", repositoryIdentifier);
		}

		return webTarget;
	}

	/**
	 * Creates this object for a known {@link CommitDescriptor}
	 */
	public static CommitServiceOptions createForKnownCommit(CommitDescriptor commitDescriptor, String commitMessage) {
		// Revision and repository stay null so that only the descriptor identifies the commit.
		return new CommitServiceOptions(commitDescriptor, null, null, commitMessage);
	}

	/**
	 * Creates this object for an unknown commit which only has a revision number
	 */
	public static CommitServiceOptions createForUnknownRevision(String revision, String repositoryIdentifier, String commitMessage) {
		// Without a descriptor, the commit is identified by revision plus repository instead.
		return new CommitServiceOptions(null, revision, repositoryIdentifier, commitMessage);
	}
}
