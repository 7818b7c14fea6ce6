package com.melnevo.index.query;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A named query (on issues, spec items or tests) that users stored; stored in the {@link StoredQueryIndex}. */
@IndexValueClass(containedInBackup = true)
public class StoredQueryDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the query, unique within its index. */
	@JsonProperty("name")
	private final String name;

	/** The query text. */
	@JsonProperty("query")
	private final String query;

	/** An optional description. */
	@JsonProperty("description")
	private final @Nullable String description;

	/** Constructor. */
	@JsonCreator
	public StoredQueryDescriptor(@JsonProperty("name") String name, @JsonProperty("query") String query,
			@JsonProperty("description") @Nullable String description) {
		this.name = name;
		this.query = query;
		this.description = description;
	}

	/** Returns the name of the query. */
	public String getName() {
		return name;
	}

	/** Returns the query text. */
	public String getQuery() {
		return query;
	}

	/** Returns the description of the query, if any. */
	public @Nullable String getDescription() {
		return description;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof StoredQueryDescriptor that && name.equals(that.name) && query.equals(that.query)
				&& Objects.equals(description, that.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, query, description);
	}

	@Override
	public String toString() {
		return name + ": " + query;
	}
}
