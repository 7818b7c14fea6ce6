package com.melnevo.service.search.result;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The location of a search hit in a text: its offset and length. */
public class SearchHitLocation {

	@JsonProperty
	private final int offset;

	@JsonProperty
	private final int length;

	/** Constructor. */
	@JsonCreator
	public SearchHitLocation(@JsonProperty("offset") int offset, @JsonProperty("length") int length) {
		this.offset = offset;
		this.length = length;
	}

	/** Returns the offset of the hit (0-based). */
	public int getOffset() {
		return offset;
	}

	/** Returns the length of the hit. */
	public int getLength() {
		return length;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SearchHitLocation that && offset == that.offset && length == that.length;
	}

	@Override
	public int hashCode() {
		return Objects.hash(offset, length);
	}

	@Override
	public String toString() {
		return offset + "+" + length;
	}
}
