package com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudUser;

/**
 * Represents a push related webhook event sent by Bitbucket Cloud.
 * <pre>
 *     {
 *          "event": "repo:push",
 *          "data": {
 *              "actor": {},
 *              "repository": {}
 *          }
 *     }
 * </pre>
 */
public class BitbucketCloudRepositoryPushEvent {

	/**
	 * Holds the raw event name such as "repo:push"; nothing here checks it, so callers must
	 * compare it themselves.
	 */
	@JsonProperty
	private String event;

	/**
	 * Mapped from the "data" key; stays null if the event body has no such object.
	 */
	@JsonProperty("data")
	private BitbucketCloudRepositoryPushEventPayload payload;

	public String getEvent() {
		return event;
	}

	public BitbucketCloudRepositoryPushEventPayload getPayload() {
		return payload;
	}

	/** Payload of a repository push webhook event. */
	public static class BitbucketCloudRepositoryPushEventPayload {
		@JsonProperty
		private BitbucketCloudUser actor;

		@JsonProperty
		private BitbucketCloudRepository repository;

		public BitbucketCloudUser getActor() {
			return actor;
		}

		public BitbucketCloudRepository getRepository() {
			return repository;
		}
	}

}
