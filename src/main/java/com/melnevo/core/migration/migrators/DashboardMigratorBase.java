package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for dashboard entity migrators.
 */
@ThreadSafe
public abstract class DashboardMigratorBase extends SerializedValueMigratorBase {

	/**
	 * A random marker per JVM run makes it very unlikely that replacement strings collide with
	 * real dashboard content.
	 */
	private static final String RANDOM_SESSION_IDENTIFIER = RandomStringUtils.randomAlphabetic(100);
	private static final String PATH_REPLACER = RANDOM_SESSION_IDENTIFIER + "PATH";
	private static final String PROJECT_REPLACER = RANDOM_SESSION_IDENTIFIER + "PROJECT";

	/** Reads and writes the descriptors (Jackson 2 trees, as used by the widget migrators). */
	private static final com.fasterxml.jackson.databind.ObjectMapper DESCRIPTOR_MAPPER = new com.fasterxml.jackson.databind.ObjectMapper();

	/** Placeholder for project ID in dashboards. */
	public static final String PROJECT_ID_PLACEHOLDER = "<PROJECT>";

	/** Placeholder for path in dashboards. */
	public static final String PATH_PLACEHOLDER = "<PATH>";

	/** Placeholder for project path name in dashboards. */
	public static final String PROJECT_NAME_PLACEHOLDER = "<PROJECT_NAME>";

	/**
	 * Constructor.
	 */
	protected DashboardMigratorBase() {
		this(true);
	}

	/** Constructor for stores whose values are compressed or not. */
	protected DashboardMigratorBase(boolean compressed) {
		super(compressed);
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "dashboards";
	}

	@Override
	public Set<String> getAdditionalStoreNames() {
		return Set.of("dashboard-templates");
	}

	/**
	 * Migrate a dashboard JSON.
	 *
	 * @param descriptorJSON the JSON descriptor for migration.
	 * @return the JSON descriptor migrated to be compliant with the required version.
	 * @throws MigrationException if an unexpected dashboard schema is encountered.
	 */
	public abstract String migrateDescriptorJSON(String descriptorJSON) throws MigrationException;

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException, MigrationException {
		// in any case, we have to migrate the dashboard descriptor JSONs
		for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {
			// corresponds to the dashboard entity
			int fieldValueHandle = (Integer) entity.getFieldValue("descriptorJSON");
			// A handle of 0 means the field is unset.
			if (fieldValueHandle == 0) {
				// no descriptor JSON stored for this entity
				continue;
			}
			SerializedStringObject entityObject = entityPool.getEntity(fieldValueHandle,
					SerializedStringObject.class);
			if (entityObject == null) {
				// A handle that does not resolve to a string object is skipped, so later entities are
				// still migrated.
				continue;
			}
			entityObject.setValue(migrateDescriptorJSON(entityObject.getValue()));
		}
	}

	@FunctionalInterface
	protected interface JsonDescriptorMigrator {
		String migrate(String descriptorJSON) throws MigrationException;
	}

	/**
	 * Migrates each widget of a dashboard descriptor JSON.
	 */
	public static final class SafeJsonWidgetMigrator implements JsonDescriptorMigrator {

		private final Function<ObjectNode, ObjectNode> widgetMigrator;

		/**
		 * Creates a new one.
		 */
		public SafeJsonWidgetMigrator(Function<ObjectNode, ObjectNode> widgetMigrator) {
			this.widgetMigrator = widgetMigrator;
		}

		@Override
		public String migrate(String descriptorJSON) throws MigrationException {
			return new SafeJsonDescriptorMigrator(this::migrateDescriptor).migrate(descriptorJSON);
		}

