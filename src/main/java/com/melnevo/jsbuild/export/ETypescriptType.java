package com.melnevo.jsbuild.export;

/**
 * This enum contains mapping tables to which type java types are mapped in TypeScript.
 *
 */
public enum ETypescriptType {

	/**
	 * Numeric Type
	 */
	NUMBER("number"),

	/**
	 * String Type
	 */
	STRING("string"),

	/**
	 * Boolean Type
	 */
	BOOLEAN("boolean"),

	/** Unkown type. */
	UNKOWN("unknown");

	/**
	 * The name of the type in TypeScript
	 */
	private final String typeName;

	/**
	 * Constructor
	 */
	private ETypescriptType(String typeName) {
		// The name is what gets written into generated TypeScript, e.g. NUMBER writes "number".
		this.typeName = typeName;
	}

	/**
	 * Returns the TypeScript type.
	 */
	public String getTypeName() {
		return typeName;
	}
}
