package com.melnevo.index.repository.git.common;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.lib.commons.date.EDurationUnit;

/**
 * Connector module for waiting for the build jobs of merge requests before voting: the build jobs whose names match
 * the patterns must be complete, and they are polled more often than the merge requests.
 */
public class BuildCompletenessConnectorModule extends ConnectorModuleBase {

	/** Prefix of the trigger parameters of the build job patterns. */
	private static final String BUILD_PARAMETER_PREFIX = "build-";

	@ConfigExposed(name = "Build Include Patterns", visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Regex patterns of the build jobs that must be complete before Melnevo votes on a merge request. Leave empty to not wait for builds.")
	private final List<String> buildIncludePatterns = new ArrayList<>();

	@ConfigExposed(name = "Build Exclude Patterns", visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Regex patterns of build jobs that are not waited for.")
	private final List<String> buildExcludePatterns = new ArrayList<>();

	@ConfigExposed(name = "Build job polling interval", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Delay used for polling the build jobs of merge requests while Melnevo waits for them.")
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	private Duration buildJobPollingInterval;

	/** Creates the module with a build job polling interval of one minute. */
	public BuildCompletenessConnectorModule() {
		this(Duration.ofMinutes(1));
	}

	/** Creates the module with the given default build job polling interval. */
	public BuildCompletenessConnectorModule(Duration defaultBuildJobPollingInterval) {
		this.buildJobPollingInterval = defaultBuildJobPollingInterval;
	}

	/** Returns whether build jobs are waited for. */
	private boolean isBuildCompletenessRequired() {
		return !buildIncludePatterns.isEmpty();
	}

	/** Hands the build job patterns and polling interval to the merge request synchronizer. */
	public void applyToPullRequestSynchronizerTrigger(TriggerBuilder<? extends MergeRequestSynchronizerBase<?, ?>> trigger) {
		trigger.setTriggerParameter(BUILD_PARAMETER_PREFIX + "include-pattern", ITriggerParameter.of(buildIncludePatterns));
		trigger.setTriggerParameter(BUILD_PARAMETER_PREFIX + "exclude-pattern", ITriggerParameter.of(buildExcludePatterns));
		trigger.setTriggerParameter(BUILD_PARAMETER_PREFIX + "job-polling-interval",
				(int) buildJobPollingInterval.toSeconds());
	}

	/** Returns the interval for polling merge requests: shortened to the build job polling interval if builds are waited for. */
	public Duration derivePollingInterval(Duration mergeRequestPollingInterval) {
		if (isBuildCompletenessRequired() && buildJobPollingInterval.compareTo(mergeRequestPollingInterval) < 0) {
			return buildJobPollingInterval;
		}
		return mergeRequestPollingInterval;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) {
		// the module only contributes trigger parameters
	}

	@Override
	protected void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		for (String pattern : buildIncludePatterns) {
			validatePattern(pattern);
		}
		for (String pattern : buildExcludePatterns) {
			validatePattern(pattern);
		}
	}

	private static void validatePattern(String pattern) throws ConnectorValidationException {
		try {
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Invalid build job pattern '" + pattern + "': " + e.getMessage(), e);
		}
	}
}
