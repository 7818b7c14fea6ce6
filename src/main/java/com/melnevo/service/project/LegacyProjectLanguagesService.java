/*
 * Lists the languages configured for a project under a legacy path. It calls
 * ProjectLanguagesService's static method directly with this service's index layer instead of
 * obtaining a service instance.
 */
package com.melnevo.service.project;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Legacy path for {@link ProjectLanguagesService}. */
@Hidden
@LegacyApi
@Path("project-languages")
public class LegacyProjectLanguagesService extends ApiBase {

	@GET
	@Operation(summary = "Get project languages", description = "Returns a list of languages a project has been configured for", tags = {
			"Project"})
	@RequiresNoPermission
	public ELanguage[] getLanguages(@QueryParam("project") PublicProjectId projectId) throws StorageException {
		List<ELanguage> languages = ProjectLanguagesService.getProjectLanguages(projectId, getIndexLayer());
		// The list is copied into an array, so the response is a plain array of language values;
		// an empty list gives an empty array.
		return languages.toArray(ELanguage[]::new);
	}
}
