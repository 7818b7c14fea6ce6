package org.solmerio.engine.index.configuration.project;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentialsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper methods for issue tracker configs.
 */

public class ConnectorUtils {

	/** The identifier for the account option. */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/** Map units to milliseconds. */
	private static final Map<String, Long> TIME_UNIT_TO_MILLIS = new HashMap<>(
			Map.of(
					"second", 1000L,
					"minute", 1000L * 60,
					"hour", 1000L * 60 * 60,
					"day", 1000L * 60 * 60 * 24,
					"week", 1000L * 60 * 60 * 24 * 7,
					"month", 1000L * 60 * 60 * 24 * 30,
					"year", DateUtils.yearsToMilliseconds(1)
			)
	);

	/**
	 * This pattern is used to parse a relative date string into its corresponding
	 * parts. It should be possible to support patterns of the form: '< X days',
	 * '14 days before' and '2 weeks ago'
	 */
	private static final Pattern RELATIVE_DATE_PATTERN = Pattern
			.compile("\\s*[<>]?\\s*(\\d+)\\s+(" + StringUtils.concat(TIME_UNIT_TO_MILLIS.keySet(), "|") + ")s?\\s*(ago|before)?\\s*", Pattern.CASE_INSENSITIVE);

	/** Load and validate the connector. */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration connector, ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connector, context, projectId);
		// Validation runs after init, so it checks option values as initialization left them.
		ConnectorUtils.validateConnector(connectorDescriptor);
		return connectorDescriptor;
	}

	/** Run validation of the connector descriptor and throw exception if something goes wrong. */
	public static void validateConnector(ConnectorDescriptorBase descriptor) throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException("Could not validate connector '" + descriptor.getName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Loads a corresponding {@link ConnectorDescriptorBase} for the provided connector. This type
	 * already contains all provided options of the connector configuration.
	 * <p>
	 * In contrast to {@link #loadConnector(ConnectorConfiguration, ConfigurationInitializationContext, String)},
	 * the connector is not initialized. Therefore, certain options may not have anticipated values.
	 * This method should be used if the connector is assumed to not be initialized or errors during
	 * connector initialization should be prevented.
	 */
	public static ConnectorDescriptorBase loadConnectorUninitialized(ConnectorConfiguration connector, ConfigurationInitializationContext context, String projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = createConnectorDescriptor(connector, projectId);
		try {
			// Every configured option is applied before anything else, so loadConnector's init
			// sees them.
			applyConnectorOptions(connector, descriptor,
					context.getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class, null));
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}

		return descriptor;
	}

	/**
	 * Loads a corresponding {@link ConnectorDescriptorBase} for the provided connector. This type
	 * already contains all provided options of the connector configuration. Additionally, the connector is
	 * initialized.
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector, ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = loadConnectorUninitialized(connector, context, projectId);
		// Init must follow option application because it may depend on option values.
		descriptor.init(context);

		return descriptor;
	}

	/**
	 * Similar to {@link #loadConnector(ConnectorConfiguration, ConfigurationInitializationContext, String)} but loads
	 * the connector configuration from a project in the storage layer.
	 * Can be used from inside the platform when there is no {@link ConfigurationInitializationContext}.
	 */
	public static ConnectorDescriptorBase loadIssueTrackerConnectorFromStorage(String projectId, IndexLayer indexLayer,
			EIssueTracker issueTracker) throws StorageException, ProjectConfigurationException {
		// Both values are needed to build the context and to look up the project configuration.
		if (projectId == null || indexLayer == null) {
			throw new ProjectConfigurationException(
					"Project id and storage layer reference required in order to load issue tracker connector.");
		}

		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// This is a standalone context for loading outside the usual configuration flow. It uses
		// the OTHER reason and an empty Optional.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.empty(),
				indexLayer, globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		if (projectConfiguration == null) {
			throw new ProjectConfigurationException("Project configuration does not exist for provided project id and storage layer.");
		}

		// If several connectors share the tracker's name, the loop keeps the last one.
		ConnectorConfiguration connectorConfiguration = null;
		// There should be only one matching issue tracker configuration.
		for (ConnectorConfiguration c : projectConfiguration.getConnectorsByName(issueTracker.getReadableName())) {
			connectorConfiguration = c;
		}
		if (connectorConfiguration == null) {
			throw new ProjectConfigurationException("Project does not contain requested issue tracker connector.");
		}

		return loadConnector(connectorConfiguration, context, projectId);
	}

	/** Creates the connector descriptor from the specified configuration, does not apply option values */
	private static ConnectorDescriptorBase createConnectorDescriptor(ConnectorConfiguration connector, String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = ConfigRegistry.getInstance().createConnectorDescriptor(connector.getType());
		if (descriptor == null) {
			throw new ProjectConfigurationException("No connector of type " + connector.getType() + " registered. " +
					"Please ensure that Melnevo has a valid license including this connector type.");
		}

		// A null project id leaves the descriptor's project id unset.
		if (projectId != null) {
			descriptor.setProjectId(projectId);
		}
		return descriptor;
	}

	/**
	 * Sets all options from the configuration on the connector descriptor
	 */
	private static void applyConnectorOptions(ConnectorConfiguration connector,
			ConnectorDescriptorBase descriptor, ExternalCredentialsIndex externalCredentialsIndex) throws ProjectConfigurationException {
		for (String optionName : connector.getOptionNames()) {
			// Every configured option name must be known to the descriptor. One unknown name
			// aborts the whole load.
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown option for connector " + connector.getIdentifier() + ": " + optionName);
			}
			// Credential generation runs before setValue. When this option is the Account option,
			// setValue then receives the generated credentials name.
			if (option instanceof AccountCredentialsOptionDescriptor) {
				generateAccountCredentialsOption(optionName, connector, externalCredentialsIndex);
			}
			option.setValue(connector.getOptionValue(optionName));
		}
	}

	/**
	 * Treats the option value as an auto-generate identifier. If credentials are found, their name
	 * is written under the Account option of the connector configuration. A null value or no
	 * credentials leaves the configuration unchanged.
	 */
	private static void generateAccountCredentialsOption(
			String optionName, ConnectorConfiguration connector,
			ExternalCredentialsIndex externalCredentialsIndex)
			throws ProjectConfigurationException {

		String accountIdentifier = connector.getOptionValue(optionName);
		if (accountIdentifier == null) {
			return;
		}
		try {
			ExternalCredentials externalCredentials = AccountCredentials
					.createOptionsFromAutoGenerateIdentifier(accountIdentifier, externalCredentialsIndex);
			if (externalCredentials == null) {
				return;
			}
			// This mutates the caller's ConnectorConfiguration. The key is always Account,
			// whatever option triggered it.
			connector.setOptionValue(ACCOUNT_IDENTIFIER, externalCredentials.credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Could not generate account from identifier: " + accountIdentifier, e);
		}
	}

	/** Normalize string to timestamp at 00:00:00.000 using server timezone. */
	public static Optional<ZonedDateTime> parseDate(String formattedDate) {
		// Unparseable input gives an empty result instead of an exception.
		try {
			return Optional.of(parseDateGetStartOfDay(formattedDate));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/**
	 * Relative expressions are tried first. A relative date becomes now minus the offset and keeps
	 * the current time of day, not midnight.
	 */
	private static ZonedDateTime parseDateGetStartOfDay(String formattedDate) throws DateTimeParseException {
		OptionalLong relativeOffset = parseRelativeDateToMilliSecondOffset(formattedDate);
		if (relativeOffset.isPresent()) {
			return ZonedDateTime.now().minus(relativeOffset.getAsLong(), ChronoUnit.MILLIS);
		}
		
		// Absolute dates must be ISO yyyy-MM-dd. They become midnight in the JVM's default zone.
		return LocalDate
				.parse(formattedDate, DateTimeFormatter.ISO_LOCAL_DATE)
				.atStartOfDay(ZoneId.systemDefault());
	}

	/** Normalize string to timestamp at 23:59:59.000 using server timezone. */
	public static Optional<ZonedDateTime> parseDateGetEndOfDay(String formattedDate) {
		try {
			// One day later minus one second gives 23:59:59. For relative input, this is the
			// current time plus one day minus one second.
			return Optional.of(parseDateGetStartOfDay(formattedDate).plusDays(1).minusSeconds(1));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** Returns the time stamp of specified date at 00:00:00.000 using server timezone. */
	public static Optional<Long> getTimestampForDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDate);
	}

	/** Returns the time stamp of specified date at 23:59:59.000 using server timezone. */
	public static Optional<Long> getTimestampForEndDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDateGetEndOfDay);
	}

	private static Optional<Long> getTimestamp(String date, Function<String, Optional<ZonedDateTime>> dateToTimedDateConverter) {
		// Empty input gives an empty result without calling the converter.
		if (StringUtils.isEmpty(date)) {
			return Optional.empty();
		}

		// Input the converter rejects also gives an empty result.
		return dateToTimedDateConverter.apply(date)
				.map(zonedDateTime -> zonedDateTime.toInstant().toEpochMilli());
	}

	/**
	 * Parses a string to the corresponding offset duration in MS. The UI only
	 * supports date intervals that start in the past, so this only returns positive
	 * offsets.
	 */
	public static OptionalLong parseRelativeDateToMilliSecondOffset(String relativeDate) {
		// matches() requires the whole string to match. The pattern allows an optional leading <
		// or >, a plural s and a trailing "ago" or "before", in any case. For example, "2 weeks
		// ago" gives 2 × 604800000 = 1209600000 ms.
		Matcher matcher = RELATIVE_DATE_PATTERN.matcher(relativeDate);
		
		// Input that is not a relative date gives empty, so callers can try it as an absolute
		// date.
		if (!matcher.matches()) {
			return OptionalLong.empty();
		}

		try {
			// The group holds only digits, so parsing fails only for amounts beyond int range,
			// such as "3000000000 days". Those also give empty.
			int amount = Integer.parseInt(matcher.group(1));
			// The match ignores case but the map keys are lower case, so "Days" must become "day"
			// before the lookup.
			String unit = matcher.group(2).toLowerCase();

			Long factor = TIME_UNIT_TO_MILLIS.get(unit);
			// Every unit alternative in the pattern comes from the map's keys, so this lookup
			// matches a listed unit.
			CCSMAssert.isNotNull(factor, () -> "Unit " + unit + " seems to be missing from TIME_UNIT_TO_MILLIS table");
			// The product is computed in long. For example, 30 days is 2592000000 ms, which would
			// not fit in an int.
			return OptionalLong.of(amount * factor);
		} catch (NumberFormatException e) {
			return OptionalLong.empty();
		}
	}

	/** Replaces a relative date with a date format accepted by connectors. */
	public static String replaceRelativeDate(String date) {
		OptionalLong relativeOffset = parseRelativeDateToMilliSecondOffset(date);
		if (relativeOffset.isPresent()) {
			// The offset is subtracted from the current wall-clock time. Only the calendar date is
			// kept.
			return DateUtils.formatTimestampToDateYYYYMMDD(System.currentTimeMillis() - relativeOffset.getAsLong());
		}

		// Input that is not relative is returned unchanged and is not checked.
		return date;
	}

	/**
	 * Checks whether the specified regular expressions are valid ones.
	 *
	 * @throws ConnectorValidationException if there is a {@link PatternSyntaxException}
	 */
	public static void validateRegexPattern(String name, List<String> regexes) throws ConnectorValidationException {
		// Stops at the first invalid expression, and the error names only that one.
		for (String regex : regexes) {
			validateRegexPattern(name, regex);
		}
	}

	/** Checks whether the specified regular expression is a valid one.
	 *
	 * @throws ConnectorValidationException if there is a {@link PatternSyntaxException} with additional context
	 */
	public static void validateRegexPattern(String name, String regex) throws ConnectorValidationException {
		try {
			// Compiled only to check syntax. The compiled pattern is discarded.
			Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(String.format("Problem parsing %s pattern '%s': %s",
					name, regex, e.getMessage()), e);
		}
	}
}
