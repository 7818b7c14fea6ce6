package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** Service for the dashboard templates, from which users create their dashboards. */
@Path("api/dashboard-templates")
public class DashboardTemplateService extends ApiBase {

	/** Returns a file download of the dashboard template with the given name. */
	@GET
	@Path("{templateName}/export")
	@RequiresNoPermission
	@Operation(summary = "Export a dashboard template", description = "Returns the dashboard template with the given name as a file in a Melnevo Version Container.", tags = "Dashboards")
	public Response exportTemplate(@PathParam("templateName") String templateName) throws StorageException {
		DashboardTemplateDescriptor template = openGlobalIndex(DashboardTemplateIndex.class).getValue(templateName);
		if (template == null) {
			throw new NotFoundException("Dashboard template " + templateName + " does not exist!");
		}
		return MelnevoVersionContainer.toFileDownload(template, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				templateName + ".tstemplate");
	}

	/**
	 * Stores the dashboard template contained in the given file content (a template descriptor in a Melnevo Version
	 * Container, migrated to the current version if needed) in the given index.
	 *
	 * @param replaceExisting whether a stored template with the same id is replaced; if not, it is kept
	 * @return the name of the template
	 */
	public static String saveDashboardTemplate(String content, DashboardTemplateIndex index, boolean replaceExisting)
			throws MigrationException, StorageException {
		DashboardTemplateDescriptor template = MelnevoVersionContainer.fromJson(content,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				"dashboard template");
		if (replaceExisting || index.getDashboardTemplate(template.getId()) == null) {
			index.setValue(template.getId().toString(), template);
		}
		return template.name;
	}
}
