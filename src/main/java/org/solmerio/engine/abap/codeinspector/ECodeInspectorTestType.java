package org.solmerio.engine.abap.codeinspector;

import org.jspecify.annotations.Nullable;

/**
 * The Code Inspector test classes that are handled specifically. Each constant is the name of its test class without
 * the {@link CodeInspectorUtils#TEST_CLASS_PREFIX}.
 */
public enum ECodeInspectorTestType {

	/** The extended program check (SLIN); its texts are self-explanatory. */
	EXTENDED_CHECK,

	/** The security variant of the extended program check (Code Vulnerability Analyzer). */
	EXTENDED_CHECK_SEC,

	/** The syntax check. */
	SYNTAX_CHECK,

	/** Any other test class. */
	UNKNOWN;

	/** Returns the type of the test class with the given name, or {@link #UNKNOWN}. */
	public static ECodeInspectorTestType valueOfOrUnkown(@Nullable String testClassName) {
		if (testClassName == null) {
			return UNKNOWN;
		}
		String name = CodeInspectorUtils.stripTestClassPrefix(testClassName);
		for (ECodeInspectorTestType type : values()) {
			if (type != UNKNOWN && type.name().equals(name)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
