/*
 * Serves read-only GET endpoints that report which languages, and per code scope which tools,
 * analysis covers. The project endpoint reads the profiles returned for the project's own storage
 * system. The scope endpoint reads the project configuration from the project's meta index and
 * resolves one analysis profile per code scope against the global profile index. The profile
 * endpoint looks up a single named profile in the global index. All three hand their profiles to
 * getLanguagesFromAnalysisProfiles, which wraps each language in a Language and sorts by readable
 * name; getConfigLanguages instead lists every supported language without consulting any profile.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.project.ConfigurationToolsService;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for retrieving the configuration languages.
 */
@Path("api/config-languages")
public class ConfigurationLanguagesService extends ApiBase {

	/** Returns the config languages of the given project */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get configuration languages",
		description = "Returns the languages available for analysis for a specific project, " +
			"sorted by their readable name.", tags = {"Project", "Analysis profiles"})
	public List<Language> getConfigLanguagesForProject(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// The profiles come from the project's storage system, not the global profile index that
		// the other endpoints open.
		List<AnalysisProfile> analysisProfiles = AnalysisProfileUtils.getEmbeddedAnalysisProfiles(getProjectStorageSystem(projectId));
		return getLanguagesFromAnalysisProfiles(analysisProfiles);
	}

	/** Returns the languages and tools per code scope of the given project */
	@GET
	@Path("{project}/scopes")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get configuration languages and tools per scope",
		description = "Returns the languages and tools available per code scope for analysis for a specific project.",
		tags = {"Project", "Analysis profiles"})
	public Map<CodeScopeName, LanguagesAndTools> getScopeAwareLanguagesAndTools(
			@PathParam("project") PublicProjectId projectId)
			throws StorageException, ProjectConfigurationException {
		// The project configuration only names the profiles, so both the project's meta index and
		// the global AnalysisProfileIndex are needed to turn it into a profile for each scope.
		MetaIndex projectMetaIndex = getProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		CodeScopeAware<AnalysisProfile> analysisProfilePerScope =
				projectConfiguration.getAnalysisProfilePerScope(openGlobalIndex(AnalysisProfileIndex.class));

		Map<CodeScopeName, LanguagesAndTools> result = new HashMap<>();
		// Each scope is handled on its own; its single profile is wrapped in a list so the
		// list-based helpers shared with the other endpoints can be reused.
		analysisProfilePerScope.iterator().forEachRemaining(entry -> {
			List<AnalysisProfile> analysisProfiles = List.of(entry.getValue());
			// The sorted Language list is turned back into a set of ELanguage, so the name order
			// the helper produced is not kept in the result.
			Set<ELanguage> languages =
					getLanguagesFromAnalysisProfiles(analysisProfiles).stream()
							.map(Language::getLanguage)
							.collect(Collectors.toSet());
			// The scope's languages are passed in together with its profile, so the tools reported
			// for a scope depend on the languages computed just above.
			Set<EAnalysisTool> tools =
					ConfigurationToolsService.getToolsFromAnalysisProfiles(analysisProfiles, languages);

			// Scope names are the keys of a HashMap, so the response gives no order of scopes.
			result.put(entry.getKey(), new LanguagesAndTools(languages, tools));
		});
		return result;
	}

	/** Returns the config languages of a given analysis profile */
	@GET
	@Path("analysis-profile/{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get configuration languages",
		description = "Returns the languages in the given analysis profile, " +
			"sorted by their readable name.", tags = "Analysis profiles")
	public List<Language> getConfigLanguagesForAnalysisProfile(
			@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		// The profile name is the same path parameter that the RequiresBasicPermission annotation
		// checks for view permission.
		AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);

		return getLanguagesFromAnalysisProfiles(List.of(analysisProfile));
	}

	/**
	 * The configured languages come back as a set, so the order of the returned list depends only
	 * on the sort step, which uses Language.compareTo.
	 */
	private static List<Language> getLanguagesFromAnalysisProfiles(List<AnalysisProfile> analysisProfiles) {
		Set<ELanguage> configuredLanguages = AnalysisProfileUtils.getConfiguredLanguages(analysisProfiles);

		return configuredLanguages.stream()
				.map(Language::new)
				.sorted()
				.collect(Collectors.toList());
	}

	/** Returns the supported config languages of the CQSE Check Framework */
	@GET
	@RequiresNoPermission(description = "This is available to every authenticated user.")
	@Operation(summary = "Get configuration languages",
		description = "Returns the languages available for analysis, sorted by their readable name.",
		tags = "Analysis profiles")
	public List<Language> getConfigLanguages() {
		// Unlike the endpoints above, this list depends on no project or profile, only on the
		// languages AnalysisProfileUtils reports as supported.
		List<Language> languages = new ArrayList<Language>();
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			languages.add(new Language(language));
		}
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Represents a configuration language from the CQSE Check Framework
	 */
	public static class Language implements Comparable<Language> {

		/** The config language */
		@JsonProperty
		private final ELanguage language;

		/** The language in a human-readable text */
		@JsonProperty
		private final String name;

		/**
		 * The readable name is read once at construction, so sorting and the JSON name field both
		 * use the same string.
		 */
		public Language(ELanguage language) {
			this.language = language;
			this.name = language.getReadableName();
		}

		/** Compares the language names */
		@Override
		public int compareTo(Language o) {
			// String.compareTo is case-sensitive, so any name starting with an uppercase letter
			// sorts before every name starting with a lowercase letter.
			return name.compareTo(o.name);
		}

		public ELanguage getLanguage() {
			return language;
		}

	}

	/** Represents a set of programming languages and the analysis tools available in a code scope. */
	public record LanguagesAndTools(
			@JsonProperty Set<ELanguage> languages,
			@JsonProperty Set<EAnalysisTool> tools
	) {}
}
