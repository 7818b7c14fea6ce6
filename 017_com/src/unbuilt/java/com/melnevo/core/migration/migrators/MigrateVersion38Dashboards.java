/*
 * Rewrites dashboard descriptor JSON for storage version 38 so that Python comment completeness
 * filters use the standard Comment Completeness name. For each object widget, the entries of its
 * Filters.filters array are scanned. A standard filter is derived from the first Python filter and
 * appended when no standard one is present, and then that first Python filter is removed. Parse
 * failures surface as MigrationException, and migrateXml applies the same rewrite to descriptors
 * embedded in XML.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

public class MigrateVersion38Dashboards extends DashboardMigratorBase {

    /**
     * Note the lowercase "completeness". endsWith is case-sensitive, so this never matches a name
     * ending in "Comment Completeness".
     */
    private static final String PYTHON_COMMENT_COMPLETENESS_FILTER_NAME = "Python Comment" +
            " completeness";

    /** Constructor */
    public MigrateVersion38Dashboards() {
        super(true);
    }

    @Override
    public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
        return migratePythonCommentAnalysis(descriptorJSON);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V38;
    }

    public static String migratePythonCommentAnalysis(String descriptorJSON) throws MigrationException {
        try {
            JsonNode rootElement = JsonUtils.deserializeFromJson(descriptorJSON);
            ArrayNode widgets = (ArrayNode) rootElement.get("widgets");
            // Without a widgets entry the original text is returned unchanged, not re-serialized.
            if (widgets == null) {
                return descriptorJSON;
            }
            for (JsonNode widgetElement : widgets) {
                if (widgetElement.isObject()) {
                    processFiltersOfWidget((ObjectNode) widgetElement);
                }
            }

            return rootElement.toString();
        } catch (SolmeRioException e) {
            throw new MigrationException(e);
        }
    }

    private static void processFiltersOfWidget(ObjectNode widget) {
        JsonNode filters = widget.get("Filters");
        // Widgets without an object-valued Filters entry, or without a filters array inside it,
        // are left untouched.
        if (filters == null || !filters.isObject()) {
            return;
        }
        JsonNode filterItems = filters.get("filters");
        if (filterItems == null || !filterItems.isArray()) {
            return;
        }
        ArrayNode filterArray = (ArrayNode) filterItems;
        if (filterArray.size() > 0) {
            processFilterItems(filterArray);
        }
    }

    private static void processFilterItems(ArrayNode filterItems) {
        JsonNode standardCommentAnalysisFilter = null;
        JsonNode pythonCommentAnalysisFilter = null;

        // Only the first match of each kind is kept. asText yields an empty string for container
        // nodes, so those entries never match.
        for (JsonNode nextFilter : filterItems) {
            String filterName = nextFilter.asText();
            if (standardCommentAnalysisFilter == null && filterName.endsWith("Comment Completeness")) {
                standardCommentAnalysisFilter = nextFilter;
            }
            if (pythonCommentAnalysisFilter == null && filterName.endsWith(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME)) {
                pythonCommentAnalysisFilter = nextFilter;
            }
        }


        // For example, "X Python Comment completeness" yields "X Comment Completeness", which is
        // appended to the end of the array.
        if (standardCommentAnalysisFilter == null && pythonCommentAnalysisFilter != null) {
            // only the Python comment completeness filter is present, so add the standard filter derived from it
            String newFilter =
                    pythonCommentAnalysisFilter.asText()
                            .replace(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME, "Comment Completeness");
            filterItems.add(newFilter);
        }

        // Removal is by identity via indexOf, so only the first Python filter goes; any later
        // duplicates stay. Because the new filter was appended at the end, the earlier index is
        // not shifted.
        if (pythonCommentAnalysisFilter != null) {
            // remove the old filter
            filterItems.remove(indexOf(filterItems, pythonCommentAnalysisFilter));
        }
    }

    private static int indexOf(ArrayNode arrayNode, JsonNode jsonNode) {
        int i = 0;
        for (JsonNode nextFilter : arrayNode) {
            if (nextFilter == jsonNode) {
                return i;
            }
            i++;
        }
        // Not reached from processFilterItems, since the searched node was taken from the same
        // array and the array has only been appended to.
        return -1;
    }

    /**
     * Applies the same filter rewrite to dashboard descriptors embedded in XML through the base
     * class helper.
     */
    public static String migrateXml(String xml) throws MigrationException {
        return migrateDescriptorJSONContent(xml, MigrateVersion38Dashboards::migratePythonCommentAnalysis);
    }

}
