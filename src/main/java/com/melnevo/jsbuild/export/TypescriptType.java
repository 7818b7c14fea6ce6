package com.melnevo.jsbuild.export;

import java.util.Objects;

/** A TypeScript type expression for an exported Java type, together with whether values may be null. */
public final class TypescriptType {

	private final String type;

	private final boolean nullable;

	/** Constructor. */
	public TypescriptType(String type, boolean nullable) {
		this.type = type;
		this.nullable = nullable;
	}

	/** Returns the type expression without the null alternative. */
	public String getType() {
		return type;
	}

	/** Returns whether values of this type may be null. */
	public boolean isNullable() {
		return nullable;
	}

	/** Returns the type expression, with a null alternative if the type is nullable (e.g. "string | null"). */
	public String toNullableType() {
		if (nullable) {
			return type + " | null";
		}
		return type;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TypescriptType typescriptType && nullable == typescriptType.nullable
				&& type.equals(typescriptType.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, nullable);
	}

	@Override
	public String toString() {
		return toNullableType();
	}
}