		/**
		 * Run the migration on the descriptor.
		 */
		private JsonNode migrateDescriptor(JsonNode json) {
			// Both wrapped descriptors ({"descriptor": {...}}) and bare ones are accepted.
			JsonNode descriptor = json.get("descriptor");
			if (descriptor == null) {
				descriptor = json;
			}

			ArrayNode widgets = (ArrayNode) descriptor.get("widgets");
			if (widgets == null) {
				return json;
			}
			List<JsonNode> migratedWidgets = new ArrayList<>();
			for (JsonNode widgetElement : widgets) {
				// Null widgets are dropped from the array rather than passed to the migrator.
				if (widgetElement.isNull()) {
					continue;
				}
				migratedWidgets.add(widgetMigrator.apply((ObjectNode) widgetElement));
			}

			// The widgets are rebuilt in place, so json keeps the migrated array without a
			// reassignment.
			widgets.removeAll();
			widgets.addAll(migratedWidgets);

			return json;
		}
	}

	/**
	 * Migrates a descriptor JSON after substituting the placeholders, so that it can be parsed as valid JSON.
	 */
	public static final class SafeJsonDescriptorMigrator implements JsonDescriptorMigrator {

		private final Function<JsonNode, JsonNode> migrator;

		/**
		 * Creates a new one.
		 */
		public SafeJsonDescriptorMigrator(Function<JsonNode, JsonNode> migrator) {
			this.migrator = migrator;
		}

		@Override
		public String migrate(String descriptorJSON) throws MigrationException {
			try {
				// migration can only happen on valid JSON objects.
				JsonNode descriptor = parseAsSafeJson(descriptorJSON);
				return serializeSafeJsonToString(migrator.apply(descriptor));
			} catch (SolmeRioException e) {
				throw new MigrationException("Error during JSON migration.", e);
			}
		}

	}

	/**
	 * Parse a JSON containing placeholders. Changes the project id to {@link #PROJECT_REPLACER} and the path to
	 * {@link #PATH_REPLACER}.
	 */
	private static JsonNode parseAsSafeJson(String json) throws JsonSerializationException {
		// Only PROJECT_ID_PLACEHOLDER and PATH_PLACEHOLDER are substituted;
		// PROJECT_NAME_PLACEHOLDER passes through unchanged.
		String safeValidJson = json.replace(PROJECT_ID_PLACEHOLDER, PROJECT_REPLACER).replace(PATH_PLACEHOLDER,
				PATH_REPLACER);
		try {
			// The widget migrators work on Jackson 2 trees, so the descriptor is read with a Jackson 2 mapper.
			return DESCRIPTOR_MAPPER.readTree(safeValidJson);
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			throw new JsonSerializationException("Could not parse dashboard descriptor: " + e.getMessage(), e);
		}
	}

	/**
	 * Serialize a valid JSON containing a session identifier in place of the project id and path. Creates a JSON
	 * containing {@link #PROJECT_ID_PLACEHOLDER} as project ID and {@link #PATH_PLACEHOLDER} as Path.
	 */
	private static String serializeSafeJsonToString(JsonNode jsonNode) throws JsonSerializationException {
		String migratedJson;
		try {
			migratedJson = DESCRIPTOR_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			throw new JsonSerializationException("Could not write dashboard descriptor: " + e.getMessage(), e);
		}
		// The replacement is reversed here so that stored descriptors keep their original
		// placeholders.
		return migratedJson.replace(PROJECT_REPLACER, PROJECT_ID_PLACEHOLDER).replace(PATH_REPLACER, PATH_PLACEHOLDER);
	}

	/**
	 * Rename an attribute of a JsonNode.
	 */
	protected static void renameAttribute(ObjectNode widgetElement, String oldAttribute, String newAttribute) {
		if (widgetElement.has(oldAttribute)) {
			// The new attribute is set before the old one is removed, because removing first would
			// lose the value. An existing newAttribute is overwritten.
			widgetElement.set(newAttribute, widgetElement.get(oldAttribute));
			widgetElement.remove(oldAttribute);
		}
	}

	@Override
	public abstract EStorageSystemVersion getVersion();
}
