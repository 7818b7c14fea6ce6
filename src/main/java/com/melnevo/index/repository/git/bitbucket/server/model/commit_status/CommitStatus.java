package com.melnevo.index.repository.git.bitbucket.server.model.commit_status;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A build status of a commit in Bitbucket Server, as read from and posted to its REST API. */
public class CommitStatus {

	/** State of a successful build. */
	public static final String STATE_SUCCESSFUL = "SUCCESSFUL";

	/** State of a failed build. */
	public static final String STATE_FAILED = "FAILED";

	/** State of a running build. */
	public static final String STATE_IN_PROGRESS = "INPROGRESS";

	@JsonProperty
	private final String state;

	@JsonProperty
	private final String key;

	@JsonProperty
	private final @Nullable String name;

	@JsonProperty
	private final @Nullable String url;

	@JsonProperty
	private final @Nullable String description;

	@JsonCreator
	public CommitStatus(@JsonProperty("state") String state, @JsonProperty("key") String key,
			@JsonProperty("name") @Nullable String name, @JsonProperty("url") @Nullable String url,
			@JsonProperty("description") @Nullable String description) {
		this.state = state;
		this.key = key;
		this.name = name;
		this.url = url;
		this.description = description;
	}

	/** Returns the state, one of the STATE_ constants. */
	public String getState() {
		return state;
	}

	/** Returns the key that identifies the status of one build on a commit. */
	public String getKey() {
		return key;
	}

	/** Returns the display name, if any. */
	public @Nullable String getName() {
		return name;
	}

	/** Returns the link to the build, if any. */
	public @Nullable String getUrl() {
		return url;
	}

	/** Returns the description, if any. */
	public @Nullable String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CommitStatus that && state.equals(that.state) && key.equals(that.key)
				&& Objects.equals(name, that.name) && Objects.equals(url, that.url)
				&& Objects.equals(description, that.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(state, key, name, url, description);
	}

	@Override
	public String toString() {
		return "CommitStatus[state=" + state + ", key=" + key + ", name=" + name + ", url=" + url + "]";
	}
}
