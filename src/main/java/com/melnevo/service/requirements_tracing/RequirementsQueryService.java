/*
 * Serves requirement queries for one project: running a query, suggesting completions for a token
 * and checking a query. performRequirementQuery builds an aggregation over the current requirement
 * history and lets the inherited performQueryWithErrorHandling turn the query text into IDs. It
 * then loads those IDs, drops missing ones, sorts and pages them, and attaches resolved user
 * aliases. The autocompletion and validation endpoints only forward to inherited helpers. Each
 * endpoint uses the SPEC_ITEM stored-query type and needs VIEW permission on the project from the
 * path.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.wia.SpecItem;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;
import java.util.Objects;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/requirements/query")
public class RequirementsQueryService extends QueryServiceBase {

    /**
     * The returned total is the number of matched IDs, counted before missing objects are dropped
     * and before paging. For example, if the query matches 5 IDs and one of them has no stored
     * requirement, the total stays 5 while at most 4 requirements can be listed.
     */
    @GET
    @Operation(summary = "Perform requirement query",
        description = "Retrieves the size and list of requirements for the query.",
        responses = @ApiResponse(responseCode = "400",
            content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = QueryParserFailure.class)),
            description = "Could not process query."),
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public IssueQueryResult<UserResolvedSpecItem> performRequirementQuery(
            @Parameter(description = "Issue query", required = true,
                allowEmptyValue = true) @QueryParam("query") String query,
            @BeanParam SortAndPaginationOptions parameters) throws StorageException {
        // The query runs on the current state, and its errors turn into the documented 400
        // response.
        HistoryAccessOption currentOption = determineHistoryOption(null);
        // One aggregation serves the query, the lookup by ID and the describer for sorting, so all
        // three read with the same history option.
        WorkItemHistoryIndexAggregation<SpecItem> requirementsHistoryIndex = WorkItemHistoryIndexAggregation
                .forSpecItems(getProjectStorageSystem(), currentOption);
        List<String> requirementIds = performQueryWithErrorHandling(query, requirementsHistoryIndex, currentOption,
                StoredQueryIndex.EStoredQueryType.SPEC_ITEM, serviceInfo);
        // getByIds can yield null entries, which are removed here so that sorting and alias
        // resolution only see real requirements.
        List<SpecItem> requirements = CollectionUtils.filter(requirementsHistoryIndex.getByIds(requirementIds),
                Objects::nonNull);
        // Sorting and paging happen after the query, so the total count below is the query size
        // before paging.
        requirements = IssueFilterUtils.sortAndPaginate(requirements, parameters,
                requirementsHistoryIndex.getDescriber());
        // The alias lookup is created from the global storage system rather than the project one.
        MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(
                UserAliasLookup.createInstance(getGlobalStorageSystem()));
        // Both resolutions are computed from the paged list, so only the requirements on the
        // returned page get their users resolved.
        List<UserResolvedSpecItem> userResolvedRequirements = UserResolvedSpecItem.of(requirements,
                userAliasResolver.resolveIssues(requirements), userAliasResolver.resolveSpecItems(requirements));

        // The next start index comes from the paging options, not from the size of the result
        // list.
        return IssueQueryResult.of(requirementIds.size(), userResolvedRequirements, parameters.getNextStartIndex());
    }

    @GET
    @Path("autocomplete")
    @Operation(summary = "Get autocompletion suggestions",
        description = "Retrieves a list of autocompletion suggestions for the given query",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public AutocompletionResult getAutocompletionSuggestions(
            @Parameter(description = "Token to generate autocompletion suggestions for", required = true,
                allowEmptyValue = true) @QueryParam("token") String queryTerm) throws StorageException {
        // Suggestions are built from the history index, so requirements that are no longer current
        // can also be suggested.
        SpecItemHistoryIndex historyIndex = openProjectIndex(SpecItemHistoryIndex.class, null);
        // Delegates to the inherited overload with the history index and the SPEC_ITEM query type.
        return getAutocompletionSuggestions(historyIndex, queryTerm, StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
    }

    /**
     * Passes the same SPEC_ITEM query type that performRequirementQuery uses.
     */
    @GET
    @Path("validation")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Validate issue query", description = "Decided whether an issue query is valid",
        tags = "Requirements")
    public boolean isQueryValid(
            @Parameter(description = "Issue query to validate", required = true,
                allowEmptyValue = true) @QueryParam("query") String queryTerm) throws StorageException {
        // Only checks the syntax. No result is computed.
        return validateQuery(queryTerm, StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
    }

}
