package com.melnevo.index.usage_data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A committer as counted for the license: the user the commits were resolved to (user name and full name), or none,
 * and all names (aliases, e-mail addresses) the committer appears under.
 */
public class CommitterDisplayName {

	/** The user name, if the committer is a known user. */
	@JsonProperty("username")
	private final @Nullable String username;

	/** The full name, if the committer is a known user. */
	@JsonProperty("fullName")
	private final @Nullable String fullName;

	/** The names the committer appears under, sorted. */
	@JsonProperty("aliases")
	private final List<String> aliases;

	/** Constructor for a committer resolved to a user. */
	public CommitterDisplayName(@Nullable String username, @Nullable String fullName, Collection<String> aliases) {
		this.username = username;
		this.fullName = fullName;
		this.aliases = new ArrayList<>(new TreeSet<>(aliases));
	}

	/** Constructor for a committer that is no known user. */
	public CommitterDisplayName(List<String> aliases) {
		this(null, null, aliases);
	}

	/** Returns the user name, if the committer is a known user. */
	public @Nullable String getUsername() {
		return username;
	}

	/** Returns the full name, if the committer is a known user. */
	public @Nullable String getFullName() {
		return fullName;
	}

	/** Returns the names the committer appears under. */
	public List<String> getAliases() {
		return aliases;
	}

	/** Returns all identifiers of the committer: user name and aliases. */
	public List<String> getIdentifiers() {
		List<String> identifiers = new ArrayList<>(aliases);
		if (username != null) {
			identifiers.add(username);
		}
		return identifiers;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof CommitterDisplayName that && Objects.equals(username, that.username)
				&& Objects.equals(fullName, that.fullName) && aliases.equals(that.aliases);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, fullName, aliases);
	}

	@Override
	public String toString() {
		if (username != null) {
			return fullName + " (" + username + ")";
		}
		return String.join(", ", aliases);
	}
}
