/*
 * Reads a project's requirements and the code that references them. The requirement endpoints open
 * SpecItemHistoryIndex with a null history option, and the detail endpoints enrich the loaded
 * requirements with user aliases resolved through a lookup built on the global storage. The
 * code-reference endpoints instead open SpecItemCodeReferenceIndex at the commit named by the t
 * parameter. getAllCodeReferences joins the two: it runs a requirement query through the inherited
 * performQueryWithErrorHandling, reads references and requirements for the resulting IDs in two
 * positional lookups and pairs them into a RequirementCodeMapping. Every endpoint needs VIEW
 * permission on the project from the path.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolvedSpecItem;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedSpecItemLinksResolver;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/requirements")
public class RequirementsService extends QueryServiceBase {

    /**
     * The single requirement is wrapped in a list because the alias resolvers, the link resolver
     * and ImportedLinksAndTypeResolvedSpecItem.of all take lists, and getFirst then takes back its
     * one entry.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get requirement",
        description = "Get requirement identified by given ID",
        tags = "Requirements",
        responses = @ApiResponse(responseCode = "404", description = "Requirement with given ID does not exist"))
    @Path("{id}")
    public ImportedLinksAndTypeResolvedSpecItem getRequirement(
            @Parameter(description = "ID of the requirement to fetch") @PathParam("id") String reqId)
            throws StorageException {
        // The lookup uses the current requirements index.
        SpecItemHistoryIndex requirementsIndex = openProjectIndex(SpecItemHistoryIndex.class, null);
        // A null result for an unknown ID is what triggers the 404 below.
        SpecItem requirement = requirementsIndex.getById(reqId);
        if (requirement == null) {
            // When an ID is missing, the usual cause is the connector configuration, and the 404
            // message points there.
            throw new NotFoundException("The issue with ID " + reqId
                    + " has not been imported to Melnevo. Please check the connector configuration.");
        }
        // User aliases are resolved first, and links to other imported requirements are resolved
        // afterwards.
        List<SpecItem> requirements = List.of(requirement);
        MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(
                UserAliasLookup.createInstance(getGlobalStorageSystem()));
        // The link resolver receives a lookup function that converts each linked MelnevoIssueId to
        // its internal ID and reads those from the same index, with Long.MAX_VALUE as the second
        // getByIds argument, as in getRequirementsDetails.
        return ImportedLinksAndTypeResolvedSpecItem.of(requirements, userAliasResolver.resolveIssues(requirements),
                userAliasResolver.resolveSpecItems(requirements), ImportedSpecItemLinksResolver.resolve(
                        ids -> requirementsIndex.getByIds(CollectionUtils.map(ids, MelnevoIssueId::getInternalId),
                                Long.MAX_VALUE), requirements)).getFirst();
    }

    /**
     * Repeated query parameters build the ID list, so requirements-ids=A&requirements-ids=B asks
     * for A and B.
     */
    @GET
    @Operation(summary = "Get requirement details",
        description = "Retrieves requirement details by their IDs.",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("details")
    public List<UserResolvedSpecItem> getRequirementsDetails(
            @QueryParam("requirements-ids") List<String> requirementIds) throws StorageException {
        // The values come back in the order of the requested IDs; unknown IDs are left out.
        SpecItemHistoryIndex requirementsIndex = openProjectIndex(SpecItemHistoryIndex.class, null);
        // This is the same two-argument getByIds call that the link lookup in getRequirement uses.
        List<SpecItem> requirements = requirementsIndex.getByIds(requirementIds, Long.MAX_VALUE);
        MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(
                UserAliasLookup.createInstance(getGlobalStorageSystem()));
        // Both alias resolutions are computed from the same list that is passed first.
        return UserResolvedSpecItem.of(requirements, userAliasResolver.resolveIssues(requirements),
                userAliasResolver.resolveSpecItems(requirements));
    }

    /**
     * The count comes from the ID set of the index opened with a null history option, the same
     * index the other requirement endpoints read.
     */
    @GET
    @Operation(summary = "Get requirements count",
        description = "Fetches the count of requirement items for the given project",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("count")
    public int getRequirementsCount() throws StorageException {
        SpecItemHistoryIndex requirementsIndex = openProjectIndex(SpecItemHistoryIndex.class, null);
        // Counts every current ID without loading the requirements.
        return requirementsIndex.getAllIds().size();
    }

    @GET
    @Operation(summary = "Get requirements",
        description = "Retrieves the available requirements filtered by given parameters.",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<SpecItem> getRequirementsByIdAndSorted(@BeanParam SortAndPaginationOptions parameters)
            throws StorageException {
        // Every requirement is loaded before filtering, so the cost grows with the project size.
        List<SpecItem> requirements = openProjectIndex(SpecItemHistoryIndex.class, null).getAllObjects();
        // Sorting uses the static DESCRIBER of SpecItemHistoryIndex, while the query service takes
        // the describer from its aggregation.
        return IssueFilterUtils.sortAndPaginate(requirements, parameters, SpecItemHistoryIndex.DESCRIBER);
    }

    /**
     * Only the code-reference index is read and the requirement index is not, so the ID is never
     * checked against the stored requirements.
     */
    @GET
    @Operation(summary = "Get requirement code references",
        description = "Retrieves all requirement code references for the given requirement ID. If there is no requirement code reference, it returns an empty list.",
        tags = "Requirements")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("{id}/code-references")
    public List<SpecItemCodeReference> getCodeReferences(
            @Parameter(description = "ID of the requirement to fetch") @PathParam("id") String requirementId,
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The parameter t selects the commit, or uses the head when it is missing. Code references
        // are versioned, unlike the requirements themselves.
        HistoryAccessOption historyOption = determineHistoryOption(commit);
        SpecItemCodeReferenceIndex requirementCodeReferenceIndex = openProjectIndex(
                SpecItemCodeReferenceIndex.class, historyOption);
        // getValue yields the stored list for the ID, or null when the index has no entry for it.
        ArrayList<SpecItemCodeReference> requirementCodeReference = requirementCodeReferenceIndex
                .getValue(requirementId);
        // A requirement without code references returns an empty list rather than 404.
        if (requirementCodeReference == null) {
            // Collections.emptyList is immutable, so callers get a read-only list in this case.
            return Collections.emptyList();
        }
        return requirementCodeReference;
    }

    /**
     * The result maps are keyed by the IDs the query returns, so a requirement outside the query
     * result has no entry even if it has code references.
     */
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
        HistoryAccessOption currentOption = determineHistoryOption(null);
        WorkItemHistoryIndexAggregation<SpecItem> requirementsHistoryIndex = WorkItemHistoryIndexAggregation
                .forSpecItems(getProjectStorageSystem(), currentOption);
        // The query text is turned into requirement IDs by the inherited helper, which also
        // receives serviceInfo and the SPEC_ITEM type.
        List<String> requirementIds = performQueryWithErrorHandling(query, requirementsHistoryIndex, currentOption,
                StoredQueryIndex.EStoredQueryType.SPEC_ITEM, serviceInfo);

        // The history option is determined a second time, now from t; with no t,
        // determineHistoryOption gets null, the same argument that produced currentOption.
        SpecItemCodeReferenceIndex codeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
                determineHistoryOption(commit));
        // Both lookups are positional, so index i matches requirementIds.get(i) in all three
        // lists.
        List<ArrayList<SpecItemCodeReference>> codeReferences = codeReferenceIndex.getValues(requirementIds);
        // This getByIds overload takes only the IDs, unlike the two-argument call used on
        // SpecItemHistoryIndex elsewhere.
        List<SpecItem> requirements = requirementsHistoryIndex.getByIds(requirementIds);

        // Worked case: with IDs [R1, R2, R3], where R1 has a requirement and references, R2 only
        // references and R3 neither, requirementById gets R1 and referencesByRequirementId gets R1
        // and R2.
        Map<String, SpecItem> requirementById = new HashMap<>();
        Map<String, List<SpecItemCodeReference>> referencesByRequirementId = new HashMap<>();

        // IDs with a null entry are left out of the matching map. For example, a requirement with
        // no code references at that commit appears only in requirementById.
        for (int i = 0; i < requirementIds.size(); i++) {
            String requirementId = requirementIds.get(i);
            // A null requirement is skipped but its references can still be stored, so
            // referencesByRequirementId may hold IDs that are absent from requirementById.
            if (requirements.get(i) != null) {
                requirementById.put(requirementId, requirements.get(i));
            }
            if (codeReferences.get(i) != null) {
                referencesByRequirementId.put(requirementId, codeReferences.get(i));
            }
        }

        // The references map goes first, matching the parameter order of the
        // RequirementCodeMapping constructor.
        return new RequirementCodeMapping(referencesByRequirementId,
                requirementById);
    }

}
