/*
 * Rewrites a serialized project configuration so that each connector whose raw type is exactly
 * "Artifactory" gets the new Full Scan Interval default when that option is absent or equals the
 * old default "60". getMigrator calls migrate, which deserializes the JSON into a
 * ProjectConfigurationHolder, edits its connectors in place and serializes the holder back; any
 * JsonSerializationException is rethrown wrapped in a MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v62;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Migrates Artifactory connectors that have no or the old default value for the Full Scan Interval option to the
 * new default value.
 */
public class ProjectConfigurationVersion62Migrator implements IJsonFileMigrator<Void> {

    private static final String FULL_SCAN_INTERVAL_OPTION = "Full Scan Interval";
    private static final String ARTIFACTORY_CONNECTOR_TYPE = "Artifactory";
    /**
     * This is matched as an exact string, so a stored "60 " or any other value such as "3600"
     * counts as user-chosen and stays unchanged.
     */
    private static final String OLD_DEFAULT_VALUE = "60";
    private static final String NEW_DEFAULT_VALUE = "86400"; // 24 hours

    @Override
    public IJsonFileVersion<Void> getHandledVersion() {
        return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_62;
    }

    @Override
    public @NonNull IJsonMigrator getMigrator(String serializedContent, Void context) throws MigrationException {
        try {
            // The whole migration runs eagerly here and only the finished JSON string is wrapped,
            // so malformed input fails at this call rather than later.
            return new JsonMigratorWithKnownResult(migrate(serializedContent));
        } catch (JsonSerializationException e) {
            throw new MigrationException(e);
        }
    }

    private static String migrate(@Language("JSON") String serializedContent) throws JsonSerializationException {
        ProjectConfigurationHolder configurationHolder =
                JsonUtils.deserializeFromJson(serializedContent, ProjectConfigurationHolder.class);

        for (ConnectorConfiguration connector : configurationHolder.getConnectors()) {
            if (!ARTIFACTORY_CONNECTOR_TYPE.equals(connector.getRawType())) {
                continue;
            }
            String currentValue = connector.getOptionValue(FULL_SCAN_INTERVAL_OPTION);
            // For example, a missing option and a stored "60" both become "86400", while "120"
            // stays as it is. Connectors with a null or different raw type were already skipped
            // above, because equals is called on the constant.
            if (currentValue == null || OLD_DEFAULT_VALUE.equals(currentValue)) {
                connector.setOptionValue(FULL_SCAN_INTERVAL_OPTION, NEW_DEFAULT_VALUE);
            }
        }

        return JsonUtils.serializeToJSON(configurationHolder);
    }
}
