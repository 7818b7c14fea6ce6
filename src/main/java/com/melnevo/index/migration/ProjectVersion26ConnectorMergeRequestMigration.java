/*
 * Rewrites the merge request options of repository connectors in a project configuration given as
 * JSON; connectors of other types pass through unchanged. For each repository connector, three old
 * per-feature options are moved to new option names through migrateOptionDependingOnOtherOption,
 * and then migrateFindingsOptions turns the old voting and detailed line comment switches into
 * findings options. Both helpers edit the connector in place and read the old "Enable Voting" and
 * "Enable Detailed Line Comments" values, which migrateFindingsOptions removes, so the findings
 * step has to run last.
 */
package com.melnevo.index.migration;

import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.Collections;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * String-based migration of the merge request options of repository connectors.
 */
public class ProjectVersion26ConnectorMergeRequestMigration {

	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configuration = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configuration.connectors.replaceAll(ProjectVersion26ConnectorMergeRequestMigration::migrateConnectorConfiguration);

		return JsonUtils.serializeToJSON(configuration);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(
			ConnectorConfiguration connectorConfiguration) {
		if (ERepositoryConnector.findByReadableName(connectorConfiguration.getType()).isEmpty()) {
			return connectorConfiguration;
		}
		// Both Commit Alerts calls write the same new option; when the second call writes, its
		// value replaces the one from the first.
		migrateOptionDependingOnOtherOption(connectorConfiguration, "Enable Test Gap Badge for votes",
				"Enable Test Gap integration for merge requests", "Enable Voting");
		migrateOptionDependingOnOtherOption(connectorConfiguration, "Enable Commit Alerts for votes",
				"Enable Commit Alerts for merge requests", "Enable Detailed Line Comments");
		migrateOptionDependingOnOtherOption(connectorConfiguration, "Enable Commit Alerts Comments",
				"Enable Commit Alerts for merge requests", "Enable Detailed Line Comments");
		migrateFindingsOptions(connectorConfiguration);

		return connectorConfiguration;
	}

	/**
	 * Each old option is read before it is removed, so its value stays available for the decision
	 * below after the configuration no longer holds it.
	 */
	private static void migrateFindingsOptions(ConnectorConfiguration connectorConfiguration) {
		String oldVoteValue = connectorConfiguration.getOptionValue("Enable Voting");
		if (oldVoteValue != null) {
			connectorConfiguration.removeOptions(Collections.singleton("Enable Voting"));
		}
		String oldDetailedLineCommentValue = connectorConfiguration.getOptionValue("Enable Detailed Line Comments");
		if (oldDetailedLineCommentValue != null) {
			connectorConfiguration.removeOptions(Collections.singleton("Enable Detailed Line Comments"));
		}
		String oldFindingsValue = connectorConfiguration.getOptionValue("Enable Findings Badge for votes");
		if (oldFindingsValue != null) {
			connectorConfiguration.removeOptions(Collections.singleton("Enable Findings Badge for votes"));
		}

		if (oldVoteValue == null && oldDetailedLineCommentValue == null) {
			// neither old option was set, so the new options keep their defaults
		} else {
			// parseBoolean treats null and anything but "true" as false. Example: voting "false"
			// and detailed comments "true" enable findings integration and copy "false" and "true"
			// to the two findings options; voting "false" with no detailed comments sets findings
			// integration to "false".
			if (Boolean.parseBoolean(oldVoteValue) || Boolean.parseBoolean(oldDetailedLineCommentValue)) {
				connectorConfiguration.setOptionValue("Enable Findings integration for merge requests",
						Boolean.toString(true));
				connectorConfiguration.setOptionValue("Enable Voting for Findings", oldVoteValue);
				connectorConfiguration.setOptionValue("Enable Detailed Line Comments for Findings",
						oldDetailedLineCommentValue);
			} else {
				connectorConfiguration.setOptionValue("Enable Findings integration for merge requests",
						Boolean.toString(false));
			}
		}
	}

	/**
	 * If the oldOptionName had a value set previously and voting is enabled, transfer the old value to the
	 * newOptionName. Otherwise, if the referenceOptionName is set to false, set the newOptionName to false; if
	 * it is not set or true, leave the newOptionName untouched.
	 */
	private static void migrateOptionDependingOnOtherOption(ConnectorConfiguration connectorConfiguration,
			String oldOptionName, String newOptionName, String referenceOptionName) {
		String oldValue = connectorConfiguration.getOptionValue(oldOptionName);
		if (oldValue != null) {
			connectorConfiguration.removeOptions(Collections.singleton(oldOptionName));
		}

		// Voting gates the copy: an old value "true" with voting "true" moves "true" to the new
		// option, but with voting "false" or absent the old value is dropped.
		String voteValue = connectorConfiguration.getOptionValue("Enable Voting");
		if (oldValue != null && voteValue != null && Boolean.parseBoolean(voteValue)) {
			connectorConfiguration.setOptionValue(newOptionName, oldValue);
		} else {
			// Only an explicit reference value other than "true" forces the new option to "false";
			// with the reference absent or "true" the new option keeps whatever it had, such as
			// its default.
			String badgeForVoteValue = connectorConfiguration.getOptionValue(referenceOptionName);
			if (badgeForVoteValue != null) {
				if (!Boolean.parseBoolean(badgeForVoteValue)) {
					connectorConfiguration.setOptionValue(newOptionName, Boolean.toString(false));
				}
			}
		}
	}
}
