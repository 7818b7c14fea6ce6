package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

/** The review states a participant of a Bitbucket Server pull request can set. */
public enum EBitbucketServerCodeStatus {

	/** The pull request is approved. */
	APPROVED,

	/** The pull request needs work. */
	NEEDS_WORK,

	/** Neither approved nor needs work. */
	UNAPPROVED;

	/** Returns the status as sent to Bitbucket Server. */
	public BitbucketServerCodeStatus getStatus() {
		return new BitbucketServerCodeStatus(name());
	}
}
