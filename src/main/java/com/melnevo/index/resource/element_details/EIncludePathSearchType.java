package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes the different search types of include paths.
 *
 * @see IncludePathDetail
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EIncludePathSearchType {

	/** GCC/Clang style include search path ({@code -I}) */
	I_GCC("-I"),

	/** Windows MSVC style include search path ({@code /I}) */
	I_MSVC("/I"),

	/** Quote include search path ({@code -iquote}) */
	IQUOTE("-iquote"),

	/** System include search path ({@code -isystem}) */
	ISYSTEM("-isystem"),

	/** Include search path searched after the others ({@code -idirafter}) */
	IDIRAFTER("-idirafter"),

	/** System root directory ({@code -isysroot}) */
	ISYSROOT("-isysroot"),
	
	/** System root directory ({@code --sysroot}) */
	MINUS_MINUS_SYSROOT("--sysroot");

	/** Tool-specific alternative spellings for {@link #ISYSTEM}. */
	private static final Map<String, EIncludePathSearchType> ALTERNATIVE_OPTION_VALUES_TO_TYPE = Map.of(
			"/external:I", ISYSTEM,
			"-external:I", ISYSTEM
	);

	/**
	 * Maps all option values (including aliases) to the canonical search type.
	 */
	private static final Map<String, EIncludePathSearchType> OPTION_VALUES_TO_TYPE;

	/**
	 * Contains all recognized command-line option strings sorted longest to
	 * shortest so prefix matching resolves preferring the longest each time.
	 */
	private static final List<String> OPTION_VALUES_LONGEST_FIRST;

	static {
		// Collects every canonical option string, then the aliases, so both resolve through the
		// same lookup.
		Map<String, EIncludePathSearchType> elements = new HashMap<>();
		for (EIncludePathSearchType includeSearchType : EIncludePathSearchType.values()) {
			elements.put(includeSearchType.optionValue, includeSearchType);
		}
		// Aliases go in after the canonical values; a clash would let the alias entry win, but the
		// shown spellings do not collide.
		elements.putAll(ALTERNATIVE_OPTION_VALUES_TO_TYPE);
		
		OPTION_VALUES_TO_TYPE = Collections.unmodifiableMap(elements);
		
		// Sorting by length descending is what makes matchOption prefer "-isystem" over "-I" and
		// "/external:I" over "/I"; equal-length keys keep no defined order, which is harmless
		// because two different strings of equal length cannot both be prefixes of one argument.
		OPTION_VALUES_LONGEST_FIRST = elements.keySet().stream()
				.sorted(Comparator.comparingInt(String::length).reversed())
				.toList();
	}

	private final @JsonProperty String optionValue;

	/**
	 * Result of {@link #matchOption(String)} holding the matched search type
	 * and option string.
	 */
	public record MatchedIncludePathOption(EIncludePathSearchType searchType, String optionString) {}

	/**
	 * Matches a compiler argument against all known include-path options
	 * (including tool-specific aliases), preferring the longest option prefix
	 * so that e.g. {@code /external:I} matches {@code /external:I} over {@code /I}.
	 *
	 * @return the canonical search type and the option prefix that provides it,
	 *         or an empty {@link Optional} if the argument does not start with
	 *         any known option
	 */
	public static Optional<MatchedIncludePathOption> matchOption(String argument) {
		// The first hit is the longest matching option because of the list order; an argument of
		// "-I" alone matches with an empty remainder, and a null argument throws.
		for (String optionValue : OPTION_VALUES_LONGEST_FIRST) {
			if (argument.startsWith(optionValue)) {
				return Optional.of(new MatchedIncludePathOption(OPTION_VALUES_TO_TYPE.get(optionValue), optionValue));
			}
		}
		return Optional.empty();
	}

	EIncludePathSearchType(@JsonProperty String optionValue) {
		this.optionValue = optionValue;
	}

	/** Returns the command-line option string for this search type. */
	public String getOptionString() {
		return this.optionValue;
	}
	
	/**
	 * Returns the compiler option string for formatting includes of this type as an argument for commands for external
	 * tools like Clang. In most cases, this is the same as {@link #getOptionString()}. MSVS (/I) is an exception, since
	 * Clang's understanding of the compilation command assumes that those are gcc/clang options.
	 */
	public String getExternalToolOptionString() {
		// Clang reads the command as gcc-style, so "/I" is rewritten to "-I"; every other type
		// keeps its own spelling.
		if (this == EIncludePathSearchType.I_MSVC) {
			return EIncludePathSearchType.I_GCC.getOptionString();
		}
		return this.optionValue;
	}

}
