/*
 * Exposes a REST resource for creating, reading, importing, exporting, deleting and linking review
 * agents, which live as version histories in a global versioned index. Listing endpoints walk
 * every stored history and keep only agents the current user may view. Writes never go through the
 * base class's create or update hooks: they add a new version to the index, and new agents then
 * get owner permissions from the history read back from the index. Project links live in each
 * project's configuration, so linking reads and writes those configurations rather than the agent
 * itself.
 */
package com.melnevo.service.ai.reviewagent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.ai.reviewagent.ReviewAgentUsageInfoWithProjects;
import com.melnevo.index.ai.reviewagent.ReviewAgentUtils;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex.ReviewAgentVersionHistory;
import com.melnevo.migration.version.EReviewAgentVersion;
import com.melnevo.service.ai.AiModelConfiguredDto;
import org.solmerio.engine.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Rest resource to manage review agents. Review agents are {@link ReviewAgent} entries stored
 * in the globally available {@link ReviewAgentVersionedIndex}. They can be linked to projects via
 * the project configuration.
 */
@Path("api/review-agents")
public class ReviewAgentService extends ElementListServiceBase<ReviewAgentVersionHistory> {

	/**
	 * Injected model provider, used only to report whether a chat model can be routed for merge
	 * request reviews.
	 */
	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * @see ReviewAgentSummaryDto
	 */
	@GET
	@Operation(summary = "Get all review agent summaries",
			description = "Retrieves the id and name of all review agents visible to the current user.", tags = "AI")
	@RequiresNoPermission(
			description = "No permissions needed, as the service will only return review agents visible to current user.")
	public List<ReviewAgentSummaryDto> getReviewAgentSummaries() throws StorageException {
		// Ids are fetched from the history list and each current version is loaded only after the
		// permission check, so agents the user cannot view are never read.
		ReviewAgentVersionedIndex versionedIndex = getIndex();
		List<ReviewAgentSummaryDto> summaries = new ArrayList<>();
		for (String reviewAgentId : versionedIndex.getAllReviewAgentHistories().getFirstList()) {
			if (!hasViewPermission(reviewAgentId)) {
				continue;
			}
			ReviewAgent agent = versionedIndex.getCurrentReviewAgent(reviewAgentId, getGlobalStorageSystem());
			// A history whose current version cannot be loaded is dropped from the listing instead
			// of failing the whole request.
			if (agent == null) {
				continue;
			}
			summaries.add(new ReviewAgentSummaryDto(reviewAgentId, agent.getName()));
		}
		// Sorting by name makes the order independent of storage order, e.g. "Style" and "Api"
		// come back as "Api", "Style".
		summaries.sort(Comparator.comparing(ReviewAgentSummaryDto::name));
		return summaries;
	}

	/**
	 * Whether the model routing yields a chat model for {@link EAiTask#MERGE_REQUEST_REVIEW}.
	 */
	@GET
	@Path("model-configured")
	@Operation(
			summary = "Returns whether a chat model is configured for agentic reviews",
			description = "Returns whether the model routing of this Melnevo server could select a chat model for"
					+ " agentic merge request reviews. Review Agents can only be used if so.",
			tags = "AI"
	)
	@RequiresNoPermission(
			description = "No permissions needed, as this only reports whether this server has AI providers and model"
					+ " routing set up, which any user learns from the AI features offered to them."
	)
	public AiModelConfiguredDto isAgenticReviewModelConfigured() {
		// The response pairs the routing result with the task it was checked for, so a client can
		// tell which task the answer refers to.
		return new AiModelConfiguredDto(aiModelProvider.canRouteChatModel(EAiTask.MERGE_REQUEST_REVIEW),
				EAiTask.MERGE_REQUEST_REVIEW);
	}

