package com.melnevo.service.requirements_tracing;

import com.melnevo.index.issue_reference.RequirementCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.model.UserResolvedRequirement;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.IssueQueryServiceBase;
import com.melnevo.service.issues.IssueServiceQueryOptions;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksResolvedRequirement;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedRequirementLinksResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/requirements")
public class RequirementsService extends IssueQueryServiceBase {

    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get requirement",
        description = "Get requirement identified by given ID",
        tags = "Requirements",
        responses = @ApiResponse(responseCode = "404", description = "Requirement with given ID does not exist"))
    @Path("{id}")
    public ImportedLinksResolvedRequirement getRequirement(
            @Parameter(description = "ID of the requirement to fetch") @PathParam("id") String reqId)
            throws StorageException {
        // The lookup uses the current requirements index.
        RequirementsIndex requirementsIndex = openProjectIndex(RequirementsIndex.class, null);
        Requirement requirement = requirementsIndex.getRequirement(reqId);
        if (requirement == null) {
            // When an ID is missing, the usual cause is the connector configuration, and the 404
            // message points there.
            throw new NotFoundException("The issue with ID " + reqId
                    + " has not been imported to Melnevo. Please check the connector configuration.");
        }
        // User aliases are resolved first, and links to other imported requirements are resolved
        // afterwards.
        return ImportedRequirementLinksResolver.resolve(requirementsIndex, new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()))
            .resolveRequirement(requirement));
    }

    @GET
    @Operation(summary = "Get requirement details",
        description = "Retrieves requirement details by their IDs.",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("details")
    public List<UserResolvedRequirement> getRequirementsDetails(
            @QueryParam("requirements-ids") List<String> requirementIds) throws StorageException {
        // The values come back in the order of the requested IDs. Entries for unknown IDs depend
        // on how getValues handles them.
        RequirementsIndex requirementsIndex = openProjectIndex(RequirementsIndex.class, null);
        List<Requirement> requirements = requirementsIndex.getValues(requirementIds);
        return new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()))
            .resolveRequirements(requirements);
    }

    @GET
    @Operation(summary = "Get requirements count",
        description = "Fetches the count of requirement items for the given project",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("count")
    public int getRequirementsCount() throws StorageException {
        RequirementsIndex requirementsIndex = openProjectIndex(RequirementsIndex.class, null);
        // Counts every stored key without loading the requirements.
        return requirementsIndex.getAllKeys().size();
    }

    @GET
    @Operation(summary = "Get requirements",
        description = "Retrieves the available requirements filtered by given parameters.",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<Requirement> getRequirementsByIdAndSorted(@BeanParam IssueServiceQueryOptions parameters)
            throws StorageException {
        // Every requirement is loaded before filtering, so the cost grows with the project size.
        List<Requirement> requirements = openProjectIndex(RequirementsIndex.class, null).getAllEntries()
            .extractSecondList();
        return IssueFilterUtils.applyFilters(requirements, parameters);
    }

    @GET
    @Operation(summary = "Get requirement code references",
        description = "Retrieves all requirement code references for the given requirement ID. If there is no requirement code reference, it returns an empty list.",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("{id}/code-references")
    public List<RequirementCodeReference> getCodeReferences(
            @Parameter(description = "ID of the requirement to fetch") @PathParam("id") String requirementId,
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The parameter t selects the commit, or uses the head when it is missing. Code references
        // are versioned, unlike the requirements themselves.
        HistoryAccessOption historyOption = determineHistoryOption(commit);
        RequirementCodeReferenceIndex requirementCodeReferenceIndex = openProjectIndex(
                RequirementCodeReferenceIndex.class, historyOption);
        ArrayList<RequirementCodeReference> requirementCodeReference = requirementCodeReferenceIndex
                .getValue(requirementId);
        // A requirement without code references returns an empty list rather than 404.
        if (requirementCodeReference == null) {
            return Collections.emptyList();
        }
        return requirementCodeReference;
    }

    @GET
    @Operation(summary = "Get all code references",
        description = "Returns a RequirementCodeMapping for all requirements matching the given query. If the query "
                + "is empty, all known requirements are considered.",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("code-references")
    public RequirementCodeMapping getAllCodeReferences(
            @Parameter(description = "Requirement query", required = true,
                allowEmptyValue = true) @QueryParam("query") String query,
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The requirements are queried in their current state, while the code references below
        // follow the given commit.
        RequirementsIndex requirementsIndex = openProjectIndex(RequirementsIndex.class, null);
        RequirementsHistoryIndex requirementsHistoryIndex = openProjectIndex(RequirementsHistoryIndex.class, null);
        List<String> requirementIds = performQueryWithErrorHandling(query, requirementsIndex,
                requirementsHistoryIndex);

        RequirementCodeReferenceIndex codeReferenceIndex = openProjectIndex(RequirementCodeReferenceIndex.class,
                determineHistoryOption(commit));
        // Both lookups are positional, so index i matches requirementIds.get(i) in all three
        // lists.
        List<ArrayList<RequirementCodeReference>> codeReferences = codeReferenceIndex.getValues(requirementIds);
        List<Requirement> requirements = CollectionUtils.mapWithException(requirementIds,
                requirementsHistoryIndex::getById);

        Map<String, Requirement> requirementById = new HashMap<>();
        Map<String, List<RequirementCodeReference>> referencesByRequirementId = new HashMap<>();

        // IDs with a null entry are left out of the matching map. For example, a requirement with
        // no code references at that commit appears only in requirementById.
        for (int i = 0; i < requirementIds.size(); i++) {
            String requirementId = requirementIds.get(i);
            if (requirements.get(i) != null) {
                requirementById.put(requirementId, requirements.get(i));
            }
            if (codeReferences.get(i) != null) {
                referencesByRequirementId.put(requirementId, codeReferences.get(i));
            }
        }

        return new RequirementCodeMapping(referencesByRequirementId,
                requirementById);
    }

}
