package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Class for encapsulating parts of a compiler command for a single C/C++
 * translation unit.
 */
@IndexValueClass(containedInBackup = true)
public class CompilationCommand implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The default compiler command to use, as we only want to support CLANG for
	 * C/C++.
	 */
	private static final String DEFAULT_COMPILER_COMMAND = "clang";

	/** Option that can be used to specify the compiler triple. */
	public static final String JOINED_TARGET_OPTION_PREFIX = "--target=";

	/** Option that can be used to specify the compiler triple. */
	public static final String SEPARATE_TARGET_OPTION = "-target";

	// The special properties below are needed for JSON serialization via
	// Jackson.

	/** The list of include paths. */
	@JsonProperty
	private final IncludePathDetail includePathDetail;

	/** The list of definitions passed to the compilation process. */
	@JsonProperty
	private final List<String> definitions;

	/**
	 * The command to invoke the compiler (by just adding options without the
	 * command we allow to move from one compiler to another easily). Just as a
	 * reminder: We currently only support CLANG!
	 */
	@JsonProperty
	private final String compilerCommand;

	/**
	 * The other options that are not covered by separate members and are
	 * included as plain text.
	 */
	@JsonProperty
	private final List<String> otherOptions;

	/**
	 * Constructor.
	 *
	 * @param includePathDetail
	 *            The include search paths in the order they appear in the
	 *            compiler call. Must not be null.
	 * @param definitions
	 *            A list of definitions in the order they appear in the
	 *            compiler call. Can be empty, but must not be null.
	 * @param compilerCommand
	 *            The command to call the compiler. We currently only support
	 *            CLANG.
	 * @param otherOptions
	 *            An ordered list of all other options that are needed for
	 *            reconstructing the compiler call.
	 */
	@JsonCreator
	public CompilationCommand(@JsonProperty IncludePathDetail includePathDetail, @JsonProperty List<String> definitions,
			@JsonProperty String compilerCommand, @JsonProperty List<String> otherOptions) {
		// The include paths, compiler command and other options are rejected when null;
		// definitions are copied, so later changes to the caller's list do not show here.
		this.includePathDetail = Objects.requireNonNull(includePathDetail);
		this.definitions = new ArrayList<>(definitions);
		this.compilerCommand = Objects.requireNonNull(compilerCommand);
		// Other options are kept by reference, not copied, unlike definitions.
		this.otherOptions = Objects.requireNonNull(otherOptions);
	}

	/**
	 * Constructor using the default compiler command and no other options.
	 */
	@VisibleForTesting
	public CompilationCommand(IncludePathDetail includePathDetail, List<String> definitions) {
		// Uses clang and no extra options.
		this(includePathDetail, definitions, DEFAULT_COMPILER_COMMAND, Collections.emptyList());
	}

	/**
	 * Creates a compilation command filled with defaulted values except for the
	 * compiler.
	 *
	 * @param compilerCommand
	 *            Command to call the compiler.
	 */
	public CompilationCommand(String compilerCommand) {
		// Empty include paths, definitions and options; only the compiler is set.
		this(new IncludePathDetail(), Collections.emptyList(), compilerCommand, Collections.emptyList());
	}

	/** See member variable. */
	public IncludePathDetail getIncludePathDetail() {
		return includePathDetail;
	}

	/** See member variable. */
	public List<String> getDefinitions() {
		return definitions;
	}

	/** See member variable. */
	public String getCompilerCommand() {
		return compilerCommand;
	}

	/** See member variable. */
	public List<String> getOtherOptions() {
		return otherOptions;
	}

	/** Returns the target triple, if one was specifically configured. */
	public Optional<String> getTargetTriple() {
		String triple = null;
		// The last target option wins. For example, "-target a --target=b" yields "b".
		for (int i = 0; i < otherOptions.size(); ++i) {
			String option = otherOptions.get(i);
			if (option.startsWith(JOINED_TARGET_OPTION_PREFIX)) {
				triple = option.substring(JOINED_TARGET_OPTION_PREFIX.length());
			} else if (option.equals(SEPARATE_TARGET_OPTION) && i + 1 < otherOptions.size()) {
				triple = otherOptions.get(++i);
			}
		}
		// An empty joined value such as "--target=" counts as not configured.
		if (StringUtils.isEmpty(triple)) {
			return Optional.empty();
		}
		return Optional.of(triple);
	}

	@Override
	public String toString() {
		// The order is compiler, include paths, definitions, then other options. It is for display
		// and need not match the original argument order.
		StringBuilder toStringResult = new StringBuilder("Command: ");
		toStringResult.append(compilerCommand);
		for (IncludeSearchPathEntry includePathEntry : includePathDetail.getIncludeSearchPathEntries()) {
			toStringResult.append(" ");
			toStringResult.append(includePathEntry.toString());
		}
		for (String definition : definitions) {
			toStringResult.append(" ");
			toStringResult.append(definition);
		}
		for (String unknownOption : otherOptions) {
			toStringResult.append(" ");
			toStringResult.append(unknownOption);
		}
		return toStringResult.toString();
	}

	/** Constructs a default compilation command. */
	public static CompilationCommand getDefaultCompilationCommand() {
		return new CompilationCommand(DEFAULT_COMPILER_COMMAND);
	}
}
