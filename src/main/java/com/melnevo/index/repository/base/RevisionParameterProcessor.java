/*
 * Works out the start or end revision value for a trigger under construction. An empty value or
 * "0" means no bound. A value that is new or differs from the previous connector configuration is
 * passed through ConnectorUtils.replaceRelativeDate. An unchanged value is taken from the previous
 * trigger with the same ID, falling back to resolving it again when that trigger or parameter
 * cannot be found.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processes revision parameters (start-revision and end-revision) for repository connectors,
 * reusing the previous trigger's value while the configured parameter is unchanged.
 */
class RevisionParameterProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TriggerBuilder<?> trigger;
	private final ConnectorDescriptorBase.ITriggerCreator triggerCreator;
	private final String repositoryIdentifier;

	public RevisionParameterProcessor(TriggerBuilder<?> trigger, ConnectorDescriptorBase.ITriggerCreator triggerCreator,
									  String repositoryIdentifier) {
		this.trigger = trigger;
		this.triggerCreator = triggerCreator;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Processes the specified revision value and returns an optional string containing the desired value */
	public Optional<String> calculateRevisionValue(String descriptorParameterName, String triggerParameterName,
												   String revisionValue) throws ProjectConfigurationException {

		// Both an empty string and "0" mean that the revision is unset.
		if (StringUtils.isEmpty(revisionValue)) {
			return Optional.empty();
		}
		if ("0".equals(revisionValue)) {
			return Optional.empty();
		}
		// The comparison uses the descriptor's option name, while the stored value is looked up
		// under the trigger's parameter name.
		if (parameterNewOrHasChanged(descriptorParameterName, revisionValue)) {
			return Optional.of(ConnectorUtils.replaceRelativeDate(revisionValue));
		}
		// A ProjectConfigurationException thrown by extractPreviousValue is not caught here and
		// reaches the caller.
		return extractPreviousValue(triggerParameterName).or(() -> Optional.of(ConnectorUtils.replaceRelativeDate(revisionValue)));
	}

	/**
	 * Tries to extract the stored previous used parameter of the trigger.
	 */
	private Optional<String> extractPreviousValue(String parameterName) throws ProjectConfigurationException {

		List<AnalysisTrigger> previousTriggers = triggerCreator.getPreviousTriggers();
		// A null list is reported as a configuration error instead of an empty result, since the
		// unchanged parameter implies that a previous configuration existed.
		if (previousTriggers == null) {
			throw new ProjectConfigurationException(
					"Could not retrieve previous trigger, even though the parameter was present previously: " + parameterName);
		}

		// The previous trigger is matched by the ID of the trigger being built, and the first
		// match is used.
		Optional<AnalysisTrigger> previousTrigger =
				previousTriggers.stream().filter(t -> t.getId().equals(trigger.getTriggerId())).findFirst();
		if (previousTrigger.isEmpty()) {
			LOGGER.warn("Could not extract previous trigger, even though we expected to find it. Connector Identifier: {}",
					repositoryIdentifier);
			return Optional.empty();
		}
		Optional<TriggerDescription.Parameter<String>> previousValue =
				previousTrigger.get().getDescription().getTriggerParameters().getParameter(parameterName);
		if (previousValue.isEmpty()) {
			LOGGER.warn(
					"Could not extract previous value for parameter '{}' even though we expected to find it on repository: {}",
					parameterName, repositoryIdentifier);
			return Optional.empty();
		}

		// The stored parameter value is returned as text.
		return Optional.of(previousValue.get().getValue().asText());
	}

	/**
	 * Returns true when no previous connector configuration exists for this repository. For
	 * example, a previous value of "abc123" against a new value of "abc123" gives false, so the
	 * previous trigger's value is reused.
	 */
	private boolean parameterNewOrHasChanged(String parameterName, String newValue) {
		return triggerCreator.getConnectorFromPreviousConfiguration(repositoryIdentifier)
				.map(oldConnectorConfig -> !Objects.equals(oldConnectorConfig.getOptionValue(parameterName), newValue))
				.orElse(true);
	}

}
