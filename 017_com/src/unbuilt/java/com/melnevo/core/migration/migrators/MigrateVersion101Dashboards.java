package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * An {@link IStoreMigrator} for the {@link EStorageSystemVersion#STORAGE_SYSTEM_V101} storage system. This migrates
 * the test paths in the dashboard widget descriptors ({@code -test-/...}) to test execution paths
 * ({@code -test-execution-/...}).
 */
@ThreadSafe
public class MigrateVersion101Dashboards extends DashboardMigratorBase {

	private static final String TEST_PREFIX = "-test-/";

	private static final String TEST_EXECUTION_PREFIX = "-test-execution-/";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion101Dashboards::repairTestPathsParameter)
				.migrate(descriptorJSON);
	}

	/**
	 * Repairs the widget parameter of 'run test' widgets. Migrates the name of the {@code Stored Test Query} parameter
	 * to {@code Stored Test Queries} and migrates {@code Path} and {@code Additional paths} parameters values by
	 * {@link #convertTestToTestExecution(String) converting test paths to test execution paths}
	 */
	@VisibleForTesting
	public static ObjectNode repairTestPathsParameter(ObjectNode widget) {
		renameAttribute(widget, "Stored Test Query", "Stored Test Queries");

		// Casts assume the widget parameters have these JSON shapes; a parameter of another node
		// type would fail the cast.
		ObjectNode pathParameter = (ObjectNode) widget.get("Path");
		if (pathParameter != null) {
			repairTestPath(pathParameter);
		}

		ArrayNode additionalPathsParameter = (ArrayNode) widget.get("Additional paths");
		if (additionalPathsParameter != null) {
			for (int i = 0; i < additionalPathsParameter.size(); i++) {
				ObjectNode additionalPath = (ObjectNode) additionalPathsParameter.get(i);
				// Each entry of "Additional paths" holds its path object under "path", which
				// itself has the "path" text field that repairTestPath rewrites.
				repairTestPath((ObjectNode) additionalPath.get("path"));
			}
		}
		return widget;
	}

	/** Replaces a test path in the {@code path} field of the given node with the matching test execution path. */
	private static void repairTestPath(ObjectNode additionalPath) {
		JsonNode pathParameter = additionalPath.get("path");
		// Non-text values and paths without the test prefix are left untouched.
		if (pathParameter instanceof TextNode && pathParameter.asText().startsWith(TEST_PREFIX)) {
			String path = convertTestToTestExecution(pathParameter.asText());
			additionalPath.set("path", JsonNodeFactory.instance.textNode(path));
		}
	}

	/**
	 * To migrate test paths to test execution paths which just result in changing the prefix from
	 * {@code -test-/<file>/<test>} to {@code -test-execution-/<test>}, except for paths that only refer to the test
	 * root itself, these are replaced by the test execution root.
	 */
	public static String convertTestToTestExecution(String uniformPath) {
		// The bare root "-test-" (without its trailing separator) maps to the test execution root
		// instead of getting a prefixed path.
		if (TEST_PREFIX.equals(uniformPath + UniformPathUtils.SEPARATOR)) {
			return "-test-execution-";
		}

		String testUniformPathWithoutPrefix = StringUtils.stripPrefix(uniformPath, TEST_PREFIX);

		// For C++/Python, uniform test paths are of the form <file>/<context>/<test-case>, but the test execution path
		// should be of the form <file>/<test-case>
		testUniformPathWithoutPrefix = testUniformPathWithoutPrefix.replaceFirst(".*\\.(c|cpp|py)/", "");

		return TEST_EXECUTION_PREFIX + testUniformPathWithoutPrefix;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V101;
	}
}
