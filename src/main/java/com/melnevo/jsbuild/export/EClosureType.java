package com.melnevo.jsbuild.export;

/** Encapsulates the different types which exists in JsClosure. */
public enum EClosureType {

	/** The Closure type which is used for numbers. */
	NUMBER("number"),

	/**
	 * The Closure type which is used for java strings, enums and some classes
	 * with a fixed mapping.
	 */
	STRING("string"),

	/** The Closure type which is used for java classes of type {@link Boolean}. */
	BOOLEAN("boolean"),

	/** The Closure type which is used for other java classes. */
	OBJECT("Object");

	/**
	 * This is the literal Closure type text that is written into the generated JavaScript.
	 */
	private final String typeName;

	EClosureType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}

}
