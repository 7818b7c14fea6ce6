/*
 * Maps a Bitbucket Cloud repository JSON object and derives two values from its nested parts: the
 * HTTP clone URL from the clone links and the project key from the project. Both derivations cope
 * with a missing nested object, giving an empty Optional or an empty string instead. The nested
 * BitbucketCloudCloneLinks holds the clone array and picks the first link whose name begins with
 * "http". Equality covers all six mapped fields, so two instances match only when every nested
 * value matches too.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public class BitbucketCloudRepository {
	@JsonProperty
	@Nullable
	private BitbucketCloudWorkspace workspace;

	@JsonProperty("full_name")
	private String fullName;

	@Nullable
	@JsonProperty
	private String slug;

	@Nullable
	@JsonProperty
	private BitbucketCloudCloneLinks links;

	@Nullable
	@JsonProperty
	private BitbucketCloudProject project;

	@JsonProperty
	private String uuid;

	public String getUuid() { return uuid; }

	public BitbucketCloudRepository() {
		// no-arg constructor for Jackson
	}

	/**
	 * Sets only fullName and links; workspace, slug, project and uuid stay null.
	 */
	@VisibleForTesting
	public BitbucketCloudRepository(String fullName, @Nullable BitbucketCloudCloneLinks links) {
		this.fullName = fullName;
		this.links = links;
	}

	/** Returns the HTTP(S) clone URL for the given Bitbucket repository. */
	public Optional<String> getHttpCloneUrl() {
		// A missing links object gives an empty Optional rather than a null dereference.
		if (this.links == null) {
			return Optional.empty();
		}
		return this.links.getHttpCloneUrl();
	}

	/**
	 * Returns the Key of the project the repository is part of.
	 * Returns an empty String if the project object isn't set on the instance.
	 */
	public String getProjectKey() {
		if (this.project == null) {
			return "";
		}
		return this.project.getKey();
	}

	@Nullable
	public String getSlug() {
		return slug;
	}

	public String getFullName() {
		return fullName;
	}

	@Nullable
	public BitbucketCloudCloneLinks getLinks() {
		return links;
	}

	@Nullable
	public BitbucketCloudProject getProject() {
		return project;
	}

	@Nullable
	public BitbucketCloudWorkspace getWorkspace() {
		return workspace;
	}

	@Override
	public String toString() {
		return "BitbucketCloudRepository{" +
				"workspace=" + workspace +
				", fullName='" + fullName + '\'' +
				", slug='" + slug + '\'' +
				", links=" + links +
				", project=" + project +
				", uuid='" + uuid + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BitbucketCloudRepository that = (BitbucketCloudRepository) o;
		// Workspace and clone links compare by their contents through their own equals methods.
		return Objects.equals(workspace, that.workspace) && Objects.equals(fullName, that.fullName) && Objects.equals(slug, that.slug) &&
				Objects.equals(links, that.links) && Objects.equals(project, that.project) && Objects.equals(uuid, that.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(workspace, fullName, slug, links, project, uuid);
	}

	/**
	 * Wraps the clone array of the repository's links object.
	 */
	public static class BitbucketCloudCloneLinks {
		@JsonProperty
		private BitbucketCloudLink[] clone;

		public BitbucketCloudCloneLinks() {
			// no-arg constructor for Jackson
		}

		@VisibleForTesting
		public BitbucketCloudCloneLinks(BitbucketCloudLink[] clone) {
			// Copies the array so later changes to the caller's array don't reach this instance; a
			// null array throws NullPointerException here.
			this.clone = Arrays.copyOf(clone, clone.length);
		}

		public Optional<String> getHttpCloneUrl() {
			// The prefix test is case-sensitive and matches both "http" and "https". The first
			// match in array order wins, e.g. names [ssh, https] give the https href. A null clone
			// array throws NullPointerException.
			return Arrays.stream(clone)
					.filter(cloneUrl -> cloneUrl.getLinkName() != null && cloneUrl.getLinkName().startsWith("http"))
					.findFirst()
					.map(BitbucketCloudLink::getLinkHref);
		}

		@Override
		public String toString() {
			return "BitbucketCloudCloneLinks{" +
					"clone=" + Arrays.toString(clone) +
					'}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			BitbucketCloudCloneLinks that = (BitbucketCloudCloneLinks) o;
			// Arrays.equals compares element by element in order, so the same links in another
			// order are not equal.
			return Arrays.equals(clone, that.clone);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(clone);
		}
	}

}
