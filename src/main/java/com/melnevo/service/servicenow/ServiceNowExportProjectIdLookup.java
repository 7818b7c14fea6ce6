package com.melnevo.service.servicenow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.engine.index.IndexLayer;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;

/**
 * Validates the ServiceNow Export Project ID configured in the ServiceNow export settings of a project, and finds the
 * projects configured with an export project ID.
 */
public class ServiceNowExportProjectIdLookup {

	private final IndexLayer indexLayer;

	/** Constructor. */
	public ServiceNowExportProjectIdLookup(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/**
	 * Returns the (primary IDs of the) projects whose ServiceNow export settings have the given ServiceNow Export
	 * Project ID (several projects may share one, e.g. a project and its copy).
	 */
	public List<PublicProjectId> getProjectsConfiguredWithId(String serviceNowExportProjectId)
			throws StorageException {
		List<PublicProjectId> projects = new ArrayList<>();
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			if (project.isDeleting()) {
				continue;
			}
			ServiceNowExportSettingsOption settings = ServiceNowExportSettingsOption.getInstance(indexLayer
					.openProjectStorageSystem(project).openProjectIndex(ProjectOptionIndex.class, null));
			if (serviceNowExportProjectId.equals(settings.getServiceNowExportProjectId())) {
				projects.add(project.getPrimaryPublicId());
			}
		}
		return projects;
	}

	/**
	 * Returns the configured ID as public project ID if it is a public ID (primary or alternative) of an existing
	 * project, else an empty optional.
	 */
	public static Optional<PublicProjectId> tryValidateServiceNowExportProjectId(ProjectIndex projectIndex,
			String serviceNowExportProjectId) throws StorageException {
		if (StringUtils.isEmpty(serviceNowExportProjectId)) {
			return Optional.empty();
		}
		PublicProjectId projectId = new PublicProjectId(serviceNowExportProjectId.trim());
		Optional<ProjectInfo> project = projectIndex.tryResolveProject(projectId);
		if (project.isEmpty() || !project.get().getPublicIds().contains(projectId)) {
			return Optional.empty();
		}
		return Optional.of(projectId);
	}
}
