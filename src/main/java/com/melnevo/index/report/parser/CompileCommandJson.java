package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Serialized representation of a single compile command object in the
 * <a href="https://clang.llvm.org/docs/JSONCompilationDatabase.html">JSON Compilation Database Format</a>.
 * <p>
 * Naming follows the JSON definition so Jackson can use record component names as JSON property names.
 * <p>
 * The {@code directory} and {@code file} properties are expected to be present. If {@code arguments},
 * {@code command} or {@code output} is missing in the json file, the corresponding record component is
 * {@code null}.
 */
@NullMarked
public record CompileCommandJson(
		@JsonProperty String directory,
		@JsonProperty String file,
		@JsonProperty @Nullable String command,
		@JsonProperty String @Nullable [] arguments,
		@JsonProperty @Nullable String output) {

	/**
	 * Considers the contents of the {@code arguments} arrays when comparing {@link CompileCommandJson} objects.
	 */
	@Override
	public boolean equals(Object o) {
		// The deconstruction pattern also matches null components, so records with null arguments
		// or command still compare.
		if (!(o instanceof CompileCommandJson(String otherDirectory, String otherFile, String otherCommand,
				String[] otherArguments, String otherOutput))) {
			return false;
		}

		return Objects.equals(file, otherFile) && Objects.equals(output, otherOutput) &&
				Objects.equals(command, otherCommand) && Objects.equals(directory, otherDirectory) &&
				Objects.deepEquals(arguments, otherArguments);
	}

	/**
	 * @see #equals(Object)
	 */
	@Override
	public int hashCode() {
		// Arrays.hashCode keeps hashCode consistent with the content-based equals.
		return Objects.hash(directory, file, command, Arrays.hashCode(arguments), output);
	}

	@Override
	public String toString() {
		return "{" +
				"directory='" + directory + '\'' +
				", file='" + file + '\'' +
				", command='" + command + '\'' +
				", arguments=" + Arrays.toString(arguments) +
				", output='" + output + '\'' +
				'}';
	}

	/**
	 * Ensures the compile command exists as tokenized arguments.
	 * <p>
	 * Compilation command entries are either using a {@code command} property (a string) or an {@code arguments}
	 * property (a list). If only the command is given, it is split into arguments. If both are given and the command
	 * is a bare executable name, it is prepended to the arguments; otherwise only the arguments are used.
	 */
	public CompileCommandJson withCompleteArguments() {
		if (arguments == null) {
			if (command == null) {
				// Reached only for an entry with neither command nor arguments; the empty array is
				// then rejected by the parser.
				return new CompileCommandJson(directory, file, null, new String[0], output);
			} else {
				return new CompileCommandJson(directory, file, null, splitCommand(command), output);
			}
		}

		// When a full command line and arguments are both given, the command is dropped and the
		// arguments alone are used, which are expected to begin with the compiler.
		if (!isBareExecutableName(command)) {
			// No command or not a bare executable name: only the arguments are used.
			return new CompileCommandJson(directory, file, null, arguments, output);
		}

		String[] completeArguments = Stream.concat(Stream.of(command), Arrays.stream(arguments)).toArray(String[]::new);
		return new CompileCommandJson(directory, file, null, completeArguments, output);
	}

	private static boolean isBareExecutableName(@Nullable String command) {
		// A blank or null command never counts as an executable name.
		return command != null && !command.isBlank() && command.chars().noneMatch(Character::isWhitespace);
	}

	/**
	 * Splits a command string into arguments, handling both single and double quoted arguments which may contain spaces.
	 * Quotes, spaces and backslashes can be escaped with a backslash, which is removed when splitting (the final
	 * arguments do not contain escape symbols anymore). The quotes are not part of the final arguments.
	 */
	private static String[] splitCommand(String command) {
		List<String> result = new ArrayList<>();
		StringBuilder currentPart = new StringBuilder();
		boolean inQuote = false;
		// Placeholder; only read while inQuote is true, and it is always set when a quote opens.
		char quoteClosingCharacter = '.';
		for (int i = 0; i < command.length(); ++i) {
			char currentChar = command.charAt(i);
			// A backslash before any other character is kept as is, so Windows paths like
			// "C:\\dir\\file" survive.
			if (currentChar == '\\' && i + 1 < command.length() && isEscapable(command.charAt(i + 1))) {
				// Skips the escaped character so it is never read as a quote or a separator.
				currentPart.append(command.charAt(++i));
			} else if (inQuote && currentChar == quoteClosingCharacter) {
				inQuote = false;
			} else if (inQuote) {
				currentPart.append(currentChar);
			} else if (currentChar != '"' && currentChar != '\'') {
				if (Character.isWhitespace(currentChar)) {
					// Whitespace runs yield no empty arguments; an empty quoted argument such as
					// "" is also dropped.
					if (!currentPart.isEmpty()) {
						result.add(currentPart.toString());
					}
					currentPart.setLength(0);
					continue;
				}

				// If it is not a quote or whitespace, apply it to the argument.
				currentPart.append(currentChar);
			} else {
				// Opening quote: whitespace up to the matching closing quote does not split the argument.
				inQuote = true;
				// Quotes glue to adjacent text: a"b c"d becomes the single argument "ab cd".
				quoteClosingCharacter = currentChar;
			}
		}

		// An unclosed quote keeps the rest of the string as the last argument.
		if (!currentPart.isEmpty()) {
			result.add(currentPart.toString());
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Characters that can be escaped with a backslash in a compilation command: spaces, backslashes, single quotes and
	 * double quotes.
	 */
	private static boolean isEscapable(char character) {
		return switch (character) {
			case '\\', '"', '\'', ' ' -> true;
			default -> false;
		};
	}

}
