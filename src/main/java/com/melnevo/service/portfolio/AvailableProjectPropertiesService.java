/*
 * Answers a GET request with the property keys of the projects behind the matching portfolio
 * entries. Each matching row's property map goes through listedKeys, duplicate keys are dropped
 * and the rest are sorted case-insensitively. With numeric-only set, a key is kept as soon as any
 * single row's value for it parses, because one surviving occurrence is enough to pass distinct.
 */
package com.melnevo.service.portfolio;

import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.portfolio.calc.handler.ProjectPropertyNumberParser;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Lists project property keys for the portfolio dialogs.
 */
@Path("api/portfolio-overviews/available-project-properties")
public class AvailableProjectPropertiesService extends PortfolioServiceBase {

	/**
	 * Lists the distinct property keys of the projects owning a visible portfolio entry the given query selects; with
	 * {@code numericOnly} set, only the keys at least one of those projects gives a value a number can be read from.
	 */
	@GET
	@RequiresNoPermission(description = "No permissions needed; results are filtered to the properties of the "
			+ "portfolio-relevant projects visible to the current user.")
	@Operation(
			summary = "List project property keys for the portfolio dialogs",
			description = "Returns the distinct project property keys of the projects owning a visible portfolio "
					+ "entry the given query selects. Optionally restricted to the keys at least one of those "
					+ "projects gives a numeric value for.",
			tags = {"Portfolio Overviews"})
	public List<String> listAvailableProjectProperties(
			@Parameter(description = "If set, only properties that at least one of the projects gives a value a "
					+ "number can be read from are returned.")
			@QueryParam("numeric-only") @DefaultValue("false") boolean numericOnly,
			@Parameter(description = "Portfolio entry query the returned list is derived from. An empty query selects "
					+ "every visible entry, and so does one that cannot be parsed.")
			@QueryParam("query") @DefaultValue("") String query) throws StorageException {
		// Rows of the same project each add their keys again, and distinct removes the repeats
		// before sorting. Keys that differ only in case, such as "Team" and "team", both stay and
		// sort next to each other in the order they were met.
		return collectMatchingEntryRows(query).stream()
				.flatMap(row -> listedKeys(row.projectProperties(), numericOnly))
				.distinct()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toList();
	}

	/**
	 * Picks the keys to list for one row's properties. An empty map yields no keys.
	 */
	private static Stream<String> listedKeys(Map<String, String> projectProperties,
			boolean numericOnly) {
		if (!numericOnly) {
			return projectProperties.keySet().stream();
		}
		// A property counts as numeric when the parser gives a non-null result for its value. A
		// key whose value parses in one project but not in another is still listed, since the
		// other row simply adds nothing.
		return projectProperties.entrySet().stream()
				.filter(property -> ProjectPropertyNumberParser.parse(property.getValue()) != null)
				.map(Map.Entry::getKey);
	}

}
