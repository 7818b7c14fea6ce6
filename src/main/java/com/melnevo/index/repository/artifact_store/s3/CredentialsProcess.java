/*
 * Builds a shell-style command line that puts NAME="value" assignments in front of a configured
 * base command for an external process that supplies AWS credentials. readFromServerOptions takes
 * the base command from a JVM system property and the assignments from multi-valued server
 * options, then calls the constructor. The constructor rejects any empty name or value and any
 * character outside letters, digits, dot, minus and underscore. Because of that check,
 * createCommand can wrap each value in double quotes without escaping it.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.aws.AwsCredentialProcessVariableDefinition;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class that passes server properties to external processes in order to retrieve AWS credentials.
 */
public class CredentialsProcess {
	/**
	 * Negated class: each match is one character outside the allowed set, for example a space, a
	 * quote or '$'.
	 */
	private static final Pattern FORBIDDEN_CHARACTER_PATTERN = Pattern.compile("[^a-zA-Z0-9\\-._]");
	private static final String ALLOWED_CHARACTERS_HINT = "Allowed characters are [A-Za-z0-9] and the characters \".\" (dot), "
			+ "\"-\" (minus), and \"_\" (underscore).";
	private final String baseCommand;
	private final UnmodifiableMap<String, String> environmentVariables;
	/** JVM property holding the command that is added after the environment variable assignments. */
	public static final String CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME = "com.melnevo.s3.credentials-process-command";

	@VisibleForTesting
	CredentialsProcess(String baseCommand, UnmodifiableMap<String, String> environmentVariables)
			throws ProjectConfigurationException {
		// Every entry is checked before any field is set, so the first bad entry throws and no
		// instance is created.
		for (var keyToValue : environmentVariables.entrySet()) {
			CredentialsProcess.checkValidEnvironmentVariable(keyToValue);
		}
		this.baseCommand = baseCommand;
		this.environmentVariables = environmentVariables;
	}

	/** Validates that the provided environmentVariable name and value do not contain illegal characters. */
	private static void checkValidEnvironmentVariable(Map.Entry<String, String> keyToValue)
			throws ProjectConfigurationException {
		String key = keyToValue.getKey();
		checkValidKey(key);
		checkValidValue(keyToValue.getValue(), key);
	}

	private static void checkValidKey(String key) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(key)) {
			throw new ProjectConfigurationException("Empty string is not allowed for environment variable name!");
		}
		// Non-null only when the key holds a forbidden character; an empty key was already
		// rejected above.
		var illegalCharactersInKey = getIllegalCharactersList(key);
		if (!StringUtils.isEmpty(illegalCharactersInKey)) {
			throw new ProjectConfigurationException(
					("Illegal character(s) %s in environment variable %s! " + ALLOWED_CHARACTERS_HINT).formatted(
							illegalCharactersInKey, key));
		}
	}

	private static void checkValidValue(String value, String key) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException("Empty string is not allowed for value of environment variable %s!".formatted(key));
		}
		var illegalCharactersInValue = getIllegalCharactersList(value);
		if (!StringUtils.isEmpty(illegalCharactersInValue)) {
			throw new ProjectConfigurationException(
					"Illegal character(s) %s in value for environment variable %s! ".formatted(illegalCharactersInValue, key)
							+ ALLOWED_CHARACTERS_HINT);
		}
	}

	/**
	 * Returns null when nothing matches; otherwise each distinct forbidden character appears once,
	 * quoted and comma-joined inside brackets, in HashSet order, so "a b c" reports the space a
	 * single time.
	 */
	private static @Nullable String getIllegalCharactersList(String input) {
		var matcher = FORBIDDEN_CHARACTER_PATTERN.matcher(input);
		var illegalCharacters = new HashSet<String>();
		while (matcher.find()) {
			illegalCharacters.add(matcher.group());
		}
		if (illegalCharacters.isEmpty()) {
			return null;
		}
		return "[%s]".formatted(
				illegalCharacters.stream().map(StringUtils::surroundWithSingleQuotes).collect(Collectors.joining(", ")));
	}

	/** Reads and parses the server options and instantiates a CredentialsProcess. */
	public static CredentialsProcess readFromServerOptions(ServerOptionIndex index)
			throws StorageException, ProjectConfigurationException {
		var baseCommand = System.getProperty(CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME);
		// An unset property reads as null and aborts configuration instead of building a command
		// with no program.
		if (baseCommand == null) {
			throw new ProjectConfigurationException(
					String.format("The JVM property \"%s\" must be set if \"%s\" is enabled",
							CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME, "Use Credentials Process"));
		}
		// Collectors.toMap throws IllegalStateException if two definitions share a name, and a
		// null value also fails; the constructor's validation only sees the entries that get past
		// this step.
		var variables = ServerOptionRegistry.getServerMultiOptionAll("aws.credentials.process.variable",
				index).values().stream().map(AwsCredentialProcessVariableDefinition.class::cast)
				.collect(Collectors.toMap(v -> v.name, v -> v.value));
		return new CredentialsProcess(baseCommand, CollectionUtils.asUnmodifiable(variables));
	}

	public String createCommand() {
		// Assignments follow the map's iteration order; for {REGION=eu} and base command run.sh
		// the result is REGION="eu" run.sh, while an empty map leaves a leading space before the
		// command.
		var variableString = environmentVariables.entrySet().stream()
				.map(e -> String.format("%s=\"%s\"", e.getKey(), e.getValue())).collect(Collectors.joining(" "));

		return String.format("%s %s", variableString, baseCommand);
	}
}
