package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.migration.version.EDashboardDescriptorVersion;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/** Handles import and export of both dashboards and dashboard templates. */
public class DashboardImportExportUtils {

	/**
	 * The legacy export path and the redirect logic tell dashboards from templates by this suffix
	 * alone, so it must stay distinct from the template suffix.
	 */
	public static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";
	public static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/**
	 * @return A file containing this template descriptor with a
	 *         {@link MelnevoVersionContainer} wrapper.
	 */
	public static Response exportDashboardTemplate(String fileName, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// Templates are global, so they are looked up in the global template index by the plain
		// name without extension.
		DashboardTemplateIndex index = globalStorageSystem.openGlobalIndex(DashboardTemplateIndex.class);

		DashboardTemplateDescriptor dashboardTemplateDescriptor = index.getValue(fileName);
		// A missing template becomes a 404 rather than an empty download.
		if (dashboardTemplateDescriptor == null) {
			throw new NotFoundException("Dashboard template " + fileName + " does not exist!");
		}

		// Wrapping with the current template version lets a later import migrate older files
		// forward.
		return MelnevoVersionContainer.toFileDownload(dashboardTemplateDescriptor,
				EDashboardTemplateDescriptorVersion.CURRENT_VERSION, fileName + FILE_EXTENSION_TEMPLATE);
	}

	/**
	 * @return A file containing the dashboard descriptor with a
	 *         {@link MelnevoVersionContainer} wrapper.
	 */
	public static Response exportDashboard(String dashboardName, IMelnevoServiceInfo serviceInfo)
			throws SolmeRioException {
		// Unlike template export, this checks per-dashboard read rights before anything is
		// returned.
		DashboardIndex index = serviceInfo.getGlobalStorageSystem().openGlobalIndex(DashboardIndex.class);

		// Dashboards are identified by their ID; a name that is no ID names no dashboard.
		DashboardDescriptor dashboardDescriptor = null;
		try {
			dashboardDescriptor = index.getDashboard(UUID.fromString(dashboardName));
		} catch (IllegalArgumentException e) {
			// handled below
		}
		if (dashboardDescriptor == null) {
			throw new NotFoundException("No dashboard of name " + dashboardName + " found!");
		}

		// Existence is checked first, so an unknown name yields 404 and a known but unreadable one
		// yields 403.
		DashboardServiceUtils.checkDashboardAccess(dashboardDescriptor, serviceInfo.getPermissions(),
				serviceInfo.getUser(), EBasicPermission.VIEW);

		return MelnevoVersionContainer.toFileDownload(dashboardDescriptor,
				EDashboardDescriptorVersion.CURRENT_VERSION, dashboardName + FILE_EXTENSION_DASHBOARD);
	}

	/**
	 * @param descriptorData
	 *            File(s) containing dashboard or template descriptor json in a
	 *            wrapper with version.
	 * @return List of the names for the saved dashboards and templates within their
	 *         MelnevoVersionContainer, so that the default name ending plus the
	 *         desired file extension can be attached to them to create the
	 *         downloadable files.
	 */
	public static List<String> importFiles(List<String> descriptorData, IMelnevoServiceInfo serviceInfo)
			throws StorageException, MigrationException {
		List<String> importedFiles = new ArrayList<>();
		for (String data : descriptorData) {
			// Anything whose container type is not the template class, including data without a
			// type, is parsed as a dashboard descriptor.
			Optional<String> type = MelnevoVersionContainer.extractType(data);
			if (type.isPresent() && type.get().equals(DashboardTemplateDescriptor.class.getSimpleName())) {
				importedFiles.add(
						DashboardTemplateService.saveDashboardTemplate(data,
								serviceInfo.getGlobalStorageSystem().openGlobalIndex(DashboardTemplateIndex.class), true)
						+ FILE_EXTENSION_TEMPLATE);
			} else {
				// Parsing here may migrate older descriptor versions up to the current one, or
				// throw a MigrationException, which stops the loop; files imported before it stay
				// saved.
				DashboardDescriptor dashboardDescriptor = MelnevoVersionContainer.fromJson(data,
						DashboardDescriptor.class, EDashboardDescriptorVersion.CURRENT_VERSION, "dashboard descriptor");
				importDashboard(dashboardDescriptor, serviceInfo);
				// The returned name is the ID the dashboard got in importDashboard.
				importedFiles.add(dashboardDescriptor.getId() + FILE_EXTENSION_DASHBOARD);
			}
		}

		return importedFiles;
	}

	/**
	 * Stores the imported dashboard descriptor in the {@link DashboardIndex} as a new dashboard, owned by the current
	 * user.
	 */
	private static void importDashboard(DashboardDescriptor descriptor, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		GlobalStorageSystem storageSystem = serviceInfo.getGlobalStorageSystem();
		DashboardIndex dashboardIndex = storageSystem.openGlobalIndex(DashboardIndex.class);

		// A fresh ID keeps the import from overwriting the dashboard the file was exported from.
		descriptor.generateId();
		ProjectDashboardsMappingIndex projectDashboardsMappingIndex = storageSystem
				.openGlobalIndex(ProjectDashboardsMappingIndex.class);
		DashboardUtils.storeDashboardInIndexes(descriptor, dashboardIndex, projectDashboardsMappingIndex, null);
		serviceInfo.getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.DASHBOARDS,
				descriptor.getId().toString());
	}

}
