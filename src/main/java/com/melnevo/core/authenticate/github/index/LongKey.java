package com.melnevo.core.authenticate.github.index;

/** A numeric key (e.g. of a GitHub App installation) in the GitHub indexes. */
public record LongKey(long value) {

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