	/**
	 * @see ReviewAgentUsageInfoWithProjects
	 */
	@GET
	@Path("with-referenced-projects")
	@Operation(summary = "Get review agent usage",
			description = "Returns each review agent visible to the current user, its latest version metadata, and"
					+ " the projects that assign it.", tags = "AI")
	@RequiresNoPermission(
			description = "No permissions needed, as the service only returns review agents visible to the current user.")
	public List<ReviewAgentUsageInfoWithProjects> getReviewAgentUsageInfo() throws StorageException {
		// Built once per request from the project index and the current user's permissions; it
		// holds entries only for agents that some project references.
		Map<String, ReviewAgentUsageInfoWithProjects> agentsByProject = ReviewAgentUtils.getProjectsByAgent(
				getIndexLayer().openProjectIndex(), getPermissions(), getIndexLayer());
		ReviewAgentVersionedIndex versionedIndex = getIndex();
		List<ReviewAgentUsageInfoWithProjects> result = new ArrayList<>();
		// Every visible agent yields exactly one entry, whether or not a project references it.
		for (String reviewAgentId : versionedIndex.getAllReviewAgentHistories().getFirstList()) {
			if (!hasViewPermission(reviewAgentId)) {
				continue;
			}
			// Referenced agents reuse the precomputed entry carrying their projects; the others
			// get usage info built straight from the versioned index.
			if (agentsByProject.containsKey(reviewAgentId)) {
				result.add(agentsByProject.get(reviewAgentId));
				continue;
			}
			result.add(ReviewAgentUtils.buildUsageInfo(reviewAgentId, versionedIndex, getGlobalStorageSystem()));
		}
		return result;
	}

