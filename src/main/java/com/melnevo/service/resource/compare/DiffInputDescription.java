package com.melnevo.service.resource.compare;

import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Describes a diff to show: the file versions on the left and the right side. */
@ExportToTypeScript
public class DiffInputDescription {

	/** The left (older) side. */
	@JsonProperty("left")
	private final DiffInputLocation left;

	/** The right (newer) side. */
	@JsonProperty("right")
	private final DiffInputLocation right;

	/** Constructor. */
	@JsonCreator
	public DiffInputDescription(@JsonProperty("left") DiffInputLocation left,
			@JsonProperty("right") DiffInputLocation right) {
		this.left = left;
		this.right = right;
	}

	/** Returns the left (older) side. */
	public DiffInputLocation getLeft() {
		return left;
	}

	/** Returns the right (newer) side. */
	public DiffInputLocation getRight() {
		return right;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DiffInputDescription description && left.equals(description.left)
				&& right.equals(description.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}

	@Override
	public String toString() {
		return left + " -> " + right;
	}
}
