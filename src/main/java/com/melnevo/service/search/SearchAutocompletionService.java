/*
 * Answers autocompletion queries for the search field. A query with a "file:", "rev:" or "issue:"
 * prefix has the prefix removed and asks for only that kind; any other query gathers file,
 * revision and issue suggestions in turn, each later kind asked only for the slots still free. The
 * result is sorted by type and full text, cut to the maximum and grouped by type.
 */
package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.NonNull;

@Path("api/search/autocomplete")
public class SearchAutocompletionService extends SearchServiceBase {

	/** The types of search suggestions */
	@ExportToTypeScript
	public enum ESearchSuggestionType {
		/**
		 * Declaration order sets the sort order of suggestions, and so the order of groups in the
		 * response.
		 */
		FILE,
		TOKEN,
		ISSUE,
		REVISION
	}

	/** A single autocompletion result */
	public record SearchSuggestion(
			@JsonProperty ESearchSuggestionType type,
			@JsonProperty PublicProjectId project,
			@JsonProperty String title,
			@JsonProperty String full
	) implements Comparable<SearchSuggestion> {

		@JsonCreator
		public SearchSuggestion {
		}

		/**
		 * Sorts by type in enum order, then by full text; the project and title are not compared.
		 */
		@Override
		public int compareTo(@NonNull SearchSuggestion o) {
			return Comparator
					.comparing((SearchSuggestion suggestion) -> suggestion.type)
					.thenComparing(suggestion -> suggestion.full)
					.compare(this, o);
		}

		@Override
		public String toString() {
			return full;
		}
	}

	/**
	 * Service that provides autocompletion results for the search field.
	 */
	@GET
	@Operation(summary = "Autocompletion for search field", description = "Service that provides possible completions for a query.", tags = {
			"Project", "Issues"
	})
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	public Map<ESearchSuggestionType, List<SearchSuggestion>> getSearchAutocompletionResults(@Parameter(
			description = "The string/query that should be auto-completed.") @QueryParam("token") String token, @Parameter(
			description = "The project the search should be restricted to.") @QueryParam("project") PublicProjectId project, @Parameter(
			description = "The maximal number of matches to return. Defaults to 10.") @DefaultValue("10") @QueryParam("max_matches") int maxMatches) throws StorageException {
		// Set on the service instance before suggestions are determined, since
		// determineSuggestions takes no project argument.
		this.project = project;

		List<SearchSuggestion> result = determineSuggestions(token, maxMatches);

		// Cut after sorting, so the kept suggestions are the first in type-then-text order.
		if (result.size() > maxMatches) {
			result = result.subList(0, maxMatches);
		}

		// LinkedHashMap keeps the sorted type order as key order; a type with no suggestion gets
		// no key.
		return result.stream().collect(
				Collectors.groupingBy(suggestion -> suggestion.type, LinkedHashMap::new, Collectors.toList()));
	}

	/** Determines the suggestions depending on what the user entered */
	private List<SearchSuggestion> determineSuggestions(String searchQuery, int numSuggestions) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		Set<SearchSuggestion> suggestions;
		if (searchQuery.startsWith("file:")) {
			suggestions = determineFileSuggestions(searchQuery.substring("file:".length()), numSuggestions,
					projectIndex,
					true);
		} else if (searchQuery.startsWith("rev:")) {
			suggestions = determineRevisionSuggestions(searchQuery.substring("rev:".length()), numSuggestions,
					projectIndex);
		} else if (searchQuery.startsWith("issue:")) {
			suggestions = determineIssueSuggestions(searchQuery.substring("issue:".length()), numSuggestions,
					projectIndex);
		} else {
			// With a limit of 10 and 7 file hits, revisions are asked for 3. If they return 3,
			// issues are asked for 0; Math.max keeps the request from going below zero.
			suggestions = determineFileSuggestions(searchQuery, numSuggestions, projectIndex, false);
			suggestions.addAll(determineRevisionSuggestions(searchQuery, Math.max(0,
					numSuggestions - suggestions.size()), projectIndex));
			suggestions.addAll(determineIssueSuggestions(searchQuery, Math.max(0,
					numSuggestions - suggestions.size()), projectIndex));

		}
		// Sorted here because the set gives no order; the caller trims and groups this list.
		return CollectionUtils.sort(suggestions);
	}
}