	/**
	 * Service to retrieve a review agent
	 *
	 * @see ReviewAgent
	 */
	@GET
	@Path("{reviewAgentId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "reviewAgentId")
	@Operation(summary = "Get review agent", description = "Retrieves the review agent identified by the given id.",
			tags = "AI", responses = {
			@ApiResponse(responseCode = "404", description = "Review agent with given id does not exist.")
	})
	public ReviewAgent getReviewAgent(@PathParam("reviewAgentId") String reviewAgentId) throws StorageException {
		// The existence check runs first so an unknown id fails there, leaving requireNonNull to
		// guard only a history without a current version.
		getElementWithExistsCheck(reviewAgentId);
		return Objects.requireNonNull(getIndex().getCurrentReviewAgent(reviewAgentId, getGlobalStorageSystem()));
	}

	/**
	 * Streams the current version of a review agent as a file download whose name is the agent
	 * name made filesystem-safe plus ".tsreviewagent", tagged with the current review agent format
	 * version.
	 */
	@GET
	@Path("{reviewAgentId}/export")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "reviewAgentId")
	@Operation(summary = "Exports the review agent", description = "Retrieves the review agent identified by the given id.",
			tags = "AI")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "The review agent as a JSON file download.",
					content = @Content(mediaType = "application/json",
							schema = @Schema(type = "string", format = "binary"))),
			@ApiResponse(responseCode = "404", description = "Review agent with given id does not exist.")
	})
	public Response exportReviewAgent(@PathParam("reviewAgentId") String reviewAgentId) throws StorageException {
		getElementWithExistsCheck(reviewAgentId);
		ReviewAgent reviewAgent =
				Objects.requireNonNull(getIndex().getCurrentReviewAgent(reviewAgentId, getGlobalStorageSystem()));
		String sanitizedFilename =
				FileSystemUtils.toSafeFilename(reviewAgent.getName())
						+ ".tsreviewagent";
		return ResponseUtils.toFileDownload(reviewAgent, EReviewAgentVersion.CURRENT_VERSION, sanitizedFilename);
	}

	/** Delete review agent */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = EBasicPermission.DELETE,
			entityPathParameter = "reviewAgentId")
	@Operation(summary = "Delete review agent",
			description = "Deletes the review agent identified by the given id from the system.", tags = "AI",
			responses = {
					@ApiResponse(responseCode = "404",
							description = "Review agent identified by the given id does not exist."),
					@ApiResponse(responseCode = "400",
							description = "Can not delete review agent because existing project(s) still reference it "
									+ "(you might not be able to see the project(s) due to lacking permissions)."),
			})
	@Path("{reviewAgentId}")
	public void deleteReviewAgent(
			@Parameter(description = "Id of the review agent to delete") @PathParam("reviewAgentId") String reviewAgentId
	) throws StorageException {
		// Fetching the history first rejects unknown ids before any usage lookup.
		ReviewAgentVersionHistory reviewAgent = getElementWithExistsCheck(reviewAgentId);
		// Must run before deletion so an agent still referenced by a project is never removed; it
		// throws instead of returning a result.
		checkReviewAgentUnused(reviewAgentId);
		// Removes both the stored history and every role assignment for this agent id.
		deleteElementAndPermissions(reviewAgent);
	}

	/**
	 * Rejects deletion while any project configuration references the agent. Visible references
	 * are named in the error, e.g. projects "alpha" and "beta" give "...still reference it:
	 * alpha,beta". References only in projects hidden from the user give a generic error, so the
	 * hidden project ids are not revealed.
	 */
	@SuppressWarnings("deprecation")
	private void checkReviewAgentUnused(String reviewAgentId) throws StorageException {
		Map<String, ReviewAgentUsageInfoWithProjects> agentsByProject = ReviewAgentUtils.getProjectsByAgent(
				getIndexLayer().openProjectIndex(), getPermissions(), getIndexLayer());
		ReviewAgentUsageInfoWithProjects usageInfo = agentsByProject.get(reviewAgentId);
		// No map entry means no project references the agent, so deletion may proceed.
		if (usageInfo == null) {
			return;
		}
		if (!usageInfo.getReferencedProjectIds().isEmpty()) {
			throw new BadRequestException("Can not delete review agent because the following projects still reference it: "
					+ StringUtils.concat(usageInfo.getReferencedProjectIds(), ","));
		}
		// Reached only when no visible project references the agent but some hidden one does.
		if (usageInfo.areProjectsMissingBecauseOfPermissions()) {
			throw new BadRequestException("Can not delete review agent because there are projects referencing it"
					+ ", which you are not able to see because of your permissions. Please contact your administrator"
					+ " to resolve this situation.");
		}
	}

	/**
	 * Create a new review agent. The server mints the id; any id in the body is ignored.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_REVIEW_AGENTS)
	@Operation(summary = "Create review agent",
			description = "Creates a new review agent. The server mints its id, so any id in the body is ignored.",
			tags = "AI")
	public void createReviewAgent(
			@RequestBody(required = true) ReviewAgent newAgent
	) throws StorageException {
		// Content is validated before an id exists, so validation of the body cannot depend on the
		// id.
		validateContent(newAgent);
		// A fresh random UUID always replaces whatever id the body carried.
		ReviewAgent agentWithId = newAgent.withId(UUID.randomUUID().toString());
		// Name validation needs the new id so the agent is not compared with itself; as the id is
		// fresh, any stored agent with the same name is a conflict.
		validateName(agentWithId);
		ReviewAgentVersionedIndex versionedIndex = getIndex();
		// The author is the current user's string form and the version comment is fixed for
		// creation.
		versionedIndex.addNewReviewAgentVersion(agentWithId, getUser().toString(), "Review Agent created");
		// The history is read back after being stored, so this relies on addNewReviewAgentVersion
		// having persisted it; the creator then becomes owner.
		createPermissions(Objects.requireNonNull(versionedIndex.getReviewAgentVersionHistory(agentWithId.getRequiredId())));
	}

	/**
	 * Import review agents from uploaded review agent export files, upserting by the id carried in each file. New
	 * agents require the global create permission, existing ones the edit permission. All agents are validated before
	 * any of them is stored.
	 */
	@POST
	@Path("import")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresNoPermission(
			description = "Requires Create Review Agents or the permission to edit review agents when an agent"
					+ " with the same id already exists.")
	@Operation(summary = "Import review agent", description = "Imports a review agent, upserting by the id carried"
			+ " in the file.", tags = "AI")
	@ApiResponse(responseCode = "400", description = "Provided review agent could not be migrated.")
	public void importReviewAgent(
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("review-agent") List<FormDataBodyPart> parts
	) throws StorageException, MigrationException {
		// First pass: deserialize, validate and check permissions for every part, collecting
		// results here; nothing is stored until the loop ends.
		List<ImportedReviewAgent> toImport = new ArrayList<>();
		// Catches name clashes inside one upload, which validateName cannot see because it only
		// compares against stored agents.
		Map<String, String> idsByImportedName = new HashMap<>();
		for (FormDataBodyPart part : parts) {
			ReviewAgent reviewAgent = ReviewAgentUtils.deserializeReviewAgent(
					part.getEntityAs(byte[].class), getGlobalStorageSystem());
			validateContent(reviewAgent);
			// An agent counts as new when no history exists for the id carried in its file; that
			// choice decides which permission is required and whether owner permissions are
			// created later.
			boolean isNew = getElement(reviewAgent.getRequiredId()) == null;
			if (isNew) {
				getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_REVIEW_AGENTS);
			} else {
				// Editing an existing agent through import needs the same edit right as the update
				// endpoint.
				checkEditPermission(reviewAgent.getRequiredId());
			}
			// Stored agents with the same id are skipped, so re-importing or renaming an existing
			// agent is not a clash with itself.
			validateName(reviewAgent);
			// Example: files with ids "1" and "2" both named "Lint" put "1" first, then
			// putIfAbsent returns "1", which differs from "2", giving a 400; two files with the
			// same id and name pass.
			String otherId = idsByImportedName.putIfAbsent(reviewAgent.getName(), reviewAgent.getRequiredId());
			if (otherId != null && !otherId.equals(reviewAgent.getRequiredId())) {
				throw new BadRequestException("A review agent named '" + reviewAgent.getName() + "' already exists.");
			}
			toImport.add(new ImportedReviewAgent(reviewAgent, isNew));
		}
		// Second pass: only reached once every part passed validation and permission checks.
		ReviewAgentVersionedIndex versionedIndex = getIndex();
		for (ImportedReviewAgent imported : toImport) {
			versionedIndex.addNewReviewAgentVersion(imported.agent(), getUser().toString(), "Review Agent imported");
			// Only agents first seen in this import get the importing user as owner; existing
			// agents keep their role assignments.
			if (imported.isNew()) {
				createPermissions(Objects.requireNonNull(
						versionedIndex.getReviewAgentVersionHistory(imported.agent().getRequiredId())));
			}
		}
	}

	/**
	 * The agent's own validate method returns an error message or null; any message becomes a 400
	 * with that text.
	 */
	private static void validateContent(ReviewAgent agent) {
		String validationError = agent.validate();
		if (validationError != null) {
			throw new BadRequestException(validationError);
		}
	}

	/**
	 * Rejects blank names and names already used by another current agent. The agent's own id is
	 * excluded, so saving "Lint" under id "7" while id "7" already holds "Lint" passes, but id "8"
	 * holding "Lint" fails.
	 */
	private void validateName(ReviewAgent agent) throws StorageException {
		if (agent.getName().isBlank()) {
			throw new BadRequestException("Review agent name must not be empty.");
		}
		String ownId = agent.getId();
		for (ReviewAgent existing : getIndex().getAllCurrentReviewAgents(getGlobalStorageSystem())) {
			// Comparison is exact and case-sensitive, so "lint" and "Lint" do not clash.
			if (!existing.getRequiredId().equals(ownId) && existing.getName().equals(agent.getName())) {
				throw new BadRequestException("A review agent named '" + agent.getName() + "' already exists.");
			}
		}
	}

	/**
	 * Boolean variant used to filter listings silently rather than failing the request.
	 */
	private boolean hasViewPermission(String reviewAgentId) {
		return getPermissions().hasBasicPermission(EBasicPermissionScope.REVIEW_AGENTS, reviewAgentId,
				EBasicPermission.VIEW);
	}

	/**
	 * Check variant, used during import so a missing edit right aborts the whole import before
	 * anything is stored.
	 */
	private void checkEditPermission(String reviewAgentId) {
		getPermissions().checkBasicPermission(EBasicPermissionScope.REVIEW_AGENTS, reviewAgentId,
				EBasicPermission.EDIT);
	}

	/** Update an existing review agent. A rename is an ordinary edit, like any other change. */
	@PUT
	@Path("{reviewAgentId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = EBasicPermission.EDIT,
			entityPathParameter = "reviewAgentId")
	@Operation(summary = "Update review agent", description = "Updates the review agent identified by the path id."
			+ " A rename is an ordinary edit.", tags = "AI")
	public void updateReviewAgent(
			@Parameter(description = "Id of the review agent to update") @PathParam("reviewAgentId") String reviewAgentId,
			@Parameter(description = "A comment similar to git commit messages associated with the changes made in"
					+ " the review agent") @QueryParam("edit-comment") String editComment,
			@RequestBody(required = true) ReviewAgent newAgent
	) throws StorageException {
		// Rejects unknown ids, so this endpoint never creates an agent.
		getElementWithExistsCheck(reviewAgentId);
		// The path id always wins over any id in the body.
		ReviewAgent agentToPersist = newAgent.withId(reviewAgentId);
		// Validation runs on the agent with the path id so validateName excludes this very agent
		// from the duplicate check.
		validateContent(agentToPersist);
		validateName(agentToPersist);
		// The edit comment comes from an optional query parameter and is passed on as given, null
		// when absent.
		getIndex().addNewReviewAgentVersion(agentToPersist, getUser().toString(), editComment);
	}

	/**
	 * Returns all projects the current user may link the review agent to (edit permission on the project, or the extra
	 * {@link EProjectPermission#LINK_REVIEW_AGENTS} permission). Also returns the subset of these projects currently
	 * linking the review agent.
	 */
	@GET
	@Path("{reviewAgentId}/project-links")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "reviewAgentId")
	@Operation(summary = "Get review agent project links",
			description = "Returns the projects the current user may link the review agent to, and which of"
					+ " them currently link it.", tags = "AI", responses = {
			@ApiResponse(responseCode = "404", description = "Review agent with given id does not exist.")
	})
	public ReviewAgentProjectLinks getReviewAgentProjectLinks(
			@Parameter(description = "Id of the review agent") @PathParam("reviewAgentId") String reviewAgentId
	) throws StorageException {
		// Fails for unknown agents before any project configuration is read.
		getElementWithExistsCheck(reviewAgentId);
		List<PublicProjectId> linkableProjectIds = new ArrayList<>();
		List<PublicProjectId> linkedProjectIds = new ArrayList<>();
		for (ProjectInfo project : getProjectsWithLinkPermission()) {
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project, getIndexLayer());
			// Projects without a configuration are skipped entirely, counting as neither linkable
			// nor linked, which matches the update endpoint skipping them too.
			if (configuration == null) {
				continue;
			}
			PublicProjectId projectId = project.getPrimaryPublicId();
			linkableProjectIds.add(projectId);
			// Linked projects are always a subset of linkable projects, since both lists are
			// filled in the same loop.
			if (configuration.getReviewAgentIds().contains(reviewAgentId)) {
				linkedProjectIds.add(projectId);
			}
		}
		return new ReviewAgentProjectLinks(linkableProjectIds, linkedProjectIds);
	}

	/**
	 * Makes the review agent linked to exactly the given projects among those the current user may link it to: a
	 * project whose links may be edited (see {@link #getReviewAgentProjectLinks}) gains the link if requested, or loses
	 * it otherwise. Projects whose links the current user may not edit are left untouched, whether or not they already
	 * link the review agent. Listing a project the current user may not link the review agent to is rejected as a
	 * whole, as is listing a project that does not exist.
	 */
	@PUT
	@Path("{reviewAgentId}/project-links")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "reviewAgentId")
	@Operation(summary = "Update review agent project links",
			description = "Makes the review agent linked to exactly the given projects among those the"
					+ " current user may link it to. Links of projects the current user may not edit stay"
					+ " unchanged.", tags = "AI", responses = {
			@ApiResponse(responseCode = "404", description = "Review agent with given id does not exist."),
			@ApiResponse(responseCode = "403", description = "The current user may not link review agents to one of the given projects.")
	})
	public void updateReviewAgentProjectLinks(
			@Parameter(description = "Id of the review agent") @PathParam("reviewAgentId") String reviewAgentId,
			@RequestBody(required = true, description = "Ids of the projects that should link the review agent") List<PublicProjectId> projectIds
	) throws StorageException {
		// Runs before id resolution so a missing agent yields 404 rather than a 403 about
		// projects.
		getElementWithExistsCheck(reviewAgentId);
		List<ProjectInfo> linkableProjects = getProjectsWithLinkPermission();
		// Resolved up front, so one forbidden or unknown project id rejects the request before any
		// configuration is changed.
		Set<InternalProjectId> requestedProjectIds = resolveRequestedProjectIds(projectIds, linkableProjects);
		// Only projects the user may edit links for are visited, so links in all other projects
		// stay as they are.
		for (ProjectInfo project : linkableProjects) {
			// The meta index is opened here rather than reading the configuration by project,
			// because the changed configuration is written back through it.
			MetaIndex metaIndex = getIndexLayer().openNonHistorizedProjectIndex(MetaIndex.class, project);
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(metaIndex);
			if (configuration == null) {
				continue;
			}
			// Example: a linkable project linking the agent but absent from the request gets
			// shouldLink false and loses the link; one present in both keeps it unchanged.
			boolean shouldLink = requestedProjectIds.contains(project.getInternalId());
			// Unchanged configurations are neither written nor audited.
			if (!updateReviewAgentLink(configuration, reviewAgentId, shouldLink)) {
				continue;
			}
			metaIndex.setValue(configuration, ProjectConfiguration.class);
			// Each written configuration is recorded in the audit log under the project's primary
			// public id.
			AuditLogs.projectConfigChanged(project.getPrimaryPublicId().toString(), false);
		}
	}

	/**
	 * Maps requested public ids to internal ids and keeps them only when the project is linkable.
	 * An unknown project and a project the user may not link give the same 403, so the response
	 * does not reveal whether the project exists. Duplicates collapse in the set, and an empty
	 * list yields an empty set, which unlinks the agent from every linkable project.
	 */
	private Set<InternalProjectId> resolveRequestedProjectIds(List<PublicProjectId> projectIds,
			List<ProjectInfo> linkableProjects) throws StorageException {
		Set<InternalProjectId> linkableProjectIds =
				linkableProjects.stream().map(ProjectInfo::getInternalId).collect(Collectors.toSet());
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		Set<InternalProjectId> requestedProjectIds = new HashSet<>();
		for (PublicProjectId projectId : projectIds) {
			Optional<InternalProjectId> internalId = projectIndex.tryResolveProject(projectId)
					.map(ProjectInfo::getInternalId)
					.filter(linkableProjectIds::contains);
			if (internalId.isEmpty()) {
				throw new ForbiddenException("You may not link review agents to project '" + projectId + "'.");
			}
			requestedProjectIds.add(internalId.get());
		}
		return requestedProjectIds;
	}

	/**
	 * Works on a LinkedHashSet copy so the existing order of agent ids is kept and the
	 * configuration is only touched when something changed. Adding an id that is already present
	 * or removing one that is absent reports false, which lets the caller skip the write.
	 */
	private static boolean updateReviewAgentLink(ProjectConfiguration configuration, String reviewAgentId,
			boolean shouldLink) {
		Set<String> reviewAgentIds = new LinkedHashSet<>(configuration.getReviewAgentIds());
		boolean changed;
		if (shouldLink) {
			changed = reviewAgentIds.add(reviewAgentId);
		} else {
			changed = reviewAgentIds.remove(reviewAgentId);
		}
		if (changed) {
			configuration.setReviewAgentIds(reviewAgentIds);
		}
		return changed;
	}

	/**
	 * Projects the current user may change links for: edit permission, or the extra
	 * {@link EProjectPermission#LINK_REVIEW_AGENTS} permission.
	 */
	private List<ProjectInfo> getProjectsWithLinkPermission() throws StorageException {
		// Starts from projects visible to the user and keeps those with either project edit or the
		// dedicated link permission.
		List<ProjectInfo> projects = new ArrayList<>();
		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			if (!getPermissions().userHasProjectPermission(project.getInternalId(), EProjectPermission.EDIT)
					&& !getPermissions().userHasProjectPermission(project.getInternalId(), EProjectPermission.LINK_REVIEW_AGENTS)) {
				continue;
			}
			projects.add(project);
		}
		return projects;
	}

	/**
	 * The agent id is the key used to remove the history from the index.
	 */
	private static String getElementKey(ReviewAgentVersionHistory element) {
		return element.reviewAgentId();
	}

	@Override
	protected void createPermissions(ReviewAgentVersionHistory newElement) throws StorageException {
		// Makes the current user owner of the new agent; callers run this after the version was
		// stored.
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.REVIEW_AGENTS, newElement.reviewAgentId());
	}

	@Override
	protected void deleteElement(ReviewAgentVersionHistory elementToDelete) throws StorageException {
		// Removes the whole version history, not just the latest version.
		getIndex().removeReviewAgentVersionHistory(getElementKey(elementToDelete));
	}

	@Override
	protected void deletePermissions(ReviewAgentVersionHistory deletedElement) throws StorageException {
		// Drops every role assignment for the agent id, so nothing is left over for a later agent
		// with the same id.
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.REVIEW_AGENTS, deletedElement.reviewAgentId());
	}

	@Override
	protected ReviewAgentVersionHistory getElement(String reviewAgentId) throws StorageException {
		// Returns null for unknown ids, which import uses to tell new agents from existing ones.
		return getIndex().getReviewAgentVersionHistory(reviewAgentId);
	}

	@Override
	protected void updateElement(ReviewAgentVersionHistory oldElement,
								 ReviewAgentVersionHistory newElement) {
		// Versioned storage means updates must add a version, so any path reaching this base-class
		// hook fails immediately.
		throw new UnsupportedOperationException("Review agents are versioned. Use addNewReviewAgentVersion.");
	}

	@Override
	protected void createElement(ReviewAgentVersionHistory newElement) {
		// Creation likewise goes through addNewReviewAgentVersion, so this base-class hook fails
		// immediately when reached.
		throw new UnsupportedOperationException("Review agents are versioned. Use addNewReviewAgentVersion.");
	}

	private ReviewAgentVersionedIndex getIndex() throws StorageException {
		// Opened on each call rather than held in a field.
		return openGlobalIndex(ReviewAgentVersionedIndex.class);
	}

	/**
	 * Carries the new-or-existing decision from the validation pass to the write pass, so the
	 * index is not queried again between them.
	 */
	private record ImportedReviewAgent(ReviewAgent agent, boolean isNew) {
	}

	/** The projects a review agent may be linked to ({@link #linkableProjectIds}) and which of them do so. */
	public record ReviewAgentProjectLinks(@JsonProperty List<PublicProjectId> linkableProjectIds,
										  @JsonProperty List<PublicProjectId> linkedProjectIds) {
	}

	/**
	 * Minimal review agent info: its id and name.
	 */
	public record ReviewAgentSummaryDto(@JsonProperty String id, @JsonProperty String name) {
	}
}
