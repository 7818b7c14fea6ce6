package eu.galriro.check.util.clang.misra;

/**
 * Describes the essential type categories in the form of an enumeration.
 * {@link EEssentialType} on the other hand defines the essential types like
 * UNSIGNED_INT and NAMED_ENUM.
 */
public enum EEssentialTypeCategory {
	/** Booleans */
	BOOLEAN("Boolean"),

	/** Characters (includes character and string literals and the basic type char) */
	CHARACTER("Character"),

	/** Signed types like int, short */
	SIGNED("Signed"),

	/** Unsigned types like unsigned long long */
	UNSIGNED("Unsigned"),

	/** Named enumeration types. */
	ENUM("Enum"),

	/** Floating point numbers, for example float or double */
	FLOATING("Floating");

	/** For better display in findings. */
	public final String readableName;

	/** Private constructor. */
	private EEssentialTypeCategory(String readableName) {
		// This is the text shown in findings. The constant names are not used for display.
		this.readableName = readableName;
	}

}
