package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Service returning the languages a project is configured for (in the analysis profiles of its code scopes). */
@Path("api/projects/{project}/languages")
public class ProjectLanguagesService extends ApiBase {

	/** Returns the languages of the project. */
	@GET
	@Operation(summary = "Get project languages", description = "Returns a list of languages a project has been configured for", tags = {
			"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ELanguage> getLanguages() throws StorageException {
		return getProjectLanguages(serviceInfo.getPrimaryPublicId(), getIndexLayer());
	}

	/**
	 * Returns the languages configured in at least one code scope of the given project, sorted by name. Unknown
	 * projects have no languages.
	 */
	public static List<ELanguage> getProjectLanguages(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		if (projectId == null || indexLayer.openProjectIndex().tryResolveProject(projectId).isEmpty()) {
			return List.of();
		}
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		if (projectConfiguration == null) {
			return List.of();
		}
		List<ELanguage> languages = new ArrayList<>(projectConfiguration.getConfiguredLanguages());
		languages.sort(Comparator.comparing(ELanguage::name));
		return languages;
	}
}
