/*
 * Renames the document option of Polarion connectors in a project configuration given as JSON:
 * each Polarion connector's old names option is moved, value unchanged, to the ID option, and
 * connectors of other types are left as they are.
 */
package com.melnevo.index.migration;

import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * String-based migration replacing the old Polarion document name(s) configuration option of Polarion
 * connectors by document (module) ID(s)
 */
public class ProjectVersion28PolarionDocumentNameDocumentIdMigration {

	private static final String OLD_CONFIGURATION_OPTION = "Document (module) name(s)";
	private static final String NEW_CONFIGURATION_OPTION = "Document (module) ID(s)";

	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configuration = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connectorConfiguration : configuration.connectors) {
			if (ERequirementsManagementTool.POLARION.getReadableName().equals(connectorConfiguration.getType())) {
				migratePolarionConnectorConfiguration(connectorConfiguration);
			}
		}
		return JsonUtils.serializeToJSON(configuration);
	}

	/**
	 * A connector without the old option is not touched; when the old option is set, its text is
	 * copied verbatim and overwrites any value already under the new option before the old one is
	 * removed.
	 */
	private static void migratePolarionConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		String optionValue = connectorConfiguration.getOptionValue(OLD_CONFIGURATION_OPTION);
		if (null != optionValue) {
			connectorConfiguration.setOptionValue(NEW_CONFIGURATION_OPTION, optionValue);
			connectorConfiguration.removeOptions(Set.of(OLD_CONFIGURATION_OPTION));
		}
	}

}
