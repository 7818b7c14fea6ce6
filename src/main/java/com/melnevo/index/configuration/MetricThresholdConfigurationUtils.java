package com.melnevo.index.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import tools.jackson.databind.node.ObjectNode;

/** Utility methods for creating metric threshold configurations from their (versioned) JSON representation. */
public final class MetricThresholdConfigurationUtils {

	/** How threshold configurations are called in messages. */
	private static final String READABLE_NAME = "metric threshold configuration";

	private MetricThresholdConfigurationUtils() {
		// utility class
	}

	/**
	 * Creates the configuration from its JSON (migrating older versions, which may refer to base configurations
	 * contained in the given map by name) and stores it.
	 *
	 * @param permissions if not null, the permissions of the user who creates the configuration: the user needs the
	 *                    permission to edit an existing configuration of the same name or to create configurations,
	 *                    and becomes the owner of a new one
	 * @param validate    whether the configuration is validated before it is stored
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(ObjectNode data,
			MetricThresholdConfigurationIndex index, @Nullable ServicePermissions permissions, boolean validate,
			GlobalStorageSystem globalStorageSystem, Map<String, ObjectNode> jsonDataByThresholdConfigName)
			throws MigrationException, StorageException {
		Map<String, com.fasterxml.jackson.databind.node.ObjectNode> legacyDataByName = new LinkedHashMap<>();
		for (Map.Entry<String, ObjectNode> entry : jsonDataByThresholdConfigName.entrySet()) {
			legacyDataByName.put(entry.getKey(), toLegacyNode(toFlatLayout(entry.getValue())));
		}
		// a container is unwrapped where it names a base, so other files are checked (and quoted in errors) as given
		ObjectNode baseData = data.path("payload").has("baseConfigurationName") ? toFlatLayout(data) : data;
		String json = EMetricThresholdConfigurationVersion.removeBaseConfigurationNameProperty(toLegacyNode(baseData),
				READABLE_NAME, legacyDataByName);
		MetricThresholdConfiguration configuration = MelnevoVersionContainer.fromJson(toContainer(json),
				MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION, READABLE_NAME);
		String name = configuration.getName();
		boolean exists = index.getConfiguration(name) != null;
		if (permissions != null) {
			if (exists) {
				permissions.checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, name,
						EBasicPermission.EDIT);
			} else {
				permissions.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
			}
		}
		if (validate) {
			try {
				validateMetricThresholdConfiguration(configuration, globalStorageSystem);
			} catch (MetricThresholdConfigurationException e) {
				throw new MigrationException("Invalid " + READABLE_NAME + " '" + name + "': " + e.getMessage(), e);
			}
		}
		index.setThresholdConfiguration(configuration);
		if (permissions != null && !exists) {
			permissions.createPermissionModifier()
					.makeCurrentUserOwner(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, name);
		}
		return configuration;
	}

	/**
	 * Returns the JSON as versioned container: the layout with the version next to the configuration's fields (as in
	 * backups) is wrapped, a container is returned as it is.
	 */
	private static String toContainer(String json) {
		ObjectNode node = (ObjectNode) JsonUtils.getJsonMapper().readTree(json);
		if (node.has("payload")) {
			return json;
		}
		ObjectNode container = JsonUtils.getJsonMapper().createObjectNode();
		container.set("version", node.remove("version"));
		return container.set("payload", node).toString();
	}

	/**
	 * Returns the configuration in the layout with the version next to its fields (as in backups), in which the version
	 * migration looks for the base configuration's name: a versioned container (as the export writes it) is unwrapped.
	 */
	private static ObjectNode toFlatLayout(ObjectNode node) {
		if (!node.has("payload")) {
			return node;
		}
		ObjectNode flat = JsonUtils.getJsonMapper().createObjectNode();
		flat.set("version", node.get("version"));
		return flat.setAll((ObjectNode) node.get("payload"));
	}

	/** Converts the (Jackson 3) node into the Jackson 2 node the version migration works on. */
	private static com.fasterxml.jackson.databind.node.ObjectNode toLegacyNode(ObjectNode node)
			throws MigrationException {
		try {
			return (com.fasterxml.jackson.databind.node.ObjectNode) JsonUtils.getObjectMapper()
					.readTree(node.toString());
		} catch (JsonProcessingException e) {
			throw new MigrationException("Invalid " + READABLE_NAME + " JSON: " + e.getMessage(), e);
		}
	}

	/** Checks the configuration and adjusts its data (e.g. the order of the thresholds). */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration configuration,
			GlobalStorageSystem globalStorageSystem) throws MetricThresholdConfigurationException {
		configuration.adjustAndValidateData();
	}
}
