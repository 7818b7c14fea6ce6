/*
 * Answers spec item queries with the same query engine used for issues, reading spec items through
 * a WorkItemHistoryIndexAggregation at a chosen commit. The main query method turns the query into
 * a list of IDs, loads the items, sorts and pages them, and then enriches the page with resolved
 * user aliases, imported links and code references. The autocomplete, validation and column
 * endpoints reuse inherited helpers with the SPEC_ITEM query type; autocompletion also offers
 * stored issue query names and issue columns for the arguments of the issue query function. Every
 * endpoint needs view permission on the project.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedSpecItemLinksResolver;
import com.melnevo.service.requirements_tracing.references.ReferenceResolvedSpecItem;
import com.melnevo.service.requirements_tracing.references.SpecItemCodeReferenceResolver;
import com.melnevo.wia.SpecItem;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Offers a subset of the REST services for issues to run queries on requirement or test specification 'issues'.
 */
@Path("api/projects/{project}/spec-item-query")
public class SpecItemQueryService extends QueryServiceBase {

	@GET
	@Operation(summary = "Perform spec item query", description = "Retrieves the size and list of spec items for the query.", responses = {
			@ApiResponse(responseCode = "400", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class)), description = "Could not process query.")}, tags = {
			"Specification Items"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult<ReferenceResolvedSpecItem> performSpecItemQuery(
			@Parameter(description = "Spec item query", required = true, allowEmptyValue = true)
			@QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions parameters,
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {

		// The same history option is used for the code reference index and the spec item
		// aggregation, so both reflect the same commit; HEAD reads the spec items as last imported.
		HistoryAccessOption historyAccessOption = determineHistoryOptionReadingHead(unresolvedCommit);
		SpecItemCodeReferenceIndex codeReferenceIndex = openProjectIndex(
				SpecItemCodeReferenceIndex.class,
				historyAccessOption
		);

		WorkItemHistoryIndexAggregation<SpecItem> specItemHistoryIndexAggregation = WorkItemHistoryIndexAggregation.forSpecItems(
				getProjectStorageSystem(),
				historyAccessOption
		);
		// Returns the IDs of all matching spec items before pagination; their count becomes the
		// total reported to the client.
		List<String> specItemIds = performQueryWithErrorHandling(
				query,
				specItemHistoryIndexAggregation,
				historyAccessOption,
				StoredQueryIndex.EStoredQueryType.SPEC_ITEM,
				serviceInfo
		);
		// Any null entries from getByIds are dropped, so the list can be shorter than the ID list
		// while the reported total still counts every matched ID.
		List<SpecItem> specItems = specItemHistoryIndexAggregation.getByIds(specItemIds).stream()
				.filter(Objects::nonNull)
				.toList();
		// Sorting runs on the full list before the page is cut, with the aggregation's describer
		// reading the sort fields.
		specItems = IssueFilterUtils.sortAndPaginate(
				specItems,
				parameters,
				specItemHistoryIndexAggregation.getDescriber()
		);

		MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(UserAliasLookup.createInstance(
				getGlobalStorageSystem()));
		// Only the current page is enriched, so alias, link and code reference lookups grow with
		// the page size rather than the query result; linked spec items are fetched through the
		// same aggregation and thus at the same commit.
		List<ReferenceResolvedSpecItem> referenceResolvedSpecItems = ReferenceResolvedSpecItem.of(
				specItems,
				userAliasResolver.resolveIssues(specItems),
				userAliasResolver.resolveSpecItems(specItems),
				ImportedSpecItemLinksResolver.resolve(specItemHistoryIndexAggregation::getByIssueIds, specItems),
				SpecItemCodeReferenceResolver.resolve(codeReferenceIndex, specItems)
		);

		// Example: 120 matching IDs with a page size of 20 report 120 as the total together with
		// twenty items and the next start index from the options.
		return IssueQueryResult.of(
				specItemIds.size(),
				referenceResolvedSpecItems,
				parameters.getNextStartIndex()
		);
	}

	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion suggestions for the given query.", tags = {
			"Specification Items"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getSpecItemQueryAutocompletionSuggestions(
			@Parameter(description = "Token to generate autocompletion suggestions for", required = true, allowEmptyValue = true)
			@QueryParam("token") String queryTerm,
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// The commit is resolved once and used both for the spec item aggregation and for the
		// issue column suggestions, so all suggestions refer to the same commit.
		CommitDescriptor resolved = resolve(unresolvedCommit);
		return getAutocompletionSuggestions(
				WorkItemHistoryIndexAggregation.forSpecItems(
						getProjectStorageSystem(),
						resolved
				),
				queryTerm,
				StoredQueryIndex.EStoredQueryType.SPEC_ITEM,
				getAdditionalSuggestionsForSpecItemQueryFunctions(resolved)
		);
	}

	/**
	 * Keys pair a token type with a zero-based argument position: when the user completes the
	 * second argument of an issue query function, the entry (ISSUE_QUERY, 1) supplies the issue
	 * column names.
	 */
	private Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> getAdditionalSuggestionsForSpecItemQueryFunctions(
			CommitDescriptor commit) {
		// The lambdas run only when a suggestion is requested, so neither index is opened for
		// other tokens; these read the stored ISSUE queries, not the spec item ones.
		SupplierWithException<List<String>, StorageException> issueQueryFunctionFirstParameterSuggestion = SupplierWithException.memoize(
				() -> StoredQueryIndex.openIndex(getProjectStorageSystem(), StoredQueryIndex.EStoredQueryType.ISSUE)
						.getAllQueryNames()
		);
		// Only the first list of the known issue columns is offered, read at the same commit as
		// the spec items.
		SupplierWithException<List<String>, StorageException> issueQueryFunctionSecondParameterSuggestion = SupplierWithException.memoize(
				() -> WorkItemHistoryIndexAggregation.forIssues(getProjectStorageSystem(), commit)
						.getKnownColumns().getFirstList()
		);

		// Map.ofEntries yields an immutable map and would throw on a duplicate key.
		return Map.ofEntries(
				Map.entry(
						new Pair<>(EQueryTokenType.ISSUE_QUERY, 0),
						issueQueryFunctionFirstParameterSuggestion
				),
				Map.entry(
						new Pair<>(EQueryTokenType.ISSUE_QUERY, 1),
						issueQueryFunctionSecondParameterSuggestion
				)
		);
	}

	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate spec item query", description = "Decided whether an spec item query is valid.", tags = {
			"Specification Items"})
	public boolean isSpecItemQueryValid(
			@Parameter(description = "Spec item query to validate", required = true, allowEmptyValue = true)
			@QueryParam("query") String queryTerm)
			throws StorageException {
		// Checks the query against the spec item query type only; unlike the other endpoints it
		// takes no commit parameter.
		return validateQuery(queryTerm, StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
	}

	@GET
	@Path("columns")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get available column names", description = "Returns the names of all columns that are available for specification item entities.", tags = {
			"Issues"})
	public Map<String, EKeyedObjectType> getKnownSpecItemColumns(
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// Returns every known spec item column name mapped to its value type at the resolved
		// commit.
		return WorkItemHistoryIndexAggregation.forSpecItems(getProjectStorageSystem(), resolve(unresolvedCommit))
				.getKnownColumns().toMap();
	}

}
