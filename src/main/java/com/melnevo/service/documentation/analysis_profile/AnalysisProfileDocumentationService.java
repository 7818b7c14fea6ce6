/*
 * Produces a Markdown file download that documents one analysis profile. The handler loads the
 * profile from the global analysis profile index and builds a configuration template from the
 * profile's languages and tools. It also collects the registered checks that support at least one
 * of those languages into a map keyed by check id. The profile, template and map go into a
 * documentation builder, whose result is laid out as Markdown and returned as bytes in a file
 * named after the profile. Both helpers read the profile, so they run only after the lookup
 * succeeds; a missing profile gives 404, a template failure 400 and a builder failure 500.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.documentation.DocumentationBuilderException;
import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rest endpoint for the documentation of an analysis profile.
 */
@Path("api/analysis-profiles/{analysisProfileName}/documentation")

public class AnalysisProfileDocumentationService extends ApiBase {

	/** Returns the documentation for the analysis profile. */
	@GET
	@Produces("text/markdown")
	@Operation(summary = "Get analysis profile documentation",
			description =
					"Returns documentation of an analysis profile. The documentation is restricted to findings " +
							"which are enabled in the profile and includes descriptions of the findings.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = { EBasicPermission.VIEW },
			entityPathParameter = "analysisProfileName")
	public Response downloadAnalysisProfileDocumentation(@PathParam("analysisProfileName") String analysisProfile)
			throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		// The lookup uses the name from the path, and a null result is the only not-found case
		// handled here.
		AnalysisProfile profile = analysisProfileIndex.getProfile(analysisProfile);
		if (profile == null) {
			throw new NotFoundException("No such analysis profile: " + analysisProfile);
		}
		// The template is built before the check map, so a template failure ends the request with
		// 400 before any check info is gathered.
		ConfigurationTemplate template = getTemplate(profile);
		Map<String, CheckInfo> checkInfoMap = buildCheckInfoMap(profile);

		AnalysisProfileDocumentationBuilder docBuilder;
		try {
			// A builder failure is wrapped as a 500 that carries the profile name, unlike the
			// earlier input problems, which are client errors.
			docBuilder = new AnalysisProfileDocumentationBuilder(profile, template, checkInfoMap);
		} catch (DocumentationBuilderException e) {
			throw new InternalServerErrorException(
					"Error creating documentation for analysis profile '" + profile.getName() + "'.", e);
		}
		ProfileDocumentation analysisProfileDoc = docBuilder.getAnalysisProfileDoc();

		Layouter layouter = new Layouter(new MarkdownLayout());
		// Layout runs once over the whole profile documentation; the Markdown layout here has to
		// agree with the Markdown media type and the .md file name used below.
		String analysisProfileDocumentation = analysisProfileDoc.layout(layouter);
		// For example, a profile named "Default" downloads as "Default.md".
		String fileName = profile.getName() + ".md";

		// The Markdown text is converted to bytes and returned as a file download response with
		// the Markdown media type and the name above.
		return ResponseUtils.getFileDownloadResponse(StringUtils.stringToBytes(analysisProfileDocumentation),
				MoreMediaTypes.TEXT_MARKDOWN_TYPE, fileName);
	}

	/**
	 * Asks the config registry for a template that covers the profile's languages and tools. Both
	 * a ProjectConfigurationException and a null template become a 400, so the caller gets either
	 * a non-null template or an exception.
	 */
	private ConfigurationTemplate getTemplate(AnalysisProfile profile) throws BadRequestException {
		ConfigurationTemplate template;
		try {
			template = ConfigRegistry.getInstance()
					.createConfigurationTemplate(profile.getLanguages(), profile.getTools(), getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			throw new BadRequestException("Unable to retrieve configuration template", e);
		}
		if (template == null) {
			throw new BadRequestException("Unable to retrieve configuration template, null returned.");
		}
		return template;
	}

	/**
	 * Starts from every check the registry lists as available and keeps those whose supported
	 * languages share at least one element with the profile's languages. A profile with no
	 * languages therefore yields an empty map.
	 */
	private static Map<String, CheckInfo> buildCheckInfoMap(AnalysisProfile profile) {
		List<CheckInfo> checkInfos =
				CheckRegistry.getInstance().getAvailableChecksInfos().stream().filter(checkInfo -> {
					Set<ELanguage> supportedLanguages = checkInfo.getSupportedLanguages();
					// Filtering only checks that support at least one of the selected languages
					return !Collections.disjoint(supportedLanguages, profile.getLanguages());
				}).toList();

		Map<String, CheckInfo> checkInfoMap = new HashMap<>();
		for (CheckInfo checkInfo : checkInfos) {
			// Keys are check ids; if two kept checks had the same id, the later one in the list
			// would replace the earlier one in the map.
			checkInfoMap.put(checkInfo.getId(), checkInfo);
		}
		return checkInfoMap;
	}
}
