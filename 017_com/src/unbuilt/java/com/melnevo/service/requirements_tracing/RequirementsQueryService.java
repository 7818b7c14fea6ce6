package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.model.UserResolvedRequirement;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.IssueQueryServiceBase;
import com.melnevo.service.issues.IssueServiceQueryOptions;
import com.melnevo.service.issues.MelnevoUserAliasResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/requirements/query")
public class RequirementsQueryService extends IssueQueryServiceBase {

    @GET
    @Operation(summary = "Perform requirement query",
        description = "Retrieves the size and list of requirements for the query.",
        responses = @ApiResponse(responseCode = "400",
            content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = QueryParserFailure.class)),
            description = "Could not process query."),
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public IssueQueryResult performRequirementQuery(
            @Parameter(description = "Issue query", required = true,
                allowEmptyValue = true) @QueryParam("query") String query,
            @BeanParam IssueServiceQueryOptions parameters) throws StorageException {
        // Both indexes are opened without a history option. The query runs on the current state,
        // and its errors turn into the documented 400 response.
        RequirementsIndex requirementsIndex = openProjectIndex(RequirementsIndex.class, null);
        RequirementsHistoryIndex requirementsHistoryIndex = openProjectIndex(RequirementsHistoryIndex.class, null);
        List<String> requirementIds = performQueryWithErrorHandling(query, requirementsIndex,
                requirementsHistoryIndex);
        // The list is looked up by position, so requirements.get(i) matches requirementIds.get(i)
        // until filtering changes the list.
        List<Requirement> requirements = CollectionUtils.mapWithException(requirementIds,
                requirementsHistoryIndex::getById);
        // Filtering and paging happen after the query, so the total count below is the query size
        // before filtering.
        requirements = IssueFilterUtils.applyFilters(requirements, parameters);
        MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(
                UserAliasLookup.createInstance(getGlobalStorageSystem()));
        List<UserResolvedRequirement> userResolvedRequirements = userAliasResolver
                .resolveRequirements(requirements);

        // System.nanoTime() is taken here and handed to getQueryTime.
        return IssueQueryResult.ofRequirements(requirementIds.size(), userResolvedRequirements,
                getQueryTime(System.nanoTime()));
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
        RequirementsHistoryIndex historyIndex = openProjectIndex(RequirementsHistoryIndex.class, null);
        return getAutocompletionSuggestions(historyIndex, queryTerm);
    }

    @GET
    @Path("validation")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Validate issue query", description = "Decided whether an issue query is valid",
        tags = "Requirements")
    public boolean isQueryValid(
            @Parameter(description = "Issue query to validate", required = true,
                allowEmptyValue = true) @QueryParam("query") String queryTerm) throws StorageException {
        // Only checks the syntax. No result is computed.
        return validateQuery(queryTerm);
    }

}
