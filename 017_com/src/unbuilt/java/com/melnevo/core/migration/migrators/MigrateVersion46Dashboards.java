/*
 * Renames three widget parameter keys in a dashboard descriptor's JSON text by string replacement,
 * tied to storage version 46. migrateDescriptorJSON only delegates to the public static
 * replaceParameterNames, so other code can call the replacement directly.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;

/** Update names of parameters in dashboards. */
public class MigrateVersion46Dashboards extends DashboardMigratorBase {

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceParameterNames(descriptorJSON);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V46;
	}

	/** Replaces the parameter names. */
	public static String replaceParameterNames(String descriptorJSON) {
		// replaceAll reads its first argument as a regex, but these patterns have no special
		// characters. Because the quote and colon are part of each pattern, only JSON keys match,
		// not values that merely contain the words.
		descriptorJSON = descriptorJSON.replaceAll("\"Focus on changes\":", "\"Hide unchanged methods\":");
		descriptorJSON = descriptorJSON.replaceAll("\"Show only percent trend\":", "\"Show percent trend\":");
		descriptorJSON = descriptorJSON.replaceAll("\"Execution only\":", "\"Show execution\":");
		return descriptorJSON;
	}
}
