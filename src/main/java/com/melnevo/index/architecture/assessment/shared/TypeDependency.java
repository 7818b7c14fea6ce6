package com.melnevo.index.architecture.assessment.shared;

import java.io.Serial;
import java.io.Serializable;

/**
 * A dependency from one type (or file, for file-based architectures) to another.
 *
 * @param from
 *            the depending type
 * @param to
 *            the type depended on
 */
public record TypeDependency(String from, String to) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns the depending type. */
	public String getFrom() {
		return from;
	}

	/** Returns the type depended on. */
	public String getTo() {
		return to;
	}

	@Override
	public String toString() {
		return from + " -> " + to;
	}
}
