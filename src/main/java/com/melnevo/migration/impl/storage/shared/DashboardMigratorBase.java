/*
 * Migrates the dashboards and dashboard-templates stores by rewriting the descriptorJSON string
 * field of every root object in a serialized entity pool. Subclasses supply migrateDescriptorJSON,
 * and the nested helpers let them build it either from a function over the whole JSON tree
 * (SafeJsonDescriptorMigrator) or from a function applied to each widget (SafeJsonWidgetMigrator,
 * which delegates to SafeJsonDescriptorMigrator). Before parsing, the <PROJECT> and <PATH> markers
 * are swapped for tokens built from a random string, and they are swapped back after
 * pretty-printed serialization. Failures of type SolmeRioException surface as MigrationException.
 */
package com.melnevo.migration.impl.storage.shared;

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
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Provides helper to migrate the dashboards and dashboard-templates stores.
 */
@ThreadSafe
public abstract class DashboardMigratorBase extends SerializedValueMigratorBase {

    /**
     * Generated once when the class is loaded as 100 random letters, and shared by both replacers,
     * so the two tokens differ only in their suffix and are unlikely to occur in real descriptor
     * text.
     */
    private static final String RANDOM_SESSION_IDENTIFIER = RandomStringUtils.randomAlphabetic(100);
    private static final String PATH_REPLACER = RANDOM_SESSION_IDENTIFIER + "PATH";
    private static final String PROJECT_REPLACER = RANDOM_SESSION_IDENTIFIER + "PROJECT";

    protected DashboardMigratorBase() {
        super(true);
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
        // Returning this set means the same descriptor rewriting is also applied to the
        // dashboard-templates store.
        return Set.of("dashboard-templates");
    }

    @Override
    public abstract EStorageSystemVersion getVersion();

    /** Migrates the JSON of the given dashboard/template. */
    public abstract String migrateDescriptorJSON(String descriptorJSON) throws MigrationException;

    @Override
    protected void migrate(SerializedEntityPool entityPool) throws IOException, MigrationException {
        for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {
            // The field holds an Integer handle into the pool, not the JSON text itself, and the
            // string entity is looked up below.
            int fieldValueHandle = (Integer) entity.getFieldValue("descriptorJSON");
            // A handle of 0 denotes a null value
            if (fieldValueHandle == 0) {
                continue;
            }
            SerializedStringObject entityObject = entityPool.getEntity(fieldValueHandle, SerializedStringObject.class);
            if (entityObject == null) {
                // A handle that does not resolve to a string object is skipped, so later root
                // entities are still migrated.
                continue;
            }
            // The string entity is changed in place, so the pool now holds the migrated JSON for
            // this root object.
            entityObject.setValue(migrateDescriptorJSON(entityObject.getValue()));
        }
    }

    @FunctionalInterface
    protected interface JsonDescriptorMigrator {

        /**
         * Migrate the passed descriptor JSON.
         */
        String migrate(String descriptorJSON) throws MigrationException;
    }

    public static final class SafeJsonWidgetMigrator implements JsonDescriptorMigrator {

        private final Function<ObjectNode, ObjectNode> widgetMigrator;

        public SafeJsonWidgetMigrator(Function<ObjectNode, ObjectNode> widgetMigrator) {
            this.widgetMigrator = widgetMigrator;
        }

        @Override
        public String migrate(String descriptorJSON) throws MigrationException {
            // Each call builds a new SafeJsonDescriptorMigrator around migrateDescriptor, so
            // widget migrations reuse the same placeholder swapping and error wrapping.
            return new SafeJsonDescriptorMigrator(this::migrateDescriptor).migrate(descriptorJSON);
        }

        private JsonNode migrateDescriptor(JsonNode json) {
            // Two input shapes are accepted: a wrapper such as {"descriptor": {"widgets": [...]}},
            // or the descriptor at top level, such as {"widgets": [...]}.
            JsonNode descriptor = json.get("descriptor");
            if (descriptor == null) {
                descriptor = json;
            }

            // When "widgets" is present it must be a JSON array. Without it, the tree is returned
            // unchanged.
            ArrayNode widgets = (ArrayNode) descriptor.get("widgets");
            if (widgets == null) {
                return json;
            }

            List<JsonNode> migratedWidgets = new ArrayList<>();
            for (JsonNode widgetElement : widgets) {
                // JSON null entries are dropped, so [w1, null, w2] becomes [m(w1), m(w2)].
                if (widgetElement.isNull()) {
                    continue;
                }

                // Each non-null element is cast to an object node. The function may return the
                // same node or a new one.
                migratedWidgets.add(widgetMigrator.apply((ObjectNode) widgetElement));
            }

            // The existing array is cleared and refilled rather than replaced, so it stays
            // attached to its parent and the returned root reflects the migrated widgets.
            widgets.removeAll();
            widgets.addAll(migratedWidgets);

            return json;
        }
    }

    public static final class SafeJsonDescriptorMigrator implements JsonDescriptorMigrator {

        private final Function<JsonNode, JsonNode> migrator;

        public SafeJsonDescriptorMigrator(Function<JsonNode, JsonNode> migrator) {
            this.migrator = migrator;
        }

        @Override
        public String migrate(String descriptorJSON) throws MigrationException {
            try {
                JsonNode descriptor = parseAsSafeJson(descriptorJSON);
                // The node returned by the migrator is serialized, which is not necessarily the
                // parsed input.
                return serializeSafeJsonToString(migrator.apply(descriptor));
            } catch (SolmeRioException e) {
                throw new MigrationException("Error during JSON migration.", e);
            }
        }
    }

    /**
     * Replaces the path and project placeholders inside the JSON with random identifiers and parses the result.
     */
    private static JsonNode parseAsSafeJson(String json) throws JsonSerializationException {
        // For example, "<PROJECT>/<PATH>" becomes the project token, then "/", then the path token
        // before parsing.
        String safeValidJson = json.replace("<PROJECT>", PROJECT_REPLACER)
                .replace("<PATH>", PATH_REPLACER);
        return JsonUtils.deserializeFromJson(safeValidJson);
    }

    /**
     * Serializes the JsonNode from a safe JSON back to a String and re-introduces the path and project placeholders.
     */
    private static String serializeSafeJsonToString(JsonNode jsonNode) throws JsonSerializationException {
        String migratedJson = JsonUtils.serializeToJSONPrettyPrinted(jsonNode);
        // Reversing the substitution restores the original markers. Because the output is
        // pretty-printed, its whitespace can differ from the stored input.
        return migratedJson.replace(PROJECT_REPLACER, "<PROJECT>")
                .replace(PATH_REPLACER, "<PATH>");
    }

    /** Renames an attribute of the given ObjectNode, if present. */
    protected static void renameAttribute(ObjectNode widgetElement, String oldAttribute,
            String newAttribute) {
        if (widgetElement.has(oldAttribute)) {
            // The value is copied to the new name before the old one is removed. Any existing
            // value under newAttribute is overwritten.
            widgetElement.set(newAttribute, widgetElement.get(oldAttribute));
            widgetElement.remove(oldAttribute);
        }
    }
}
