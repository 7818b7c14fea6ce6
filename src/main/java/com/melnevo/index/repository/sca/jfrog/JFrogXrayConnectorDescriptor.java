package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.EDurationUnit;

/**
 * Configuration for the JFrog Xray Connector
 */
@ConnectorDescriptor
public class JFrogXrayConnectorDescriptor extends ConnectorDescriptorBase {

	/**
	 * Also returned by getConnectorIdentifierOptionName, so other code can refer to this option by
	 * name.
	 */
	private static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "SCA Connector Identifier";

	/** Default polling interval. */
	private static final Duration DEFAULT_POLLING_INTERVAL = Duration.ofMinutes(20);

	/** Param name for JFrog project keys. */
	public static final String PROJECT_KEYS_PARAMETER = "JFrog Project Keys";

	/**
	 * Param name for build includes.
	 * Can be empty or a list of build names as regex.
	 */
	public final static String BUILD_INCLUDE_PATTERNS = "Build Include Patterns";

	/**
	 * Param name for build names that should be excluded.
	 * Can be empty.
	 */
	public final static String BUILD_EXCLUDE_PATTERNS = "Build Exclude Patterns";

	/**
	 * Holds the same text as the option name on the deletion flag below; the two must stay equal.
	 */
	public static final String ENABLE_DELETION_OF_IMPORTED_IGNORE_RULES = "Enable Deletion of Imported Exclusion Rules";

	/** The interval in which Xray is polled. Given as a duration with a single time unit, e.g. 10m. */

	@ConfigExposed(name = "Polling interval", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Delay used for polling the repository.", changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	public Duration pollingInterval = DEFAULT_POLLING_INTERVAL;

	/**
	 * The build names to include.
	 * Can be empty, or list of build names to include.
	 */

	@ConfigExposed(name = BUILD_INCLUDE_PATTERNS, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Regex patterns describing the Xray build names to include. Patterns can be separated by comma or " +
			"newline. Leave empty to include all builds.\nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> buildIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

	/**
	 * The build names to be excluded.
	 * Can be empty, or list of build names to exclude.
	 */
	@ConfigExposed(name = BUILD_EXCLUDE_PATTERNS, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Regex patterns describing the Xray build names to be excluded. Patterns can be separated by" +
			" comma or newline. Leave empty to exclude no builds.\nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> buildExcludePatterns = new ArrayList<>();

	/**
	 * Off by default, so rules imported from Xray cannot be deleted in Melnevo unless this is
	 * turned on.
	 */
	@ConfigExposed(name = "Enable Deletion of Imported Exclusion Rules", visibility = ConfigExposed.EConfigVisibility.ADVANCED
			, description = "When enabled, users can delete exclusion rules that were imported from JFrog Xray. The deletion is synchronized back to Xray. When disabled, imported exclusion rules cannot be deleted in Melnevo."
			, changeRequiresReAnalysis = false)
	public boolean enableDeletionOfImportedIgnoreRules = false;

	/**
	 * Default only; every connector in a project needs its own identifier, so a second Xray
	 * connector must change it.
	 */
	private static final String DEFAULT_CONNECTOR_IDENTIFIER = "sca-tool1";

	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference this SCA connector.", required = true)
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/**
	 * Requests reuse the server URL exactly as configured, with or without its trailing slash.
	 */
	@ExposeConnectorModule
	// ETrailingSlashHandling.KEEP_TRAILING_SLASH makes sure the configured trailing slash (or its absence) is kept for subsequent requests
	private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule.withoutValidation(
			CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	/**
	 * Required, but may still be null when it reaches the trigger; it is then passed on as an
	 * empty set.
	 */
	@ConfigExposed(name = PROJECT_KEYS_PARAMETER, description = "The project keys of the JFrog projects to import. To include JFrog's default project, add \"artifactory\".", required = true)
	protected Set<String> xrayProjectKeys;

	/**
	 * autoExpose registers the annotated fields as options and has to run after the base class is
	 * set up.
	 */
	public JFrogXrayConnectorDescriptor() {
		super(ESoftwareCompositionAnalysisTool.JFROG_XRAY, EConnectorType.SOFTWARE_COMPOSITION_ANALYSIS_TOOL);
		autoExpose();
	}

	/**
	 * No-op: this connector stores no data of its own beyond the trigger and index.
	 */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) {
	}

	@Override
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri) {
	}

	@Override
	public String getConnectorIdentifier() {
		return this.connectorIdentifier;
	}

	/**
	 * Runs the checks before building the trigger, so a bad configuration creates no synchronizer.
	 */
	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		// A zero or negative period would make the scheduled polling meaningless, so it is
		// rejected.
		if (!pollingInterval.isPositive()) {
			throw new ProjectConfigurationException("Polling interval must be positive");
		}

		// An emptied include list falls back to the default, which includes every build, as the
		// option text says; the list is changed in place.
		if (this.buildIncludePatterns.isEmpty()) {
			this.buildIncludePatterns.add(".*");
		}

		// The same interval is passed both as a parameter and as the schedule period, so the
		// synchronizer sees the rate it runs at.
		TriggerBuilder<JFrogXraySynchronizer> changeSynchronizerTriggerBuilder =
				TriggerBuilder.ofChangeRetriever(JFrogXraySynchronizer.class, getConnectorIdentifier())
						.withDefaultConcurrency()
						.setTriggerParameter("connector-id", this.connectorIdentifier)
						.setTriggerParameter("polling-interval", this.pollingInterval)
						.setTriggerParameter(BUILD_INCLUDE_PATTERNS, ITriggerParameter.of(this.buildIncludePatterns))
						.setTriggerParameter(BUILD_EXCLUDE_PATTERNS, ITriggerParameter.of(this.buildExcludePatterns))
						.setTriggerParameter(PROJECT_KEYS_PARAMETER,
								ITriggerParameter.of(CollectionUtils.emptyIfNull(this.xrayProjectKeys)))
						.configureScheduling(
								(SchedulingConfiguration schedulingConfiguration) -> schedulingConfiguration.setPeriod(this.pollingInterval));

		// Credentials must be applied before the trigger is created, otherwise the trigger is
		// registered without them.
		credentialsModule.applyToTrigger(changeSynchronizerTriggerBuilder);
		triggerCreator.createTrigger(changeSynchronizerTriggerBuilder);
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Adds the index the synchronizer writes into, on top of those from the base class.
		indexCreator.createProjectIndex(JFrogXrayIndex.class);
	}

	/**
	 * The name of the SCA connector identifier option
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

}
