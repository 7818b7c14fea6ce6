package com.melnevo.core.analysis.configuration;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentialsOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorOptionDescriptor;
import org.solmerio.engine.index.IndexLayer;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Various utility functions for working with work item, issue tracker, and
 * repository connectors.
 */
public final class ConnectorUtils {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger(ConnectorUtils.class);

	/**
	 * Option name of the repository identifier. Can be used to identify
	 * repositories.
	 */
	public static final String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";

	/** Option name of the account identifier parameter.
	 * @see #APPLE_A3_OPTION_IDENTIFIER */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/**
	 * Option name of the Apple A3 option identifier parameter.
	 *
	 * @see #ACCOUNT_IDENTIFIER
	 */
	public static final String APPLE_A3_OPTION_IDENTIFIER = "Apple A3 Option Identifier";

	/**
	 * Option name of the parameter that holds the GitHub server URL.
	 *
	 * @see #ACCOUNT_IDENTIFIER
	 */
	public static final String GITHUB_URL_INSTANCE_OPTION_NAME = "GitHub Server URL";

	/**
	 * Mapping from time unit names in the relative date pattern to factories creating the corresponding temporal
	 * amount.
	 */
	private static final Map<String, IntFunction<TemporalAmount>> TIME_UNIT_TO_TEMPORAL_AMOUNT = new HashMap<>(
			Map.of("second", Duration::ofSeconds, "minute", Duration::ofMinutes, "hour", Duration::ofHours, "day",
					Period::ofDays,
					"week", DurationUtils.ONE_WEEK::multipliedBy, "month", Period::ofMonths, "year", Period::ofYears));
	/** Regex pattern in which date parameters may be set relative to the current date. */
	public static final Pattern RELATIVE_DATE_PATTERN = Pattern
			.compile("\\s*[<>]?\\s*(\\d+)\\s+(" + StringUtils
					.concat(CollectionUtils.sort(TIME_UNIT_TO_TEMPORAL_AMOUNT.keySet()), "|") + ")s?\\s*(ago|before)?\\s*",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Shared by all callers; validators added here stay registered for the lifetime of the class
	 * and run in no defined order.
	 */
	private static final Set<IConnectorDescriptorConsistencyValidator> CONNECTOR_CONSISTENCY_VALIDATORS = new HashSet<>();

	/**
	 * Takes a connector, loads its configuration and validates that configuration. Intended for use during
	 * configuration initialization.
	 *
	 * @param connector    the connector to load.
	 * @param context      the context for loading the configuration
	 * @param projectId    the project id of the {@link ProjectConfiguration} that contains the connector
	 * @param connectorIndex index of the connector (relative to all connectors in the config) or {@code null} if no such
	 *                     index is available
	 */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration connector,
																ConfigurationInitializationContext context,
																InternalProjectId projectId,
																@Nullable Integer connectorIndex) throws ProjectConfigurationException {
		// A null project id fails here, before any descriptor is created or options are applied.
		CCSMAssert.isNotNull(projectId);
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connector, context, projectId);
		// Validation runs only after init, so validators see fully initialized options.
		validateConnector(connectorDescriptor, connectorIndex);
		return connectorDescriptor;
	}

	/** Loads and validates the connector (see {@link #loadAndValidateConnector(ConnectorConfiguration,
	 * ConfigurationInitializationContext, InternalProjectId, Integer)}) without a known connector index. */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, InternalProjectId projectId)
			throws ProjectConfigurationException {
		return loadAndValidateConnector(connector, context, projectId, null);
	}

	/** Validates the connector and wraps any validation error in a {@link ProjectConfigurationException}. */
	public static void validateConnector(ConnectorDescriptorBase descriptor, @Nullable Integer connectorIndex)
			throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			// The connector index travels with the exception so the error can be attributed to the
			// right connector, or to none when it is null.
			throw new ProjectConfigurationException(e, connectorIndex);
		}
	}

	/**
	 * Loads the connector in the same way as {@link #loadAndValidateConnector(ConnectorConfiguration, ConfigurationInitializationContext, InternalProjectId, Integer)}
	 * does, but does not run validation.
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector,
														ConfigurationInitializationContext context,
														InternalProjectId projectId)

			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = createConnectorDescriptor(connector, projectId);
		try {
			// Options must be applied before init, since init works on the configured values.
			applyConnectorOptions(connector, descriptor, context.getGlobalStorageSystem());
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		descriptor.init(context);
		return descriptor;
	}

	/** Loads the configured issue tracker connector of the given type from the storage layer. */
	public static ConnectorDescriptorBase loadIssueTrackerConnectorFromStorage(
			InternalProjectId projectId, IndexLayer indexLayer, EIssueTracker issueTracker)
			throws StorageException, ProjectConfigurationException {
		// Both checks run before any storage is opened.
		if (projectId == null || indexLayer == null) {
			throw new ProjectConfigurationException(
					"Project id and storage layer reference required in order to load issue tracker connector.");
		}

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(null, indexLayer,
				globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class), ConfigurationInitializationContext.EInitializationReason.OTHER);
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		if (projectConfiguration == null) {
			throw new ProjectConfigurationException("Project configuration does not exist for provided project id and storage layer.");
		}

		ConnectorConfiguration connectorConfiguration = null;
		// When several connectors of this type exist, the last one in the configuration wins.
		for (ConnectorConfiguration availableConnectorConfiguration : projectConfiguration.getConnectorsByType(issueTracker)) {
			connectorConfiguration = availableConnectorConfiguration;
		}

		if (connectorConfiguration == null) {
			throw new ProjectConfigurationException("Project does not contain requested issue tracker connector.");
		}

		return loadConnector(connectorConfiguration, context, projectId);
	}

	/**
	 * Creates a {@link ConnectorDescriptorBase} for a given connector.
	 */
	public static ConnectorDescriptorBase createConnectorDescriptor(ConnectorConfiguration connector,
																	InternalProjectId projectId)

			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = tryCreateConnectorDescriptor(connector)
				.orElseThrow(() -> new ProjectConfigurationException(
						"No connector of type " + connector.getRawType() + " registered. " +
								"Please ensure that Melnevo has a valid license including this connector type."));
		// A null project id leaves the descriptor's project id unset rather than failing.
		if (projectId != null) {
			descriptor.setProjectId(projectId);
		}
		return descriptor;
	}

	/**
	 * Creates a {@link ConnectorDescriptorBase} for a given connector.
	 */
	public static Optional<ConnectorDescriptorBase> tryCreateConnectorDescriptor(
			ConnectorConfiguration connector) {
		return Optional.ofNullable(ConfigRegistry.getInstance().createConnectorDescriptor(connector.getRawType()));
	}

	/** Applies the options in the given connector onto the provided {@link ConnectorDescriptorBase} and validates options. */
	private static void applyConnectorOptions(ConnectorConfiguration connector, ConnectorDescriptorBase descriptor,
											GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException, StorageException {
		// Any option name the descriptor does not know aborts loading, so stale or misspelled
		// options are not silently dropped.
		for (String optionName : connector.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown option for connector " + connector.getIdentifier() + ": " + optionName);
			}
			// These generators rewrite other options on the connector while the loop runs; the
			// account or URL option is set only if that option name is processed later in the
			// loop.
			if (option instanceof AccountCredentialsOptionDescriptor) {
				generateAccountCredentialsOption(optionName, connector,
						globalStorageSystem.openGlobalIndex(
								ExternalCredentialsIndex.class));
			}

			if (option instanceof GitHubRepositoryConnectorOptionDescriptor) {
				generateGitHubRepositoryConnectorUrl(optionName, connector);
			}

			// The raw value is applied even for account and GitHub options, after the derived
			// options have been written.
			option.setValue(connector.getOptionValue(optionName), CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
	}

	private static void generateGitHubRepositoryConnectorUrl(String optionName, ConnectorConfiguration connector) {
		String url = connector.getOptionValue(optionName);
		// A missing URL leaves any existing server URL option untouched.
		if (url == null) {
			return;
		}
		connector.setOptionValue(GITHUB_URL_INSTANCE_OPTION_NAME, url);
	}

	/**
	 * Resolves the auto-generated account identifier stored in the given option to the corresponding credentials
	 * and stores their name as account option of the connector.
	 */
	private static void generateAccountCredentialsOption(String optionName, ConnectorConfiguration connector,
														ExternalCredentialsIndex externalCredentialsIndex)
			throws ProjectConfigurationException {
		String accountIdentifier = connector.getOptionValue(optionName);
		if (accountIdentifier == null) {
			return;
		}

		try {
			ExternalCredentials externalCredentials = AccountCredentials.createOptionsFromAutoGenerateIdentifier(accountIdentifier,
					externalCredentialsIndex);
			// An identifier that resolves to no credentials is ignored, keeping whatever account
			// option was already set.
			if (externalCredentials == null) {
				return;
			}
			connector.setOptionValue(ACCOUNT_IDENTIFIER, externalCredentials.credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Could not generate account from identifier: " + accountIdentifier, e);
		}
	}

	/**
	 * If the date is written relative to the current date, e.g. "5 weeks ago",
	 * this method parses the format and returns the corresponding zoned date
	 * time (at the start of the given day).
	 *
	 * <p>
	 * Absolute dates in ISO format yield the respective date at the start of
	 * the given day. "no restriction" yields the epoch.
	 * </p>
	 *
	 * @return a parsed {@link ZonedDateTime}, or an {@link Optional#empty()}
	 * 		   if the given string is not a valid representation of a date.
	 */
	public static Optional<ZonedDateTime> parseDate(String dateFormatted) {
		// Exact, case-sensitive match; "No restriction" goes on to the normal parsers and fails.
		if (dateFormatted.equals("no restriction")) {
			return Optional.of(Instant.EPOCH.atZone(DateTimeUtils.getZone()));
		}
		try {
			return Optional.of(parseDateGetStartOfDay(dateFormatted));
		} catch (DateTimeParseException ignore) {
			return Optional.empty();
		}
	}

	private static ZonedDateTime parseDateGetStartOfDay(String dateFormatted) throws DateTimeParseException {
		Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(dateFormatted);

		LocalDate date;
		if (relativeOffset.isPresent()) {
			// Relative offsets are subtracted from the current zoned time and then truncated to
			// the date, so "2 days ago" at any hour lands on the same calendar day.
			date = DateTimeUtils.zonedNow().minus(relativeOffset.get()).toLocalDate();
		} else {
			date = LocalDate.parse(dateFormatted, DateTimeFormatter.ISO_LOCAL_DATE);
		}
		// On a daylight-saving overlap the earlier offset is used, so the start of day is the
		// first instant of that local date.
		return date.atStartOfDay(DateTimeUtils.getZone()).withEarlierOffsetAtOverlap();
	}

	/**
	 * If the date is written relative to the current date, e.g. "5 weeks ago",
	 * this method parses the format and returns the corresponding zoned date
	 * time (at the end of the given day).
	 *
	 * <p>
	 * Absolute dates in ISO format yield the respective date at the end of
	 * the given day.
	 * </p>
	 *
	 * @return a parsed {@link ZonedDateTime}, or an {@link Optional#empty()}
	 * 		   if the given string is not a valid representation of a date.
	 */
	public static Optional<ZonedDateTime> parseDateGetEndOfDay(String dateFormatted) {
		try {
			// End of day is the last whole second: the start of the next day minus one second,
			// e.g. 23:59:59 on a normal day.
			return Optional.of(parseDateGetStartOfDay(dateFormatted).plusDays(1).minusSeconds(1));
		} catch (DateTimeParseException ignore) {
			return Optional.empty();
		}
	}

	/**
	 * Parses a date string and returns the timestamp of the start of the day.
	 */
	public static Optional<Long> getTimestampForDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDate);
	}

	/**
	 * Parses a date string and returns the timestamp of the end of the day.
	 */
	public static Optional<Long> getTimestampForEndDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDateGetEndOfDay);
	}

	private static Optional<Long> getTimestamp(String date,
											Function<String, Optional<ZonedDateTime>> dateToTimedDateConverter) {
		// Null or empty input yields empty without calling the converter.
		if (StringUtils.isEmpty(date)) {
			return Optional.empty();
		}

		return dateToTimedDateConverter.apply(date).map(zonedDateTime -> zonedDateTime.toInstant().toEpochMilli());
	}

	/**
	 * Parses a date relative to the current date into the corresponding offset.
	 * <p>
	 * <em>Example:</em> {@code 5 weeks ago} yields an offset of five weeks. Strings that are not relative dates yield
	 * {@link Optional#empty()}.
	 * <p>
	 * The method supports units from seconds to years, with pluralized names for the singular time units, for example
	 * {@code 1 hour ago} or {@code 1 year}.
	 */
	public static Optional<TemporalAmount> parseRelativeDateToOffset(String relativeDate) {
		Matcher matcher = RELATIVE_DATE_PATTERN.matcher(relativeDate);

		if (!matcher.matches()) {
			return Optional.empty();
		}

		try {
			// The pattern limits the amount to digits, but a value too large for int still throws,
			// which is reported as "not a relative date".
			int amount = Integer.parseInt(matcher.group(1));
			// The pattern is case-insensitive, so the unit is lower-cased to hit the map keys; the
			// optional plural "s" is outside the group.
			String unit = matcher.group(2).toLowerCase();

			IntFunction<TemporalAmount> temporalAmountFactory = TIME_UNIT_TO_TEMPORAL_AMOUNT.get(unit);
			// Every unit the pattern accepts is a map key, since the alternation is built from the
			// same key set.
			CCSMAssert.isNotNull(temporalAmountFactory,
					() -> "Unit " + unit + " seems to be missing from TIME_UNIT_TO_MILLIS table");
			return Optional.of(temporalAmountFactory.apply(amount));
		} catch (NumberFormatException exception) {
			return Optional.empty();
		}
	}

	public static boolean isRelativeDate(String dateString) {
		return RELATIVE_DATE_PATTERN.matcher(dateString).matches();
	}

	/** If the given string represents a date relative to now, replace it by the absolute date, otherwise return original string. */
	public static String replaceRelativeDate(String date) {
		Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(date);
		// Unlike the date parsers this keeps the time of day until formatting, which then drops
		// it; non-relative input is returned unchanged.
		return relativeOffset.map(temporalAmount -> DateTimeUtils.zonedNow().minus(temporalAmount)
				.format(DateTimeFormatter.ISO_LOCAL_DATE)).orElse(date);
	}

	/**
	 * Takes a list of regex and tries to validate them and compile them to {@link Pattern}s.
	 * Throws a {@link ConnectorValidationException} if any given regex has an invalid format.
	 */
	public static List<Pattern> validateAndReturnPatterns(List<String> regexes, String name)
			throws ConnectorValidationException {
		List<Pattern> validationResults = new ArrayList<>(regexes.size());
		for (String regex : regexes) {
			validationResults.add(validateAndReturnPattern(regex, name));
		}
		return validationResults;
	}

	/**
	 * Validates a single regex and compiles it to {@link Pattern}.
	 *
	 * Throws a {@link ConnectorValidationException} if given regex has an invalid format.
	 */
	public static Pattern validateAndReturnPattern(String regex, String name) throws ConnectorValidationException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException exception) {
			throw new ConnectorValidationException(
					String.format("Problem parsing \"%s\" pattern '%s': %s", name, regex, exception.getMessage()),
					exception);
		}
	}

	/**
	 * Ensures that the regex pattern contains at least one capturing
	 * group enclosed in brackets by compiling it and checking the number of capturing groups.
	 */
	public static void validateCapturingGroupInRegexPattern(String regex, String fieldName) throws ConnectorValidationException {
		if (regex == null || regex.isEmpty()) {
			return;
		}
		try {
			Pattern pattern = Pattern.compile(regex);
			// The group count is taken from a matcher on the empty string because Pattern itself
			// does not expose it.
			if (pattern.matcher("").groupCount() == 0) {
				throw new ConnectorValidationException(fieldName + " must contain at least one capturing group");
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Syntax error in " + fieldName + ": " + (e.getMessage()), e);
		}

	}

	/**
	 * Ensures that the regex pattern contains a named capturing group with the given group name.
	 */
	public static void validateNamedCapturingGroupInRegexPattern(String regex, String groupName, String fieldName)
			throws ConnectorValidationException {
		try {
			Pattern pattern = Pattern.compile(regex);
			// The check is textual on the source regex, so a group written in another syntax is
			// not found.
			if (!pattern.pattern().contains("(?<" + groupName + ">")) {
				throw new ConnectorValidationException("Could not find group " + groupName + " in " + fieldName);
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Syntax error in " + fieldName + ": " + (e.getMessage()), e);
		}

	}

	/**
	 * Takes a dateTimeStamp from a text field, tries to parse it as a date or convert it to a timestamp and returns
	 * the value as a long number or throws a validation error.
	 *
	 * Minimum value is 0.
	 */
	public static long validateTimestamp(String timestamp) throws ConnectorValidationException {
		try {
			// A date string is tried first; only if it does not parse as a date is it read as a
			// raw millisecond number.
			long resolvedTimestamp = getTimestampForDate(timestamp).orElseGet(
					() -> Long.parseLong(timestamp));
			// Negative values are clamped to zero, e.g. "-5" gives 0.
			return Math.max(resolvedTimestamp, 0);
		} catch (NumberFormatException exception) {
			throw new ConnectorValidationException("Start Timestamp is not a valid date or timestamp");
		}
	}

	/** Returns all configured repositories of a given repository connector type in the index layer. */
	public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex, ERepositoryConnector repositoryConnectorType)
			throws StorageException {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		return projectConfiguration.getConnectorsByType(repositoryConnectorType);
	}

	/** Returns all configured repository connectors in the index layer. */
	public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex) throws StorageException {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> connectors = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			connectorConfiguration.getRepositoryType().ifPresent(type -> connectors.add(connectorConfiguration));
		}
		return connectors;
	}

	/**
	 * Returns all {@link ConnectorConfiguration} of the given project configuration that are source code repository
	 * connectors.
	 */
	public static List<ConnectorConfiguration> getSourceCodeRepositoryConnectors(ProjectConfiguration projectConfiguration,
																				ConfigurationInitializationContext context)
			throws StorageException {
		return projectConfiguration.getConnectors().stream()
				.filter(connector -> isSourceCodeRepositoryConnector(projectConfiguration.getInternalId(),
						connector, context))
				.toList();
	}

	/** Returns true if the given {@link ConnectorConfiguration} is a source code repository connector. */
	private static boolean isSourceCodeRepositoryConnector(InternalProjectId projectId,
														ConnectorConfiguration connector,
														ConfigurationInitializationContext context) {
		try {
			return loadConnector(connector, context, projectId).getConnectorType() == EConnectorType.SOURCE_CODE_REPOSITORY;
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Could not load connector %s.".formatted(connector.getIdentifier()), e);
			// When loading fails, a connector whose identifier option is the repository identifier
			// is still counted as a source code repository.
			return REPOSITORY_IDENTIFIER_PARAMETER_NAME.equals(connector.getIdentifierOptionName());
		}
	}

	/**
	 * Validates that no target of the branch transformation patterns equals the default branch name.
	 */
	public static void validateBranchTransformationTargets(PairList<String, String> branchTransformation,
											String defaultBranchName) throws ConnectorValidationException {
		// Only transformation targets are compared, and only for exact equality with the default
		// branch name.
		if (branchTransformation.extractSecondList().contains(defaultBranchName)) {
			throw new ConnectorValidationException(
					"The provided branch transformation patterns will exclude the set default branch '" +
							defaultBranchName + "' from the analysis. Please modify the transformation patterns so that" +
							" there is no target that matches the default branch name or choose another default branch.");
		}
	}

	private static boolean isBranchMatchedByPattern(Pattern pattern, String branchName) {
		// The whole branch name must match; a partial match is not enough.
		return pattern.matcher(branchName).matches();
	}

	/**
	 * Checks if the given branch name is matched by any of the given patterns.
	 */
	public static boolean isBranchMatchedByAnyPattern(String branchName, Collection<Pattern> patterns) {
		return patterns.stream().anyMatch(pattern -> isBranchMatchedByPattern(pattern, branchName));
	}

	/** Register a new consistency validator that will get executed by {@link #validateConnectorConsistency}. */
	public static void registerConnectorConsistencyValidator(IConnectorDescriptorConsistencyValidator connectorConsistencyValidator) {
		CONNECTOR_CONSISTENCY_VALIDATORS.add(connectorConsistencyValidator);
	}

	/** @throws ConnectorValidationException if any of the registered validators has not success */
	public static void validateConnectorConsistency(List<ConnectorDescriptorBase> connectors,
													boolean usesExternalStorageBackend,
													List<PublicProjectId> projectIds) throws ConnectorValidationException {
		for (IConnectorDescriptorConsistencyValidator connectorConsistencyValidator : CONNECTOR_CONSISTENCY_VALIDATORS) {
			connectorConsistencyValidator.validate(connectors, usesExternalStorageBackend, projectIds);
		}
	}

	/**
	 * Concatenates the given items using slashes, ensuring that only one slash is between items.
	 * Empty items will be ignored.
	 */
	public static String concatenateNonEmptyWithSlash(String... itemsToConcatenate) {
		return concatenateNonEmptyWithSlash(Arrays.asList(itemsToConcatenate));
	}

	/**
	 * Concatenates the given items using slashes, ensuring that only one slash is between items.
	 * Empty items will be ignored.
	 */
	private static String concatenateNonEmptyWithSlash(List<String> itemsToConcatenate) {
		// Null and empty items are dropped first, so the result has no empty segments and
		// all-empty input returns "".
		itemsToConcatenate = CollectionUtils.filter(itemsToConcatenate, item -> !StringUtils.isEmpty(item));
		if (itemsToConcatenate.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		// Every item except the last ends with exactly one appended slash, and items after the
		// first lose one leading slash; e.g. "a/", "/b", "c" gives "a/b/c".
		for (int i = 0; i < itemsToConcatenate.size() - 1; i++) {
			String item = itemsToConcatenate.get(i);
			if (i > 0) {
				item = StringUtils.stripPrefix(item, "/");
			}
			sb.append(StringUtils.ensureEndsWith(item, "/"));
		}
		// The last item gets no trailing slash added, but a trailing slash it already has is kept.
		sb.append(StringUtils.stripPrefix(CollectionUtils.getLast(itemsToConcatenate), "/"));
		return sb.toString();
	}

	private ConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
