/*
 * Checks whether each internal analysis tool can be run, but only while the
 * CHECK_AVAILABILITY_OF_ALL_TOOLS_ON_STARTUP toggle is enabled. execute is the maintenance entry
 * point and passes the global storage system to the static method, which can also be called
 * directly. That method builds all analysis configurations and calls validateTools on each
 * internal tool configuration. Each outcome is logged and added to a newline-joined report,
 * including the stack trace of every failure.
 */
package com.melnevo.index.external.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.List;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * Triggers a check for the availability of all tools.
 */
public class ToolAvailabilityCheckTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		// With the toggle off, execute returns without opening the storage system.
		if (!EFeatureToggle.CHECK_AVAILABILITY_OF_ALL_TOOLS_ON_STARTUP.isEnabled()) {
			return;
		}

		runToolAvailabilityCheckTrigger(indexLayer.openGlobalStorageSystem());
	}

	/**
	 * Triggers a check for the availability of all tools.
	 * Returns a string with the results of the check.
	 */
	public static String runToolAvailabilityCheckTrigger(GlobalStorageSystem storageSystem) {

		List<AnalysisConfigurationBase> configs;
		try {
			// If the configurations cannot be built, the whole check fails with a server error and
			// no partial report is returned.
			configs = new AnalysisToolsContributor().createAllConfigurations(storageSystem);
		} catch (ProjectConfigurationException e) {
			throw new InternalServerErrorException("Failed to create analysis tool configurations", e);
		}

		StringJoiner result = new StringJoiner("\n");

		for (AnalysisConfigurationBase config : configs) {
			// Configurations that are not tool configurations add nothing to the report.
			if (config instanceof ToolConfigurationBase toolConfigurationBase) {
				// only internal tools are checked
				if (!toolConfigurationBase.getTool().isInternal()) {
					continue;
				}

				String info = "Checking availability of tool: " + toolConfigurationBase.getTool();
				result.add(info);
				LOGGER.info(info);
				try {
					toolConfigurationBase.validateTools();

					info = "Successfully executed tool: " + toolConfigurationBase.getTool();
					result.add(info);
					LOGGER.info(info);
				} catch (ProjectConfigurationException | RuntimeException e) {

					// Only ProjectConfigurationException and RuntimeException are caught. A
					// failing tool adds a failure line and its stack trace, and the loop goes on,
					// so one broken tool does not hide the results of the others.
					String error = "Failed to execute tool: " + toolConfigurationBase.getTool();
					result.add(error);
					result.add(ExceptionUtils.getStacktraceAsString(e));
					LOGGER.error(error, e);
				}
			}
		}
		// Returns an empty string when there are no internal tool configurations.
		return result.toString();
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return ETriggerResourceCost.LIGHT;
	}
}
