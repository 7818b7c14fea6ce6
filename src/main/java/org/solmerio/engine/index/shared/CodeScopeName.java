package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The name of a code scope, i.e. a part of a project's code that is analyzed with its own analysis profile. Written
 * as plain string in JSON.
 *
 * @param name
 *            the name of the code scope.
 */
@IndexValueClass(containedInBackup = true)
public record CodeScopeName(@JsonValue String name) implements Serializable, Comparable<CodeScopeName> {

	/** The code scope that covers all code not covered by another scope. */
	public static final CodeScopeName DEFAULT = new CodeScopeName("Default");

	/** Constructor. */
	@JsonCreator
	public CodeScopeName {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("A code scope name must not be empty");
		}
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CodeScopeName other) {
		return name.compareTo(other.name);
	}

	/** Returns the name. */
	@Override
	public String toString() {
		return name;
	}

	/** Type that the API documentation shows instead of {@link CodeScopeName}: a plain string. */
	public static final class SchemaHint {

		/** Not instantiated. */
		private SchemaHint() {
			throw new AssertionError();
		}
	}
}
