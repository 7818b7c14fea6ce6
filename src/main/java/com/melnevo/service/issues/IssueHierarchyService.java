/*
 * Serves a REST endpoint that returns one issue's place in its tree: all descendants of the issue,
 * plus the single chain of ancestors above it, nested into one JSON tree. The issue is looked up
 * in the issue index and, failing that, in the spec item index of a requirements connector branch.
 * Whichever index is used last then serves both the child map and the parent lookups. The subtree
 * is built first from an in-memory map of children by parent ID, and is then wrapped upward one
 * ancestor at a time. Separate visited-ID sets in both directions stop cycles in parent links.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WiaUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** Service for retrieving the parent and child hierarchy of an issue. */
@Path("api/projects/{project}/issues/{issueId}/hierarchy")
public class IssueHierarchyService extends ApiBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns the root of the combined tree, which is the topmost reachable ancestor, or the issue
     * itself when it has no resolvable parent. Answers 404 when neither index holds the issue.
     */
    @GET
    @Operation(summary = "Get issue hierarchy", description = "Retrieves the respective issue hierarchy for the given issue.", tags = "Issues", responses = {
            @ApiResponse(responseCode = "404", description = "The issue with given ID could not be found.") })
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public IssueHierarchy getIssueHierarchy(
            @Parameter(description = "ID of the issue to retrieve the hierarchy for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId)
            throws StorageException {
        IssueIndexBase<?> issueIndex = openProjectIndex(IssueIndex.class, null);
        MelnevoIssue originatingIssue = issueIndex.getIssue(issueId);
        // Spec items of a requirements management tool lie in the spec item index on the connector's branch.
        String specItemBranch = WiaUtils.getWorkItemConnectorBranchName(issueId.getConnectorId());
        // The fallback runs only when the issue index misses and the ID's connector branch is one
        // of the project configuration's requirement management connector branches; otherwise a
        // missing issue goes straight to the 404.
        if (originatingIssue == null && SpecItemIndex.getRequirementManagementConnectorBranches(ProjectConfigurationUtils
                .getProjectConfiguration(getInternalProjectId(), getIndexLayer())).contains(specItemBranch)) {
            // issueIndex is reassigned here, so the children map and the ancestor walk below read
            // the spec item index as well.
            issueIndex = openProjectIndex(SpecItemIndex.class, HistoryAccessOption.readHead(specItemBranch));
            originatingIssue = issueIndex.getIssue(issueId);
        }
        if (originatingIssue == null) {
            throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
        }

        // The whole index is grouped once here, so the recursive descent does map lookups instead
        // of index queries.
        Map<MelnevoIssueId, List<MelnevoIssue>> childrenByParentId = IssueUtils
                .buildChildrenMap(issueIndex);

        IssueHierarchy childHierarchy = buildChildHierarchy(originatingIssue, childrenByParentId);

        return buildParentHierarchy(originatingIssue, issueIndex, childHierarchy);
    }

    /**
     * Recursively builds the subtree below the given issue. Issues already visited are skipped, so
     * a cycle in the parent links does not recurse without end.
     */
    private static IssueHierarchy buildChildHierarchy(MelnevoIssue issue,
            Map<MelnevoIssueId, List<MelnevoIssue>> childrenByParentId) {
        // The start issue is marked first, so a cycle that leads back to it ends there instead of
        // nesting the issue under its own descendants.
        Set<MelnevoIssueId> visited = new HashSet<>();
        visited.add(issue.getId());
        return buildChildHierarchy(issue, childrenByParentId, visited);
    }

    private static IssueHierarchy buildChildHierarchy(MelnevoIssue issue,
            Map<MelnevoIssueId, List<MelnevoIssue>> childrenByParentId, Set<MelnevoIssueId> visited) {
        List<MelnevoIssue> children = childrenByParentId.getOrDefault(issue.getId(), Collections.emptyList());

        // visited.add returns false for an ID already placed, so the filter drops it. The set is
        // shared across the whole depth-first walk, so an issue reachable along two paths appears
        // only under the first one reached, and a cycle ends.
        List<IssueHierarchy> childHierarchies = children.stream().filter(child -> visited.add(child.getId()))
                .map(child -> buildChildHierarchy(child, childrenByParentId, visited)).toList();

        return new IssueHierarchy(issue, childHierarchies);
    }

    private static IssueHierarchy buildParentHierarchy(MelnevoIssue originatingIssue, IssueIndexBase<?> issueIndex,
            IssueHierarchy issueHierarchy) throws StorageException {
        // Each ancestor node gets exactly one child, the node below it, so siblings of ancestors
        // are not part of the result.
        List<MelnevoIssue> parentHierarchy = getParentHierarchy(originatingIssue, issueIndex);
        if (parentHierarchy.isEmpty()) {
            return issueHierarchy;
        }
        // The list runs nearest parent first, and each parent except the topmost wraps the current
        // tree. Example: for C with parent B and grandparent A, the list is [B, A], the loop makes
        // B{C…}, and the return below makes A{B{C…}}.
        for (MelnevoIssue parent : parentHierarchy.subList(0, parentHierarchy.size() - 1)) {
            issueHierarchy = new IssueHierarchy(parent, List.of(issueHierarchy));
        }

        // The path holds only the internal IDs of the ancestors, nearest first, such as the IDs of
        // B then A in the example above. It is set on the root node alone and stays null when
        // there are no ancestors.
        List<String> pathToIssue = parentHierarchy.stream().map(issue -> issue.getId().getInternalId()).toList();
        return new IssueHierarchy(CollectionUtils.getLast(parentHierarchy), List.of(issueHierarchy),
                pathToIssue);
    }

    /**
     * Walks up the parent IDs and returns the ancestors nearest first. The walk stops when an
     * issue has no parent ID, or when a parent ID was already seen (the start issue included). It
     * also stops when the index has no issue for the parent ID, in which case it logs a warning
     * and returns the ancestors found so far.
     */
    private static List<MelnevoIssue> getParentHierarchy(MelnevoIssue issue, IssueIndexBase<?> issueIndex)
            throws StorageException {
        List<MelnevoIssue> parents = new ArrayList<>();
        Set<MelnevoIssueId> visited = new HashSet<>();
        visited.add(issue.getId());
        for (MelnevoIssue current = issue; current.getParentId()
                .isPresent(); /* no update here as we iterate over child with child until underlying parent is empty */) {
            MelnevoIssueId parentId = current.getParentId().get();
            if (!visited.add(parentId)) {
                break;
            }
            MelnevoIssue parent = issueIndex.getIssue(parentId);
            if (parent == null) {
                LOGGER.warn(
                        "Did not find parent issue {} of issue {}. Maybe connection problems during issue retrieval occurred?",
                        parentId, current.getId().getExternalId());
                break;
            }
            parents.add(parent);
            current = parent;
        }
        return parents;
    }

    /**
     * JSON node of the hierarchy, holding the ID, subject and status of one issue with its child
     * nodes. It also holds the ancestor path, which only the root of a tree with ancestors
     * carries.
     */
    static class IssueHierarchy {
        @JsonProperty
        final MelnevoIssueId id;

        @JsonProperty
        private final String subject;

        @JsonProperty
        private final String status;

        @JsonProperty
        private List<IssueHierarchy> children;

        @JsonProperty
        private final @Nullable List<String> pathToIssueOfInterest;

        /**
         * Builds a node without a path; every node except a root with ancestors is made this way.
         */
        private IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children) {
            this(issue, children, null);
        }

        private IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children,
                @Nullable List<String> pathToIssueOfInterest) {
            this.id = issue.getId();
            this.subject = issue.getSubject();
            this.status = issue.getStatus();
            this.children = children;
            this.pathToIssueOfInterest = pathToIssueOfInterest;
        }

        /**
         * Lets Jackson rebuild a node directly from its JSON fields, without an issue object.
         */
        @JsonCreator
        public IssueHierarchy(@JsonProperty MelnevoIssueId id, @JsonProperty String subject,
                @JsonProperty String status, @JsonProperty List<IssueHierarchy> children,
                @JsonProperty @Nullable List<String> pathToIssueOfInterest) {
            this.id = id;
            this.subject = subject;
            this.status = status;
            this.children = children;
            this.pathToIssueOfInterest = pathToIssueOfInterest;
        }
    }
}
