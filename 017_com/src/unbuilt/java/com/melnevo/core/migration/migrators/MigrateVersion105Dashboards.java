/*
 * Rewrites the stored query of requirement-table widgets inside a dashboard descriptor JSON during
 * the storage migration to version 105. SafeJsonWidgetMigrator hands each widget object to a
 * callback. The callback rewrites a widget only when its widget-id matches and its Query text is
 * non-empty, using the same query rewrite that the version 105 spec item query migrator applies.
 * All other widgets pass through unchanged.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the Polarion spec item queries configured in dashboard widgets.
 */
@ThreadSafe
public class MigrateVersion105Dashboards extends DashboardMigratorBase {

	private static final String QUERY_FIELD_NAME = "Query";

	private static final String WIDGET_ID = "requirement-table";

	private static final String WIDGET_ID_FIELD = "widget-id";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V105;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		// Delegates to the static form so that other code can migrate a descriptor without an
		// instance.
		return migrateDescriptor(descriptorJSON);
	}

	/** Migrates the dashboard in order to use different queries for the Polarion spec item queries. */
	public static String migrateDescriptor(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(widgetElement -> {
			if (isSpecItemTableWidget(widgetElement) && hasQueryConfigured(widgetElement)) {
				migrateSpecItemQuery(widgetElement);
			}
			// The node is changed in place, and the same node is handed back whether or not it was
			// rewritten.
			return widgetElement;
		}).migrate(descriptorJSON);
	}

	private static void migrateSpecItemQuery(ObjectNode widgetElement) {
		String oldQuery = widgetElement.get(QUERY_FIELD_NAME).textValue();
		String newQuery = MigrateVersion105PolarionSpecItemQueries.migrateQuery(oldQuery);
		// Overwrites the existing Query entry rather than adding a second field.
		widgetElement.set(QUERY_FIELD_NAME, JsonNodeFactory.instance.textNode(newQuery));
	}

	private static boolean isSpecItemTableWidget(ObjectNode widgetElement) {
		return widgetElement.has(WIDGET_ID_FIELD) && widgetElement.get(WIDGET_ID_FIELD).textValue()
				.equals(WIDGET_ID);
	}

	private static boolean hasQueryConfigured(ObjectNode widgetElement) {
		return widgetElement.has(QUERY_FIELD_NAME) && !StringUtils.isEmpty(
				widgetElement.get(QUERY_FIELD_NAME).textValue());
	}
}
