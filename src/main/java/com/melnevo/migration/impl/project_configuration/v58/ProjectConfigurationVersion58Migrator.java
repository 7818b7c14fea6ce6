package com.melnevo.migration.impl.project_configuration.v58;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Converts the project configuration to version 58, which honors the JVM property {@code
 * com.melnevo.mergerequest.polling_interval_seconds}. The value of this property is then used to set the {@code
 * Merge request polling interval} option of all repository connectors that support merge requests.
 *
 * <p>This involves:
 * <ul>
 *   <li>Check whether the JVM property is set and is a valid integer.</li>
 *   <li>If so, set the {@code Merge request polling interval} option of all these connectors that have no value for it yet to the value of this property.</li>
 *   <li>If not, leave the project configuration unchanged.</li>
 * </ul>
 */
public class ProjectConfigurationVersion58Migrator implements IJsonFileMigrator<Void> {

	private static final String MERGE_REQUEST_POLLING_INTERVAL_OPTION = "Merge request polling interval";

	/**
	 * Only these connector types receive the interval; a new merge-request-capable type added
	 * later is not covered by this version.
	 */
	private static final Set<String> MERGE_REQUEST_CONNECTORS = Set.of(
			ERepositoryConnector.AZURE_DEVOPS_GIT.getReadableName(),
			ERepositoryConnector.BITBUCKET.getReadableName(),
			ERepositoryConnector.BITBUCKET_SERVER.getReadableName(),
			ERepositoryConnector.GITEA.getReadableName(),
			ERepositoryConnector.GITHUB.getReadableName(),
			ERepositoryConnector.GITLAB.getReadableName(),
			ERepositoryConnector.SCM_MANAGER.getReadableName()
	);

	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_58;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context)
			throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(json));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static @Language("JSON") String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder =
				JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);

		// The result depends on the JVM running the migration, so the same v57 file can migrate
		// differently on two servers.
		String jvmProperty = System.getProperty("com.melnevo.mergerequest.polling_interval_seconds");
		if (jvmProperty == null) {
			// Without the property the configuration is still re-serialized, so the output may
			// differ textually from the input even though no option changes.
			return JsonUtils.serializeToJSON(projectConfigurationHolder);
		}

		int intervalSeconds;
		try {
			// Any int is accepted, including zero and negative values; "30" becomes 30, while
			// "30s", "1.5" or values beyond Integer range fall through to the unchanged path
			// below.
			intervalSeconds = Integer.parseInt(jvmProperty);
		} catch (NumberFormatException e) {
			return JsonUtils.serializeToJSON(projectConfigurationHolder);
		}

		for (ConnectorConfiguration connector : projectConfigurationHolder.getConnectors()) {
			// Matched against readable names, so the raw type stored in the JSON must equal
			// getReadableName() exactly, including case.
			if (!MERGE_REQUEST_CONNECTORS.contains(connector.getRawType())) {
				continue;
			}

			var mergeRequestPollingInterval = connector.getOptionValue(MERGE_REQUEST_POLLING_INTERVAL_OPTION);
			// An existing value, even an empty string, is kept; only a missing option receives the
			// JVM value.
			if (mergeRequestPollingInterval != null) {
				continue;
			}

			// Stored as the normalized int text, e.g. property "+15" is written as "15".
			connector.setOptionValue(MERGE_REQUEST_POLLING_INTERVAL_OPTION, String.valueOf(intervalSeconds));
		}

		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

}
