package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The ID of a merge request is made of two parts: The repository name and the ID of the pull request in the context of
 * this repository. The concatenation is unique, as each repository name must be globally unique (such that it can be
 * used as a VCS URI key).
 */
@IndexValueClass
public record MergeRequestIdentifier(@NonNull String repositoryName, long id) implements Serializable {
	private static final long serialVersionUID = 1;


	/** String separator for repository name and id. */
	private static final char SEPARATOR = '/';


	/**
	 * Create an instance from a serialized {@link MergeRequestIdentifier}.
	 */
	@Contract("null -> null; !null -> !null")
	public static @Nullable MergeRequestIdentifier fromString(@Nullable String value) {
		if (value == null) {
			return null;
		}

		// Splits at the last separator, so a repository name may itself contain '/':
		// "group/repo/42" gives repository "group/repo" and id 42.
		Pair<String, String> split = StringUtils.splitAtLast(value, SEPARATOR);
		// A value without any separator leaves the second part null and fails here; a non-numeric
		// id fails in parseLong with NumberFormatException.
		Preconditions.checkNotNull(split.getSecond(), "Merge request identifier has wrong format: %s", value);
		return new MergeRequestIdentifier(split.getFirst(), Long.parseLong(split.getSecond()));
	}

	@JsonProperty("idWithRepository")
	@Override
	public @NonNull String toString() {
		// Must stay the exact inverse of fromString, as this string is also the JSON property
		// "idWithRepository".
		return repositoryName + SEPARATOR + id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MergeRequestIdentifier that = (MergeRequestIdentifier) o;
		// Repository names compare case-insensitively, so "Repo/1" equals "repo/1"; hashCode must
		// lower-case the same way to stay consistent.
		return id == that.id && Objects.equals(repositoryName.toLowerCase(), that.repositoryName.toLowerCase());
	}

	@Override
	public int hashCode() {
		return Objects.hash(repositoryName.toLowerCase(), id);
	}
}
