package com.melnevo.index.metadata.abap;

/** The program types of ABAP programs, as given by the one-character values of the SAP domain SUBC. */
public enum EAbapProgramType {

	/** Executable program (report). */
	EXECUTABLE_PROGRAM('1', "Executable Program"),

	/** Include program. */
	INCLUDE_PROGRAM('I', "Include Program"),

	/** Module pool. */
	MODULE_POOL('M', "Module Pool"),

	/** Function group. */
	FUNCTION_POOL('F', "Function Pool"),

	/** Subroutine pool. */
	SUBROUTINE_POOL('S', "Subroutine Pool"),

	/** Interface pool. */
	INTERFACE_POOL('J', "Interface Pool"),

	/** Class pool. */
	CLASS_POOL('K', "Class Pool"),

	/** Type pool. */
	TYPE_POOL('T', "Type Pool"),

	/** Transformation (XSLT or simple transformation). */
	TRANSFORMATION('X', "Transformation"),

	/** Database procedure proxy. */
	DATABASE_PROCEDURE_PROXY('Q', "Database Procedure Proxy"),

	/** The program type field exists but is empty. */
	NOT_ASSIGNED(' ', "Not Assigned"),

	/** A value that is not known. */
	UNKNOWN_TYPE('?', "Unknown");

	/** The value of the type in the SAP system. */
	private final char typeValue;

	/** The name shown to users. */
	private final String readableName;

	EAbapProgramType(char typeValue, String readableName) {
		this.typeValue = typeValue;
		this.readableName = readableName;
	}

	/** Returns the value of the type in the SAP system. */
	public char getTypeValue() {
		return typeValue;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the program type with the given value, or {@link #UNKNOWN_TYPE}. */
	public static EAbapProgramType getProgramTypeFromValue(char value) {
		char upperCaseValue = Character.toUpperCase(value);
		for (EAbapProgramType type : values()) {
			if (type != UNKNOWN_TYPE && type.typeValue == upperCaseValue) {
				return type;
			}
		}
		return UNKNOWN_TYPE;
	}
}
