/*
 * Jackson model of a Bitbucket Cloud pull request webhook body: the outer object holds the event
 * name and maps the JSON "data" object onto the nested payload, which carries the acting user, the
 * repository and the pull request.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudUser;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

/**
 * Represents a pull request related webhook event sent by Bitbucket Cloud.
 * <pre>
 * {
 *     "event": "pullrequest:created",
 *     "data": {
 *          "actor": {},
 *          "repository": {},
 *          "pullrequest": {}
 *     }
 * }
 * </pre>
 */
public class BitbucketCloudPullRequestEvent {

	@JsonProperty
	private String event;

	/**
	 * Bound to the JSON key "data" rather than the field name, so renaming this field leaves the
	 * wire format unchanged.
	 */
	@JsonProperty("data")
	private BitbucketCloudPullRequestEventPayload payload;

	public BitbucketCloudPullRequestEventPayload getPayload() {
		return payload;
	}

	/** Payload of a pull request webhook event. */
	public static class BitbucketCloudPullRequestEventPayload {
		@JsonProperty
		private BitbucketCloudUser actor;

		@JsonProperty
		private BitbucketCloudRepository repository;

		/**
		 * The JSON key is all lower case, so the explicit name is needed for this camel-case field
		 * to bind.
		 */
		@JsonProperty("pullrequest")
		private BitbucketCloudPullRequest pullRequest;

		public BitbucketCloudPullRequest getPullRequest() {
			return pullRequest;
		}

		public BitbucketCloudUser getActor() {
			return actor;
		}

		public BitbucketCloudRepository getRepository() {
			return repository;
		}
	}
}
