package com.melnevo.index.dashboard;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import tools.jackson.databind.JsonNode;

/** Utility methods for dashboards and dashlets. */
public final class DashboardUtils {

	/** Identifier of Dashboard Descriptors. */
	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/**
	 * Extract all project IDs that are referenced in the given {@link DashboardDescriptorBase}
	 */
	public static Set<PublicProjectId> extractProjectIdsFromDashboard(JsonNode descriptor) {
		Set<PublicProjectId> projectIds = new HashSet<>();
		// Expects a "widgets" array; a descriptor without it fails here.
		for (JsonNode widget : descriptor.get("widgets")) {

			// Widgets may use either capitalized or lowercase parameter keys, so both spellings
			// are checked.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "path")
					.flatMap(pathParameterValue -> convertToProjectId(pathParameterValue.get("project")))
					.ifPresent(projectIds::add);

			// This key is looked up only with the exact spelling shown.
			Optional.ofNullable(widget.get("Denominator Path"))
					.flatMap(pathParameterValue -> convertToProjectId(pathParameterValue.get("project")))
					.ifPresent(projectIds::add);

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Additional paths")
					.ifPresent(pathListParameterValue ->
							projectIds.addAll(extractProjectNamesFromPathList(pathListParameterValue))
					);

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Project")
					.flatMap(DashboardUtils::convertToProjectId)
					.ifPresent(projectIds::add);

			// A missing "Paths" key yields null, which the helper treats as no paths.
			projectIds.addAll(extractProjectNamesFromPathList(widget.get("Paths")));
		}
		return projectIds;
	}

	private static Set<PublicProjectId> extractProjectNamesFromPathList(JsonNode pathListParameterValue) {
		Set<PublicProjectId> projectIds = new HashSet<>();
		// Null stands for an absent parameter and gives an empty set.
		if (pathListParameterValue != null) {
			for (JsonNode path : pathListParameterValue) {
				JsonUtils.getWithCapitalizedOrLowercaseKey(path, "project")
						.flatMap(DashboardUtils::convertToProjectId)
						.ifPresent(projectIds::add);
			}
		}
		return projectIds;
	}

	private static Optional<PublicProjectId> convertToProjectId(JsonNode projectId) {
		if (projectId == null) {
			return Optional.empty();
		}
		// A JSON null, an empty string or a missing node all count as no project.
		if (projectId.isNull()) {
			return Optional.empty();
		}
		String projectIdAsText = projectId.asString();
		if (StringUtils.isEmpty(projectIdAsText)) {
			return Optional.empty();
		}
		return Optional.of(new PublicProjectId(projectIdAsText));
	}

	/**
	 * Creates a new or updates an existing dashboard contained in the given
	 * descriptor in the given indexes.
	 *
	 * This method also takes care of updating all project-dashboards mappings.
	 *
	 * @param dashboardDescriptor
	 *            The dashboard to be stored
	 * @param dashboardIndex
	 *            The index in which the dashboard should be stored
	 * @param projectDashboardMappingIndex
	 *            the index in which project-dashboards mappings should be
	 *            stored
	 * @param oldDashboardDescriptor
	 *            The old dashboard descriptor from a previous version of this
	 *            dashboard. May be <code>null</code> if this is a new dashboard
	 *            instead of an update to an existing dashboard.
	 */
	public static synchronized void storeDashboardInIndexes(DashboardDescriptor dashboardDescriptor,
															DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardMappingIndex,
			DashboardDescriptor oldDashboardDescriptor) throws StorageException {

		// Old mappings are removed before the new ones are added, so projects no longer referenced
		// drop out and projects still referenced are added back.
		if (oldDashboardDescriptor != null) {
			Set<PublicProjectId> projectsReferencedInOldDashboard =
					extractProjectIdsFromDashboard(oldDashboardDescriptor.getDescriptor());
			// Uses the new descriptor's ID, which assumes an update keeps the dashboard ID.
			projectDashboardMappingIndex.removeMappings(dashboardDescriptor.getId(), projectsReferencedInOldDashboard);
		}

		// The dashboard is stored before its mappings are written.
		dashboardIndex.storeDashboard(dashboardDescriptor);

		Set<PublicProjectId> projectsReferencedInNewDashboard =
				extractProjectIdsFromDashboard(dashboardDescriptor.getDescriptor());
		projectDashboardMappingIndex.addProjectDashboardMappings(dashboardDescriptor.getId(),
				projectsReferencedInNewDashboard);
	}

	/**
	 * Removes the dashboard with the given ID from the given indexes.
	 *
	 * This method also takes care of removing all project-dashboards mappings
	 * for this dashboard.
	 *
	 * @param dashboardId
	 *            The ID of the dashboard to remove.
	 * @param dashboardIndex
	 *            The index from which the dashboard should be removed
	 * @param projectDashboardMappingIndex
	 *            the index in which project-dashboards mappings are stored
	 */
	public static synchronized void removeDashboardFromIndexes(UUID dashboardId, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		dashboardIndex.removeDashboard(dashboardId);
		// All mappings of the dashboard are removed by ID, so its descriptor does not have to be
		// parsed.
		projectDashboardMappingIndex.removeMappingsForDashboard(dashboardId);
	}

	// util class
	private DashboardUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
