/*
 * Repairs malformed dashboard descriptor JSON text with regular expressions, then parses it and
 * replaces the "Metrics" entry of each metrics-table widget with a list of metric groups.
 * migrateDescriptorJSON runs the text repairs first and then hands the result to
 * updateMetricsFilterConfiguration, which edits the parsed tree in place and serializes it again.
 * updateMetricsFilterConfigurationFromXML reaches the same tree update through the base class's
 * content extraction, without the text repairs. Widgets with a default threshold configuration get
 * a single "Default Metrics" group, and all other metrics-table widgets end up with a null
 * "Metrics" value.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import com.melnevo.core.migration.store.EStorageSystemVersion;

/**
 * Migrates all dashboards for {@link EStorageSystemVersion#STORAGE_SYSTEM_V30}.
 * <ul>
 * <li>Metric tables updated to include the new "Metrics" group structure</li>
 * </ul>
 *
 */
public class MigrateVersion30Dashboards extends DashboardMigratorBase {

    public MigrateVersion30Dashboards() {
        super(true);
    }

    /**
     * The three text repairs must run before parsing because the parser would reject the broken
     * input; for example "[1,2,]" becomes "[1,2]", "\"k\": abc\",\n" becomes "\"k\":\"abc\",\n",
     * and an empty assessmentFilters list followed directly by "},{" and the next "widget-id" gets
     * an extra "}", indented with the first captured whitespace.
     */
    @Override
    public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
        // Removes occurrences of commas that are trailing a key-value pair or
        // element
        String fixedJson = descriptorJSON.replaceAll(",([,\\]\\}])", "$1");
        // Adds missing opening quote to values that only have a closing quote
        fixedJson = fixedJson.replaceAll("\": *([^\\[\\{\\]\\}\\n\\\" ]*)\",\n", "\":\"$1\",\n");
        // Fixes json descriptors that have empty lists for assessment filters
        // and that are missing a closing brace
        fixedJson = fixedJson.replaceAll("\"assessmentFilters\": \\[\\](\\s*)\\},(\\s*)\\{(\\s*)\"widget-id\":",
                "\"assessmentFilters\": []$1}$1},$2{$3\"widget-id\":");
        return updateMetricsFilterConfiguration(fixedJson);
    }

    private static String updateMetricsFilterConfiguration(String json) throws MigrationException {
        // Inserts a missing comma when a closing quote is followed only by whitespace and the
        // "hiddenInWidgetTitle" key, so "\"x\" \"hiddenInWidgetTitle\"" becomes
        // "\"x\",\"hiddenInWidgetTitle\"".
        json = json.replaceAll("\"\\s*\"hiddenInWidgetTitle\"", "\",\"hiddenInWidgetTitle\"");
        JsonNode rootElement;
        try {
            rootElement = JsonUtils.deserializeFromJson(json);
        } catch (JsonSerializationException e) {
            // The whole descriptor text goes into the exception message.
            throw new MigrationException("Failed to deserialize " + json, e);
        }

        // Get widgets from root element
        ArrayNode widgets = (ArrayNode) rootElement.get("widgets");
        // A descriptor without a "widgets" entry is only re-serialized, keeping the text repairs
        // without any widget change.
        if (widgets == null) {
            return rootElement.toString();
        }
        // Iterate over widgets and check if metrics-table widget
        for (JsonNode widgetElement : widgets) {
            if (!isMetricTable(widgetElement)) {
                continue;
            }
            // The widget is changed in place inside rootElement, so the final toString includes
            // the update.
            updateMetricsTableWidgetJson((ObjectNode) widgetElement);
        }

        return rootElement.toString();
    }

    private static void updateMetricsTableWidgetJson(ObjectNode metricsTable) {

        // This stays null for a non-default configuration, so "Metrics" is then set to JSON null.
        ArrayNode updatedMetricsValue = null;
        if (hasDefaultConfiguration(metricsTable)) {
            ObjectNode group = JsonNodeFactory.instance.objectNode();
            group.put("name", "Default Metrics");
            JsonNode metricsJsonObject = metricsTable.get("Metrics");
            // A missing or explicit-null "Metrics" value gives a group with two empty lists rather
            // than the full default list.
            if (metricsJsonObject == null || metricsJsonObject.isNull()) {
                group.set("selectedMetrics", JsonNodeFactory.instance.arrayNode());
                group.set("allMetrics", JsonNodeFactory.instance.arrayNode());
            } else {
                // The old "Metrics" value becomes the selected set, and the fixed default list
                // supplies the available metrics.
                group.set("selectedMetrics", metricsTable.get("Metrics"));
                group.set("allMetrics", getDefaultMetricsAsJsonArray());
            }
            updatedMetricsValue = JsonNodeFactory.instance.arrayNode();
            updatedMetricsValue.add(group);
        }

        metricsTable.set("Metrics", updatedMetricsValue);
        // the value is overwritten, which in case of a non-default configuration removes the configuration
    }

    /**
     * A new array is built on each call, so no two widgets share the same node.
     */
    private static ArrayNode getDefaultMetricsAsJsonArray() {
        ArrayNode allMetrics = JsonNodeFactory.instance.arrayNode();
        allMetrics.add("Files");
        allMetrics.add("Lines of Code");
        allMetrics.add("Source Lines of Code");
        allMetrics.add("File Size Assessment");
        allMetrics.add("Longest Method Length");
        allMetrics.add("Method Length Assessment");
        allMetrics.add("Nesting Depth Assessment");
        allMetrics.add("Last Change Date");
        allMetrics.add("Number of Findings");
        allMetrics.add("Findings Density");
        allMetrics.add("Clone Coverage");
        allMetrics.add("Comment Completeness Assessment");
        allMetrics.add("Line Coverage");
        allMetrics.add("Branch Coverage");
        return allMetrics;
    }

    private static boolean hasDefaultConfiguration(ObjectNode widget) {
        JsonNode thresholdConfigurationName = widget.get("Metric Threshold Configuration");
        if (thresholdConfigurationName == null) {
            // As a side effect, a widget without a threshold configuration gets "Melnevo Default"
            // written into it and is treated as default.
            widget.put("Metric Threshold Configuration", "Melnevo Default");
            return true;
        }
        // Only "Melnevo Default" and "Project Default" match; the match covers the whole string.
        return thresholdConfigurationName.asText().matches("(Melnevo|Project) Default");
    }

    private static boolean isMetricTable(JsonNode widget) {
        // Only an exact "metrics-table" match counts.
        return widget.get("widget-id").asText()
                .equals("metrics-table");
    }

    public static String updateMetricsFilterConfigurationFromXML(String xml) throws MigrationException {
        // This path runs only the "hiddenInWidgetTitle" repair and the tree update, not the three
        // repairs in migrateDescriptorJSON.
        return migrateDescriptorJSONContent(xml, MigrateVersion30Dashboards::updateMetricsFilterConfiguration);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V30;
    }

}
