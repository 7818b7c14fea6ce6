package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;

import java.time.Duration;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import org.solmerio.lib.commons.date.EDurationUnit;

/**
 * Base class of the connectors to issue trackers and requirements management tools. It creates the trigger that
 * periodically synchronizes the tool's work items ({@link #getWorkItemChangeSynchronizerClass()}); subclasses add its
 * tool-specific parameters in {@link #configureAdditionalIssueTrackerParameters}.
 */
public abstract class IssueTrackerConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** The name of the polling interval option. */
	public static final String POLLING_INTERVAL_OPTION_NAME = "Polling interval";

	/** The interval in which the tool is polled for changed work items. */
	@ConfigExposed(name = POLLING_INTERVAL_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Delay used for polling the tool for changed work items.", changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	public Duration pollingInterval = Duration.ofMinutes(5);

	/**
	 * @param tool
	 *            the tool this connector targets
	 * @param connectorType
	 *            the kind of connector
	 */
	protected IssueTrackerConnectorDescriptorBase(IConnectorEnum<?> tool, EConnectorType connectorType) {
		super(tool, connectorType);
	}

	/** Returns the class of the step that synchronizes the work items. */
	protected abstract Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass();

	/** Creates the periodic trigger that synchronizes the work items, keyed by the connector identifier. */
	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> synchronizer = TriggerBuilder
				.ofChangeSynchronizer(getWorkItemChangeSynchronizerClass(), getConnectorIdentifier())
				.withDefaultConcurrency();
		configureAdditionalIssueTrackerParameters(synchronizer);
		triggerCreator.createTrigger(synchronizer);
	}

	/**
	 * Sets the parameters of the synchronizing trigger: the connector identifier and the polling interval (also as
	 * the scheduling period). Subclasses add theirs after calling this.
	 */
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		issueTrackerTriggerBuilder.setTriggerParameter(WorkItemChangeSynchronizerBase.CONNECTOR_ID_PARAMETER,
				getConnectorIdentifier());
		issueTrackerTriggerBuilder.setTriggerParameter(WorkItemChangeSynchronizerBase.POLLING_INTERVAL_PARAMETER,
				pollingInterval.toString());
		issueTrackerTriggerBuilder.configureScheduling(scheduling -> scheduling.setPeriod(pollingInterval));
	}

	/** Checks that the polling interval is positive. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (!pollingInterval.isPositive()) {
			throw new ConnectorValidationException("'" + POLLING_INTERVAL_OPTION_NAME + "' must be positive");
		}
	}
}
