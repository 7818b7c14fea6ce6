package com.melnevo.index.merge_request;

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
 * Uniquely identifiers a specific merge request in a specific project.
 */
@IndexValueClass    // Important: make sure equals() and hashCode(), as defined below, are not removed!
public record MergeRequestIdentifier(
		@JsonProperty @NonNull String repositoryPath,
		@JsonProperty long id) implements Serializable, Comparable<MergeRequestIdentifier> {

	private static final long serialVersionUID = 1L;

	/** Separates the project identifier from the merge request identifier in {@link #toString()}. */
	private static final char SEPARATOR = '/';

	@Contract("null -> null; !null -> !null")
	public static @Nullable MergeRequestIdentifier fromString(@Nullable String value) {
		if (value == null) {
			return null;
		}

		// The split happens at the last separator, so the repository path may itself contain '/';
		// for example "group/repo/42" gives "group/repo" and 42.
		Pair<String, String> parts = StringUtils.splitAtLast(value, SEPARATOR);
		// A value with no separator leaves the second part null, and this check throws
		// NullPointerException naming the input instead of letting parseLong fail on null.
		Preconditions.checkNotNull(
				parts.getSecond(),
				"Merge request identifier has wrong format: %s",
				value
		);

		// A non-numeric or out-of-range suffix makes Long.parseLong throw NumberFormatException.
		return new MergeRequestIdentifier(parts.getFirst(), Long.parseLong(parts.getSecond()));
	}

	@Override
	@JsonProperty("idWithRepository")
	public @NonNull String toString() {
		// This form is the exact inverse of fromString and is also serialized as idWithRepository,
		// so changing the separator or layout breaks parsing of stored values.
		return repositoryPath + SEPARATOR + id;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		MergeRequestIdentifier identifier = (MergeRequestIdentifier) other;
		// The repository path is compared ignoring case, so "Org/Repo" and "org/repo" with the
		// same id are equal; hashCode lowercases the same way to keep the two consistent.
		return id == identifier.id && Objects.equals(repositoryPath.toLowerCase(),
				identifier.repositoryPath.toLowerCase());
	}

	@Override
	public int hashCode() {
		// .toLowerCase() ensures that there are no duplicates if the same project-ID pair is passed
		return Objects.hash(repositoryPath.toLowerCase(), id);
	}

	// Compares by repository path (ignoring case, as in equals) and then numerically by id
	@Override
	public int compareTo(@NonNull MergeRequestIdentifier other) {
		// The ordering lowercases the path like equals and hashCode, so identifiers that differ
		// only in case compare as equal, and "repo/9" sorts before "repo/10".
		int result = repositoryPath.toLowerCase().compareTo(other.repositoryPath.toLowerCase());
		return result != 0 ? result : Long.compare(id, other.id);
	}

	@JsonProperty
	@Override
	public @NonNull String repositoryPath() {
		return repositoryPath;
	}

	@JsonProperty
	@Override
	public long id() {
		return id;
	}
}
