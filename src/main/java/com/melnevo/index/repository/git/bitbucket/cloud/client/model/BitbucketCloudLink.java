/*
 * Holds one named link from Bitbucket Cloud JSON, a name plus an href. Jackson fills it through
 * the no-arg constructor, and tests can build it directly. Equality and hashing use both fields,
 * so links compare by value and arrays of them can be compared with Arrays.equals.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public class BitbucketCloudLink {

	/**
	 * May be absent in the JSON; the clone-URL lookup skips links whose name is null.
	 */
	@Nullable
	@JsonProperty
	private String name;

	@JsonProperty
	private String href;

	public BitbucketCloudLink() {
		// no-arg constructor for Jackson
	}

	@VisibleForTesting
	public BitbucketCloudLink(@Nullable String name, String href) {
		this.name = name;
		this.href = href;
	}

	public String getLinkHref() {
		return href;
	}

	/**
	 * Can return null, since the name field is nullable.
	 */
	public String getLinkName() {
		return name;
	}

	@Override
	public String toString() {
		return "BitbucketCloudLink{" +
				"name='" + name + '\'' +
				", href='" + href + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BitbucketCloudLink that = (BitbucketCloudLink) o;
		// Objects.equals counts two null names or hrefs as equal.
		return Objects.equals(name, that.name) && Objects.equals(href, that.href);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, href);
	}
}
