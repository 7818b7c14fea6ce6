/*
 * Serves the REST resource under api/dashboards, which reads and writes dashboard descriptors in
 * the global DashboardIndex and keeps the ProjectDashboardsMappingIndex in step through
 * DashboardUtils. Creation assigns a fresh ID, stores the descriptor, then registers the current
 * user as owner in the DASHBOARDS permission scope, optionally adding viewer roles for referenced
 * projects. Updates go through updateElement, which refuses ID changes and carries the stored
 * owner over. Imports first migrate every uploaded JSON version container to the current
 * descriptor version and only then create or replace dashboards. Listing filters by the caller's
 * VIEW permission, sorts by name, and marks the caller's favorites.
 */
package com.melnevo.service.dashboard;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.RoleAssignment;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardDescriptorBase;
import com.melnevo.index.dashboard.DashboardEntry;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.user.UserDashboardFavoritesIndex;
import com.melnevo.migration.version.EDashboardDescriptorVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jspecify.annotations.NonNull;

/** Dashboard CRUD service. */
@Path("api/dashboards")
public class DashboardService extends ApiBase {

	/** The URL parameter of the dashboard description. */
	public static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboard";

	/** Dashboard file name extension. */
	public static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";

	/** Returns the dashboard identified by the given ID. */
	@GET
	@Path("{dashboardId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = EBasicPermission.VIEW)
	@Operation(summary = "Get dashboard", description = "Retrieves the dashboard descriptor identified by given ID.", tags = {
			"Dashboards" }, responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public DashboardDescriptor getDashboard(
			@Parameter(description = "ID of the dashboard to retrieve.") @PathParam("dashboardId") UUID dashboardId)
			throws StorageException {
		// The VIEW permission is declared on the annotation above, so the body just resolves the
		// descriptor from the global index by its UUID.
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardId);
		// An unknown ID becomes a NotFoundException, which JAX-RS turns into a 404 response;
		// editDashboard relies on this to reject updates of missing dashboards.
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		return dashboard;
	}

	/**
	 * Returns all dashboards visible to the current user. If a project is given, only the dashboards
	 * pointing to this project are returned.
	 */
	@GET
	@Operation(summary = "Get all dashboards", description = "Retrieves all the dashboards available in the system.", tags = {
			"Dashboards" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the dashboards visible to current user.")
	public List<DashboardEntry> getAllDashboards(
			@Parameter(description = "If the dashboards should be retrieved for specific project only") @QueryParam("project") PublicProjectId project)
			throws StorageException {
		// Both indexes are opened here and handed down, so loadUserFilteredDashboards can read the
		// project mapping and the descriptors without opening them again.
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);

		// The list arrives already stripped of dashboards the user cannot view and sorted;
		// fromDashboards pairs it with the current user's favorite IDs.
		List<DashboardDescriptor> dashboards = loadUserFilteredDashboards(project, dashboardIndex,
				projectDashboardMappingIndex);
		return DashboardEntry.fromDashboards(dashboards, getUserDashboardFavorites());
	}

	/** Creates a new dashboard and returns its ID. */
	@POST
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards.")
	@Operation(summary = "Create dashboard", description = "Creates a new dashboard.", tags = { "Dashboards" })
	public UUID createDashboard(@RequestBody(required = true) DashboardDescriptor dashboard,
	                            @Parameter(description = "Give members of the referenced projects view access to the dashboard?") @DefaultValue("false") @QueryParam("share-with-project-members") boolean shareWithProjectMembers)
			throws StorageException {
		// A client-supplied ID is rejected so that POST can never overwrite a stored dashboard;
		// exported files carry no ID, so they pass this check.
		if (dashboard.getId() != null) {
			throw new BadRequestException(
					"The dashboard already has an ID. To update the existing dashboard use the PUT method.");
		}
		// The ID must exist before createOrUpdateDashboard runs, because both the index write and
		// the owner role assignment are keyed by dashboard.getId().toString().
		dashboard.generateId();

		return createOrUpdateDashboard(dashboard, shareWithProjectMembers);
	}

	/**
	 * Shared by createDashboard and the replace-import path for an ID not yet stored: it computes
	 * optional project viewer roles, stores the descriptor with no previous version, then makes
	 * the current user owner plus those roles, and returns the descriptor's own ID unchanged.
	 */
	private UUID createOrUpdateDashboard(DashboardDescriptor dashboard, boolean shareWithProjectMembers)
			throws StorageException {
		// Without sharing the set stays empty, so the owner role of the current user is the only
		// assignment made.
		Set<RoleAssignment> projectViewerAssignments = Set.of();
		if (shareWithProjectMembers) {
			projectViewerAssignments = createProjectViewerAssignments(dashboard);
		}
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// The null last argument means there is no previous descriptor to replace, unlike
		// updateElement, which passes the stored one.
		DashboardUtils.storeDashboardInIndexes(dashboard, dashboardIndex, projectDashboardMappingIndex, null);
		// Roles are assigned after the descriptor is stored, so a StorageException during storing
		// leaves no role assignments behind.
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwnerAndAssignRoles(EBasicPermissionScope.DASHBOARDS, dashboard.getId().toString(),
						projectViewerAssignments);
		return dashboard.getId();
	}

	/**
	 * Builds one VIEWER assignment per project referenced in the descriptor, keyed by the
	 * project's primary public ID. For example, if the descriptor names two aliases of one project
	 * whose primary ID is P, both resolve to P and the HashSet keeps a single assignment.
	 */
	private Set<RoleAssignment> createProjectViewerAssignments(DashboardDescriptor dashboard) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		Set<RoleAssignment> assignments = new HashSet<>();
		for (PublicProjectId projectId : DashboardUtils.extractProjectIdsFromDashboard(dashboard.getDescriptor())) {
			// Projects the current user cannot view are skipped, so sharing reaches only projects
			// the creator can already see.
			if (getPermissions().userHasProjectPermission(projectId, EProjectPermission.VIEW)) {
				PublicProjectId primaryPublicId = projectIndex.resolveProject(projectId).getPrimaryPublicId();
				assignments.add(new RoleAssignment(ESubjectType.PROJECT, primaryPublicId.toString(),
						EBasicRole.VIEWER.getReadableName()));
			}
		}
		return assignments;
	}

	/** Updates the dashboard with the given ID. */
	@PUT
	@Path("{dashboardId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Update dashboard", description = "Updates an existing dashboard.", tags = { "Dashboards" }, responses = {
			@ApiResponse(responseCode = "400", description = "Dashboard ID in path and dashboard object does differ."),
			@ApiResponse(responseCode = "404", description = "No dashboard with given ID found.") })
	public void editDashboard(
			@Parameter(description = "The ID of the dashboard to update.", required = true) @PathParam("dashboardId") UUID dashboardId,
			@RequestBody(required = true) DashboardDescriptor newValue) throws StorageException {
		// getDashboard supplies the 404 for a missing ID; updateElement then returns 400 when the
		// body's ID differs from the path ID, including a body with no ID at all.
		DashboardDescriptor existingDashboard = getDashboard(dashboardId);
		updateElement(existingDashboard, newValue);
	}

	/**
	 * Creates dashboards from the uploaded dashboard files and returns the IDs of the new dashboards.
	 *
	 * @return the new dashboard IDs.
	 *
	 * @throws MigrationException
	 *             if a given descriptor cannot be migrated to the current version
	 */
	@POST
	@Path("import")
	@PublicApi(since = EMelnevoVersion.VERSION_8_7_0)
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards.")
	@Operation(summary = "Create a dashboard from a dashboard export", description = "Performs an import of a dashboard. "
			+ "Adds the uploaded descriptor to the list of dashboards/templates. "
			+ "The descriptor must be packaged within an JSON Melnevo Version Container.", parameters = {
			@Parameter(name = "dashboard", description = "Dashboard description", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))) }, tags = {
			"Dashboards" }, responses = {
			@ApiResponse(responseCode = "404", description = "No descriptor data given.") })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<UUID> importDashboard(
			@Parameter(required = true) @ArraySchema(schema = @Schema(type = "string", format = "binary")) @FormDataParam(PARAM_DASHBOARD_DESCRIPTOR) List<String> unmigratedDashboardDescriptors)
			throws StorageException, MigrationException {
		// All uploads are migrated before any dashboard is created, so a MigrationException in any
		// file stops the request before anything is stored. In the loop, a descriptor that still
		// carries an ID makes createDashboard throw 400, while dashboards created earlier in the
		// loop stay stored.
		List<UUID> importedFiles = new ArrayList<>();
		List<DashboardDescriptor> migratedDashboardDescriptors = migrateDashboardDescriptors(
				unmigratedDashboardDescriptors);

		for (DashboardDescriptor descriptor : migratedDashboardDescriptors) {
			// Project sharing is always off for imports, so each imported dashboard starts with
			// the importing user as sole owner.
			importedFiles.add(createDashboard(descriptor, false));
		}
		return importedFiles;
	}

	/**
	 * Creates or updates (if there is already a dashboard with the given UUID) a dashboard with the
	 * uploaded dashboard files and returns the dashboardIds of the updated dashboards.
	 *
	 * @return the new/updated dashboardIds.
	 *
	 * @throws MigrationException
	 *             if any given descriptor cannot be migrated to the current version
	 */
	@PUT
	@Path("import")
	@PublicApi(since = EMelnevoVersion.VERSION_8_9_8)
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards. For dashboards that already exist and should therefore be overwritten the user needs to have EDIT permissions on the dashboard.")
	@Operation(summary = "Update a dashboard from a dashboard export", description = "Performs an import of a dashboard. "
			+ "Adds the uploaded descriptor to the list of dashboards/templates. "
			+ "The descriptor must be packaged within an JSON Melnevo Version Container. In case the dashboard with"
			+ " the UUID already exists the existing one will be overridden.", parameters = {
			@Parameter(name = "dashboard", description = "Dashboard description", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))) }, tags = {
			"Dashboards" }, responses = {
			@ApiResponse(responseCode = "404", description = "No descriptor data given.") })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<UUID> importAndReplaceDashboards(
			@Parameter(required = true) @ArraySchema(schema = @Schema(type = "string", format = "binary")) @FormDataParam(PARAM_DASHBOARD_DESCRIPTOR) List<String> dashboardDescriptors)
			throws StorageException, MigrationException {
		// Like importDashboard, every file is migrated up front; the resulting list keeps upload
		// order, so the returned IDs line up with the uploaded files.
		List<UUID> importedFiles = new ArrayList<>();
		List<DashboardDescriptor> migratedDashboardDescriptors = migrateDashboardDescriptors(dashboardDescriptors);

		// Descriptors without an ID are left out, because they will be created fresh and need no
		// EDIT check.
		List<String> dashboardUUIDs = migratedDashboardDescriptors.stream().map(DashboardDescriptorBase::getId)
				.filter(Objects::nonNull).map(UUID::toString).toList();

		// EDIT is checked for every ID in one call before any write, so a refusal for one
		// dashboard leaves all the others untouched.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.DASHBOARDS, dashboardUUIDs,
				EBasicPermission.EDIT);

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		// Three cases per descriptor: no ID creates a new dashboard with a generated ID; an ID
		// found in the index replaces that dashboard and keeps its owner; an ID not found creates
		// the dashboard under the supplied ID with the current user as owner.
		for (DashboardDescriptor descriptor : migratedDashboardDescriptors) {
			UUID descriptorId = descriptor.getId();
			if (descriptorId == null) {
				importedFiles.add(createDashboard(descriptor, false));
				continue;
			}

			DashboardDescriptor dashboard = dashboardIndex.getDashboard(descriptorId);
			if (dashboard != null) {
				updateElement(dashboard, descriptor);
				importedFiles.add(dashboard.getId());
			} else {
				// createDashboard cannot be used here because it rejects descriptors that already
				// have an ID; createOrUpdateDashboard stores the supplied ID as is.
				importedFiles.add(createOrUpdateDashboard(descriptor, false));
			}
		}
		return importedFiles;
	}

	/**
	 * Each uploaded string is parsed as a JSON version container and migrated to
	 * EDashboardDescriptorVersion.CURRENT_VERSION; the label names the content in migration
	 * errors. The first failing string throws and ends the loop, and output order matches input
	 * order.
	 */
	private static @NonNull List<DashboardDescriptor> migrateDashboardDescriptors(
			List<String> unmigratedDashboardDescriptors) throws MigrationException {
		List<DashboardDescriptor> migratedDashboardDescriptors = new ArrayList<>();
		for (String content : unmigratedDashboardDescriptors) {
			DashboardDescriptor descriptor = MelnevoVersionContainer
					.fromJson(content, null, DashboardDescriptor.class,
							EDashboardDescriptorVersion.CURRENT_VERSION,
							"dashboard descriptor");
			migratedDashboardDescriptors.add(descriptor);
		}
		return migratedDashboardDescriptors;
	}

	/** Deletes the dashboard with the given ID. */
	@DELETE
	@Path("{dashboardId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Remove dashboard", description = "Removes the dashboard descriptor identified by given ID.", tags = {
			"Dashboards" }, responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public void deleteDashboard(
			@Parameter(description = "ID of the dashboard to retrieve.") @PathParam("dashboardId") UUID dashboardId)
			throws StorageException {
		// Same lookup and 404 as getDashboard, repeated so deleteElement always receives a stored
		// descriptor.
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardId);
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		deleteElement(dashboard);
	}

	/** Exports a dashboard as a file download. */
	@GET
	@Path("{dashboardId}/export")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = EBasicPermission.VIEW)
	@Operation(summary = "Get a dashboard file", description = "Performs an export of a dashboard. "
			+ "Returns the descriptor of the dashboard as a .tsdashboard file. "
			+ "The dashboard must be submitted within an XML Melnevo Version Container.", tags = {
			"Dashboards" }, responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
			@ApiResponse(responseCode = "400", description = "Dashboard name does not contain a slash (wrong format)."),
			@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard within Melnevo Version Container.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))) })
	public Response exportDashboard(
			@Parameter(description = "The ID of the dashboard") @PathParam("dashboardId") UUID dashboardId)
			throws SolmeRioException {
		// EDIT and VIEW are not needed together here; the annotation requires VIEW only, so any
		// viewer can download the descriptor.
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor descriptor = dashboardIndex.getDashboard(dashboardId);
		if (descriptor == null) {
			throw new NotFoundException("No dashboard with ID " + dashboardId + " found!");
		}
		// The ID is cleared before serializing so the exported file can go back through POST
		// import, which refuses descriptors that carry an ID.
		descriptor.setId(null);
		// The file name is the dashboard name plus the .tsdashboard extension, and the content is
		// wrapped in a version container at the current descriptor version.
		return ResponseUtils.toFileDownload(descriptor, EDashboardDescriptorVersion.CURRENT_VERSION,
				descriptor.name + FILE_EXTENSION_DASHBOARD);
	}

	/** Mark/unmark a dashboard as favorite for the current user */
	@POST
	@Path("{dashboardId}/favorite")
	@RequiresNoPermission
	@Operation(summary = "Mark/Unmark a dashboard as user favorite", description = "Performs an operation on the dashboard favorite list of the current user, whether to add/remove a dashboard to/from the list.", tags = {
			"Dashboards" })
	public void markDashboardAsFavorite(
			@Parameter(description = "Contains the name of the dashboard") @PathParam("dashboardId") UUID dashboardId,
			@Parameter(description = "Whether to mark or unmark a dashboard as favorite", required = true) @QueryParam("set-favorite") boolean setFavorite)
			throws SolmeRioException {
		// Favorites are stored per username, and the dashboard ID is written as given without
		// checking that such a dashboard exists.
		UserDashboardFavoritesIndex userDashboardFavoritesIndex = openGlobalIndex(UserDashboardFavoritesIndex.class);

		if (setFavorite) {
			userDashboardFavoritesIndex.setDashboardFavorite(getUser().getUsername(), dashboardId);
		} else {
			userDashboardFavoritesIndex.unsetDashboardFavorite(getUser().getUsername(), dashboardId);
		}
	}

	/**
	 * Performs the actual update operation or throws the corresponding exception. The owner of the
	 * existing dashboard is kept.
	 */
	protected void updateElement(DashboardDescriptor existingDashboard, DashboardDescriptor newDashboard)
			throws StorageException {
		// Objects.equals also handles a null ID in the new descriptor, which then counts as a
		// change and yields 400.
		if (!Objects.equals(existingDashboard.getId(), newDashboard.getId())) {
			throw new BadRequestException("The ID must not be changed for a dashboard.");
		}

		// The stored owner overrides whatever owner the incoming descriptor carries, so neither
		// PUT nor replace-import can transfer ownership.
		newDashboard.setOwner(existingDashboard.getOwner());

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);

		// The stored descriptor is passed as the previous state, so DashboardUtils receives both
		// the old and the new version when it rewrites the indexes.
		DashboardUtils.storeDashboardInIndexes(newDashboard, dashboardIndex, projectDashboardMappingIndex,
				existingDashboard);
	}

	/**
	 * Performs the actual delete operation, also removing the dashboard from the current user's
	 * favorites and removing its role assignments.
	 */
	protected void deleteElement(DashboardDescriptor dashboard) throws StorageException {
		// Removal happens in three steps: index entries, the current user's favorite mark, then
		// all role assignments for the dashboard ID. Favorites held by other users are not touched
		// here.
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);

		DashboardUtils.removeDashboardFromIndexes(dashboard.getId(), dashboardIndex, projectDashboardMappingIndex);
		openGlobalIndex(UserDashboardFavoritesIndex.class).unsetDashboardFavorite(getUser().getUsername(),
				dashboard.getId());
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.DASHBOARDS, dashboard.getId().toString());
	}

	/**
	 * With a project, the list holds dashboards mapped to any public ID of that project,
	 * deduplicated through a set. An unknown project yields an empty list, not a 404. Without a
	 * project, every stored dashboard is loaded. Both branches then drop dashboards the user
	 * cannot view.
	 */
	private List<DashboardDescriptor> loadUserFilteredDashboards(PublicProjectId project, DashboardIndex dashboardIndex,
	                                                             ProjectDashboardsMappingIndex projectDashboardMappingIndex)
			throws StorageException {
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		if (project != null) {
			Optional<ProjectInfo> projectInfo = openGlobalIndex(ProjectIndex.class).tryResolveProject(project);
			if (projectInfo.isPresent()) {
				Set<UUID> relevantDashboardIds = new HashSet<>();
				// A project can have several public IDs, and each may map to its own dashboards,
				// so all of them are queried rather than just the one the client sent.
				for (PublicProjectId id : projectInfo.get().getPublicIds()) {
					relevantDashboardIds.addAll(projectDashboardMappingIndex.getDashboardsForProject(id));
				}
				dashboards.addAll(dashboardIndex.getDashboards(relevantDashboardIds));
			}
		} else {
			dashboards = dashboardIndex.getAllDashboards();
		}

		// The permission filter runs after loading, so the dashboard indexes do not need to know
		// about users.
		dashboards.removeIf(dashboard -> !getPermissions()
				.hasBasicPermission(EBasicPermissionScope.DASHBOARDS, dashboard.getId().toString(),
						EBasicPermission.VIEW));

		// Sorting by name and then by ID keeps the order stable when names repeat; for example,
		// "B", "A" (id 2) and "A" (id 1) come out as A (id 1), A (id 2), B.
		dashboards.sort(Comparator.comparing((DashboardDescriptor d) -> d.name)
				.thenComparing(DashboardDescriptorBase::getId));
		return dashboards;
	}

	/**
	 * Returns the current user's favorite dashboard IDs, which getAllDashboards uses to flag its
	 * entries.
	 */
	private Set<UUID> getUserDashboardFavorites() throws StorageException {
		return openGlobalIndex(UserDashboardFavoritesIndex.class).getDashboardFavorites(getUser().getUsername());
	}
}
