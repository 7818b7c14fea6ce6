package com.melnevo.index.search;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An element search tokens come from: its type and its name (the uniform path of a file, the internal ID of an issue
 * or spec item, or the commit in service call format).
 */
public class SearchSource {

	@JsonProperty("sourceType")
	private final ESearchTokenSourceType sourceType;

	@JsonProperty("sourceName")
	private final String sourceName;

	/** Constructor. */
	@JsonCreator
	public SearchSource(@JsonProperty("sourceType") ESearchTokenSourceType sourceType,
			@JsonProperty("sourceName") String sourceName) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
	}

	/** Returns the type of the source. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof SearchSource that && sourceType == that.sourceType
				&& sourceName.equals(that.sourceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceType, sourceName);
	}

	@Override
	public String toString() {
		return sourceType + ":" + sourceName;
	}
}
