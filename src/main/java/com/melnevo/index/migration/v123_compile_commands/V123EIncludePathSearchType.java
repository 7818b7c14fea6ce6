/*
 * Recognizes compiler include-path options by their leading flag text and maps each flag to a
 * constant. The lookup table is built once from the constants when the enum class initializes.
 */
package com.melnevo.index.migration.v123_compile_commands;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Enum mapping the different include types to their respective compiler option.
 */
public enum V123EIncludePathSearchType {
	I_GCC("-I"), I_MSVC("/I"), IQUOTE("-iquote"), ISYSTEM("-isystem"), IDIRAFTER("-idirafter"), ISYSROOT(
			"-isysroot"), MINUS_MINUS_SYSROOT("--sysroot");

	private static final Map<String, V123EIncludePathSearchType> OPTION_VALUES_TO_TYPE;
	@JsonProperty
	private final        String                                  optionValue;

	static {
		// Keyed by each constant's option string; the keys are distinct, so no entry overwrites
		// another.
		Map<String, V123EIncludePathSearchType> elements = new HashMap<>();
		for (V123EIncludePathSearchType includeSearchType : V123EIncludePathSearchType.values()) {
			elements.put(includeSearchType.optionValue, includeSearchType);
		}

		OPTION_VALUES_TO_TYPE = Collections.unmodifiableMap(elements);
	}

	/**
	 * Tries to find a {@link V123EIncludePathSearchType}, which matches the given argument.
	 */
	public static Optional<V123EIncludePathSearchType> typeOf(String argument) {
		// Matches by prefix, so "-isystem/opt/inc" yields ISYSTEM and "-DFOO" yields empty. No key
		// is a prefix of another and the match is case-sensitive, so "-isysroot" never hits "-I"
		// and the map's iteration order cannot change the result.
		for (Map.Entry<String, V123EIncludePathSearchType> entry : OPTION_VALUES_TO_TYPE.entrySet()) {
			if (argument.startsWith(entry.getKey())) {
				return Optional.of(entry.getValue());
			}
		}

		return Optional.empty();
	}

	V123EIncludePathSearchType(@JsonProperty String optionValue) {
		this.optionValue = optionValue;
	}

	public String getOptionString() {
		return optionValue;
	}
}
