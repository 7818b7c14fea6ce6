/*
 * Answers ServiceNow with the projects it may export from: each project visible to the caller is
 * checked through its own option index, and the primary public ID of every project with
 * vulnerability export enabled is collected in the order the visible projects are returned. The
 * response pairs these IDs with the name and URL of this instance.
 */
package com.melnevo.service.servicenow;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

/**
 * Implementation of {@link IServiceNowExportInfoService}: lists the projects visible to the user whose ServiceNow
 * export is enabled, with the name and URL of this instance.
 */
@Path("api/service-now/export-info")
public class ServiceNowExportInfoService extends ApiBase implements IServiceNowExportInfoService {

	@Override
	public ServiceNowExportInfoResponse getProjectsWithServiceNowExportEnabled() throws StorageException {
		List<PublicProjectId> projectIds = new ArrayList<>();
		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			if (ServiceNowExportSettingsOption.getInstance(getProjectStorageSystem(project)
					.openProjectIndex(ProjectOptionIndex.class, null)).isVulnerabilitiesExportEnabled()) {
				projectIds.add(project.getPrimaryPublicId());
			}
		}
		// The URL is the configured base URL, or the request base URI if none is set; when no
		// visible project has export enabled, the instance info is still returned, with an empty
		// list.
		return new ServiceNowExportInfoResponse(ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo,
				openGlobalIndex(ServerOptionIndex.class)), projectIds);
	}
}
