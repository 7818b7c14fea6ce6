/*
 * Maps one repository permission entry: the entry type, the permission level, the user and the
 * repository. Jackson fills all four fields, and the class offers no accessors. The nested enum
 * converts the permission between its lowercase JSON string and its constants.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public class BitbucketCloudRepositoryUserPermissions {

	@SuppressWarnings("unused")
	@JsonProperty
	private String type;

	@SuppressWarnings("unused")
	@JsonProperty("permission")
	private EBitbucketCloudRepositoryPermissions permissions;

	@SuppressWarnings("unused")
	@JsonProperty
	private BitbucketCloudUser user;

	@SuppressWarnings("unused")
	@JsonProperty
	private BitbucketCloudRepository repository;

	enum EBitbucketCloudRepositoryPermissions {
		ADMIN("admin"), WRITE("write"), READ("read"), NONE("none");

		private final String apiValue;

		EBitbucketCloudRepositoryPermissions(String apiValue) {
			this.apiValue = apiValue;
		}

		/**
		 * Writes the lowercase API string back to JSON.
		 */
		@JsonValue
		@Override
		public String toString() {
			return apiValue;
		}

		@JsonCreator()
		public static EBitbucketCloudRepositoryPermissions fromString(String value) {
			// Uppercases before valueOf, so "write" and "WRITE" both give WRITE. An unknown value
			// throws IllegalArgumentException, and a null one throws NullPointerException.
			return EBitbucketCloudRepositoryPermissions.valueOf(value.toUpperCase());
		}
	}
}
