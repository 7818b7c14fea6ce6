/*
 * Identifies a workspace by uuid and slug as read from JSON by Jackson. Equality and hashing use
 * both fields, so the repository model's equality compares workspaces by value.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class BitbucketCloudWorkspace {

	@JsonProperty
	private String uuid;

	@JsonProperty
	private String slug;

	public String getUuid() {
		return uuid;
	}

	public String getSlug() {
		return slug;
	}

	@Override
	public String toString() {
		return "BitbucketCloudWorkspace{" +
				"uuid='" + uuid + '\'' +
				", slug='" + slug + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BitbucketCloudWorkspace that = (BitbucketCloudWorkspace) o;
		// Equal only if both uuid and slug match, with two nulls counting as a match.
		return Objects.equals(uuid, that.uuid) && Objects.equals(slug, that.slug);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, slug);
	}
}
