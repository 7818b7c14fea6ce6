package org.solmerio.engine.index.dependencies.hana_view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Collection of utility methods to work with Hana Views
 */
public abstract class HanaViewDependenciesUtils {
	
	/**
	 * For src/my.package/my_view.hdbview the groups are path src/my.package/, name my_view and
	 * type hdbview.
	 */
	private static final Pattern UNIFORM_PATH_PATTERN = Pattern.compile("(?<path>.*/)(?<name>[^/]+)\\.(?<type>[^/.]+)$");
	/**
	 * Needs a leading slash and exactly three segments. /my.package/Views/my_view gives path
	 * my.package/ and typeAndName Views/my_view.
	 */
	private static final Pattern RESOURCE_URI_VIEW_PATTERN = Pattern.compile("/(?<path>[^/]+/)(?<typeAndName>[^/]+/[^/]+)");
	/**
	 * Drops any prefix up to a run of $ and any trailing $. The path ends at the first ::, so
	 * a$$pkg::T$ gives path pkg and name T.
	 */
	private static final Pattern TABLE_ID_PATTERN = Pattern.compile("^(.*\\$+)?(?<path>.*?)::(?<name>.*?)\\$*$");

	/**
	 * Transforms a view resource URI to a type name. Example:
	 * <code>/my.package/Views/my_view</code>
	 * to <code>my.package.Views.my_view</code>. Resource URIs in table id
	 * notation are converted according to their resource URI type.
	 *
	 * @throws SolmeRioException if <code>resourceUri</code> doesn't match
	 *                         <code>RESOURCE_URI_VIEW_PATTERN</code> or
	 *                         <code>TABLE_ID_PATTERN</code>
	 *
	 */
	static String resourceUriToTypeName(String resourceUri, String resourceUriType) throws SolmeRioException {
		Matcher resourceUriViewPattern = RESOURCE_URI_VIEW_PATTERN.matcher(resourceUri);
		if (resourceUriViewPattern.matches()) {
			return resourceUriViewPattern.group("path").replace('/', '.')
					+ resourceUriViewPattern.group("typeAndName").replace('/', '.');
		}

		Matcher tableIdPattern = TABLE_ID_PATTERN.matcher(resourceUri);
		if (tableIdPattern.matches()) {
			// The table id form is resolved only for table functions; other types throw
			// IllegalArgumentException.
			String type = HanaDependencyExtractionHandler.convertTypeForTableFunctions(resourceUriType);
			// For example, path my/pkg and name f give my.pkg.hdbtablefunctions.f.
			return tableIdPattern.group("path").replace('/', '.') + type
					+ tableIdPattern.group("name");
		}

		throw new SolmeRioException("Cannot create dependency, resource URI " + resourceUri
				+ " does not match " + RESOURCE_URI_VIEW_PATTERN.pattern() + " or " + TABLE_ID_PATTERN.pattern());
	}

	/**
	 * Transforms a uniform path for a Hana View to a type name.
	 * Example:
	 * <code>src/my.package/my_view.hdbview</code>
	 * to <code>src.my.package.hdbviews.my_view</code>
	 *
	 * @param uniformPath must match <code>UNIFORM_PATH_PATTERN</code>
	 */
	public static String uniformPathToTypeName(String uniformPath) throws SolmeRioException {
		Matcher uniformPathMatcher = UNIFORM_PATH_PATTERN.matcher(uniformPath);
		if (!uniformPathMatcher.matches()) {
			throw new SolmeRioException("Cannot create dependency, uniform path " + uniformPath
					+ " does not match " + UNIFORM_PATH_PATTERN.pattern());
		}
		// The file type is pluralised: hdbview becomes hdbviews.
		return uniformPathMatcher.group("path").replace('/', '.')
				+ uniformPathMatcher.group("type") + "s." + uniformPathMatcher.group("name");
	}

	/**
	 * Transforms a table id to a type name, eg
	 * <code>my.package::Tables.my_table</code> to
	 * <code>my.package.Tables.my_table</code>. If the table id does not match the
	 * <code>TABLE_ID_PATTERN</code>, e.g. if it is the name of a standard
	 * table, returns the table id itself if <code>includeStandardTables</code>
	 * is set and <code>null</code> otherwise.
	 */
	static String tableIdToTypeName(String tableId, boolean includeStandardTables) {
		Matcher tableIdMatcher = TABLE_ID_PATTERN.matcher(tableId);
		// Ids without :: never match.
		if (!tableIdMatcher.matches()) {
			if (includeStandardTables) {
				// standard tables don't have a namespace
				return tableId;
			}
			return null;
		}
		return tableIdMatcher.group("path").replace('/', '.') + '.' + tableIdMatcher.group("name");
	}

}
