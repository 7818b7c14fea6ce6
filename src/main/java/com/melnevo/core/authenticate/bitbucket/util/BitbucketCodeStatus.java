package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The review status a participant gives a Bitbucket Server pull request. */
public final class BitbucketCodeStatus {

	private BitbucketCodeStatus() {
		// container of the nested types
	}

	/** The request body that sets the status of a participant. */
	public record CodeStatus(@JsonProperty("status") String status) {
	}

	/** The review states. */
	public enum ECodeStatus {

		/** The changes are approved. */
		APPROVED,

		/** The changes need work. */
		NEEDS_WORK,

		/** No decision. */
		UNAPPROVED;

		/** Returns the request body for the state. */
		public CodeStatus getStatus() {
			return new CodeStatus(name());
		}
	}
}
