/*
 * Serves the REST endpoints that read and edit a project's stored configuration and its
 * properties, and adapts two older request formats onto the same logic. An edit validates
 * identifiers and loads the stored configuration. It then decides whether a re-analysis is needed
 * by comparing code scopes, parent, external storage mapping, branching, backend and finally
 * connectors, and optionally validates. Depending on that decision and the caller's consent, it
 * then either refreshes the project and bumps its creation timestamp, refreshes and triggers a
 * re-analysis, or changes nothing. Legacy formats are converted by JSON round trips and all end in
 * editProjectWithConfiguration. Validation failures become 400 responses carrying a
 * ValidationErrorResponseEntity.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.CodeScopeValidationViolation;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorChangeSet;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.log.AuditLogs;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.migration.project_configuration.V44CodeScopeMigration;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Allows to get and edit project configurations. */
@Path("api/projects/{project}/configuration")
public class ProjectConfigurationService extends ApiBase implements ProjectConfigurationServiceApi {

	@Override
	public ProjectConfiguration getProjectConfiguration(PublicProjectId projectId) throws StorageException {
		// The global project index turns the public id from the path into the internal id under
		// which the configuration is stored.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		ProjectConfiguration projectConfiguration = ProjectUtils
				.retrieveProjectConfig(projectIndex.resolveToInternalId(projectId), getIndexLayer());
		CCSMAssert.isNotNull(projectConfiguration);
		// The project index is handed over so the parent reference can be resolved through it
		// before the configuration leaves the service.
		return projectConfiguration.withPublicParentId(projectIndex);
	}

	@Override
	public boolean editProjectWithConfiguration(ProjectConfiguration projectConfiguration, boolean reAnalyseIfRequired, boolean skipProjectValidation)
			throws StorageException, BadRequestException {
		// Identifiers are checked before anything is read from storage, so a malformed request
		// fails without touching the index layer.
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);

		// The creator is only used later, when the project is refreshed; it is built here so both
		// refresh branches share it.
		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(), getUser().getUsername(),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		// Declared outside the try so both catch blocks can report it; it stays false if the
		// failure happens while loading or comparing, before a decision was made.
		boolean reAnalysisRequired = false;
		try {
			// The stored configuration is found by the internal id inside the submitted body, so
			// the body must carry the internal id of an existing project.
			ProjectConfiguration oldProjectConfig = ProjectUtils
					.retrieveProjectConfig(projectConfiguration.getInternalId(), getIndexLayer());
			CCSMAssert.isNotNull(oldProjectConfig);

			// The decision is made before validation because the connector change set below
			// depends on it.
			reAnalysisRequired = projectReAnalysisRequired(projectConfiguration, oldProjectConfig);

			ConnectorChangeSet changeSet = ProjectServiceUtils.collectConnectorsToValidate(
					reAnalysisRequired,
					oldProjectConfig,
					projectConfiguration,
					getIndexLayer()
			);

			// When validation is skipped, the negated flag passed on below also turns off
			// validation during the refresh.
			if (!skipProjectValidation) {
				projectConfiguration.validate(getIndexLayer(), getUser().getUsername(),
						!StringUtils.isEmpty(projectConfiguration.getExternalStorageBackend()),
						changeSet);
			}

			return getUpdateOrReAnalysisResult(projectConfiguration, projectCreator, reAnalysisRequired, reAnalyseIfRequired,
					!skipProjectValidation, changeSet);
		} catch (ProjectConfigurationException e) {
			// A null collection means the failure was not about code scopes, for example a
			// connector problem identified by its index.
			Collection<CodeScopeValidationViolation> codeScopeValidationViolations = e.getCodeScopeViolations();
			if (codeScopeValidationViolations != null) {
				// Code scope violations are reported as requiring a re-analysis.
				reAnalysisRequired = true;
			}

			// For example, a code scope violation reached before the decision was made still
			// yields a body with parameterReAnalysisRequired true, the message, the violations and
			// any connector index.
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(new ValidationErrorResponseEntity(reAnalysisRequired, e.getMessage(),
							codeScopeValidationViolations, e.getConnectorIndex()))
					.build());
		} catch (TriggerCompilationException e) {
			// Trigger compilation failures carry no code scope violations or connector index, so
			// both are sent as null.
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(new ValidationErrorResponseEntity(reAnalysisRequired, e.getMessage(), null, null))
					.build());
		}
	}

	@Override
	public Map<String, String> getProjectProperties(PublicProjectId projectId) throws StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		ProjectConfiguration projectConfiguration = ProjectUtils
				.retrieveProjectConfig(projectIndex.resolveToInternalId(projectId), getIndexLayer());
		CCSMAssert.isNotNull(projectConfiguration);
		return projectConfiguration.getProperties();
	}

	@Override
	public void updateProjectProperties(PublicProjectId projectId, Map<String, String> properties)
			throws StorageException {
		// Unlike the read methods, the meta index is opened directly with the public id, without
		// resolving it through the project index.
		MetaIndex projectMetaIndex = getIndexLayer().openMetaIndex(projectId);

		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		CCSMAssert.isNotNull(projectConfiguration);
		projectConfiguration.setProperties(properties);
		// Writing back is required; the setter alone only changes the loaded object. No
		// re-analysis check or timestamp update happens on this path.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Updates the project create timestamp or triggers a re-analysis depending on the result of
	 * projectReAnalysisRequired().
	 */
	private boolean getUpdateOrReAnalysisResult(ProjectConfiguration projectConfiguration,
												ProjectCreator projectCreator, boolean reAnalysisRequired,
												boolean reAnalyzeIfRequired, boolean validateProject, ConnectorChangeSet changeSet)
			throws StorageException, ProjectConfigurationException,
				   TriggerCompilationException {
		// Three outcomes: with no re-analysis needed, the project is refreshed (third flag true),
		// its timestamp renewed and the change audited as non-reanalysing. With re-analysis needed
		// and consent, it is refreshed (third flag false) and re-analysis is triggered. With
		// re-analysis needed and no consent, nothing is written and true is returned so the client
		// can retry with consent.
		if (!reAnalysisRequired) {
			projectCreator.refreshProject(projectConfiguration, validateProject,
					true, false, validateProject, changeSet);
			updateProjectInfosCreationTimestampToNow(projectConfiguration);

			// The audit flag mirrors which branch ran: false here, true in the re-analysis branch.
			AuditLogs.projectConfigChanged(projectConfiguration.getPrimaryPublicId().toString(), false);

		} else if (reAnalyzeIfRequired) {
			projectCreator.refreshProject(projectConfiguration, validateProject,
					false, false, validateProject, changeSet);
			ProjectServiceUtils.triggerReanalysis(projectConfiguration.getInternalId(), serviceInfo, validateProject);

			AuditLogs.projectConfigChanged(projectConfiguration.getPrimaryPublicId().toString(), true);
		}
		// The returned value reports need rather than action: true is returned even when nothing
		// was saved for lack of consent.
		return reAnalysisRequired;
	}

	/** Updates ProjectInfo creation timestamp to current time (because configuration settings have changed). */
	private void updateProjectInfosCreationTimestampToNow(ProjectConfiguration projectConfiguration)
			throws StorageException {
		// The project index is reached through the service's own index layer here, not through the
		// global storage system used by the read methods.
		ProjectIndex projectIndex = serviceInfo.getIndexLayer().openProjectIndex();
		ProjectInfo projectInfo = projectIndex.resolveProject(projectConfiguration.getInternalId());
		// Renewing the creation timestamp on every edit that skips re-analysis marks the project
		// as changed even though its analysis data is kept.
		projectInfo.setCreationTimestamp(DateTimeUtils.millisNow());
		projectIndex.setProject(projectInfo);
	}

	/**
	 * Checks whether the project needs to be re-analyzed based on the given project configurations. Returns true iff
	 * any of the following changed:
	 *
	 * <ul>
	 * <li>Any of the {@link com.melnevo.core.analysis.configuration.index.model.CodeScope}s</li>
	 * <li>The parent project</li>
	 * <li>The external storage id</li>
	 * <li>The branching configuration</li>
	 * <li>The external storage backend</li>
	 * <li>Any of the connector configurations</li>
	 * </ul>
	 *
	 * @param newProjectConfig the new configuration
	 * @param oldProjectConfig the old configuration
	 */
	private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig, ProjectConfiguration oldProjectConfig)
			throws StorageException, ProjectConfigurationException {
		// Checks run from cheap to costly and stop at the first difference; connectors, which need
		// retrieval from the index layer, are only loaded when every other setting is equal.
		if (codeScopesRequireReanalysis(newProjectConfig.getCodeScopes(), oldProjectConfig.getCodeScopes())) {
			return true;
		}
		// The new configuration's parent is first converted to internal form, since the stored
		// configuration is compared in that form.
		if (!Objects.equals(oldProjectConfig.getParentProjectId(), newProjectConfig.withInternalParentId(getIndexLayer()).getParentProjectId())) {
			return true;
		}
		if (!Objects.equals(oldProjectConfig.getExternalStorageProjectMappingId(), newProjectConfig.getExternalStorageProjectMappingId())) {
			return true;
		}
		if (!Objects.equals(oldProjectConfig.getBranchingConfiguration(), newProjectConfig.getBranchingConfiguration())) {
			return true;
		}
		if (!Objects.equals(oldProjectConfig.getExternalStorageBackend(), newProjectConfig.getExternalStorageBackend())) {
			return true;
		}
		// The last flag is true only when an external storage backend is set, matching how
		// validation is called in the edit flow.
		List<ConnectorDescriptorBase> newConnectors = ProjectConfiguration
				.retrieveConnectors(getIndexLayer(), getUser().getUsername(), newProjectConfig, false, !StringUtils.isEmpty(newProjectConfig.getExternalStorageBackend()));
		// Retrieval for the old side may return an empty list when its external accounts no longer
		// exist.
		List<ConnectorDescriptorBase> oldConnectors = retrieveOldConnectors(oldProjectConfig);
		return ConnectorReanalysisDetector.connectorsRequireReAnalysis(newConnectors, oldConnectors);
	}

	/**
	 * Checks if modified code scope settings require a full re-analysis, i.e. any task has to be re-run.
	 * The code scopes are compared pairwise by position, field by field.
	 */
	private boolean codeScopesRequireReanalysis(List<CodeScope> newCodeScopes, List<CodeScope> oldCodeScopes) {
		// For example, old scopes [A, B] and new scopes [A, B, C] return true at once without any
		// field comparison.
		if (newCodeScopes.size() != oldCodeScopes.size()) {
			// Adding or removing code scopes always requires a re-analysis.
			return true;
		}

		// Scopes are paired by index, so merely reordering [A, B] into [B, A] counts as a change
		// because the names at index 0 differ.
		for (int i = 0; i < newCodeScopes.size(); i++) {
			boolean reanalysisRequiredForScope = codeScopeRequiresReanalysis(newCodeScopes.get(i), oldCodeScopes.get(i));
			if (reanalysisRequiredForScope) {
				// No need to continue with other scopes. Complete reanalysis is triggered.
				return true;
			}
		}

		return false;
	}

	private boolean codeScopeRequiresReanalysis(CodeScope newCodeScope, CodeScope oldCodeScope) {
		if (!newCodeScope.getName().equals(oldCodeScope.getName())) {
			// Renaming a code scope requires a re-analysis.
			return true;
		}

		if (analysisProfileRequiresReanalysis(newCodeScope, oldCodeScope)) {
			return true;
		}

		// Path and content patterns are compared as sets, so order and duplicates do not matter.
		if (differAsSets(newCodeScope.getPathIncludes(), oldCodeScope.getPathIncludes())) {
			return true;
		}

		if (differAsSets(newCodeScope.getPathExcludes(), oldCodeScope.getPathExcludes())) {
			return true;
		}

		if (differAsSets(newCodeScope.getContentIncludes(), oldCodeScope.getContentIncludes())) {
			return true;
		}

		return differAsSets(newCodeScope.getContentExcludes(), oldCodeScope.getContentExcludes());
	}

	/** Returns whether one of the lists has an entry the other lacks. */
	private static boolean differAsSets(List<String> first, List<String> second) {
		// Both directions are needed: for first [a] and second [a, b], only the second difference,
		// {b}, is non-empty, so the result is true; [a, b] against [b, a, a] gives two empty
		// differences and false.
		return !CollectionUtils.differenceSet(first, second).isEmpty()
				|| !CollectionUtils.differenceSet(second, first).isEmpty();
	}

	private boolean analysisProfileRequiresReanalysis(CodeScope newCodeScope, CodeScope oldCodeScope) {
		// Only profile names are compared; the old name comes from the embedded profile when
		// present, otherwise from the referenced name, while the new side always uses the
		// referenced name. Changing the contents of an embedded profile without renaming it is not
		// detected here.
		AnalysisProfile oldEmbeddedAnalysisProfile = oldCodeScope.getEmbeddedProfile();
		String oldAnalysisProfileName;
		if (oldEmbeddedAnalysisProfile == null) {
			// profile referenced by name
			oldAnalysisProfileName = oldCodeScope.getProfile();
		} else {
			// embedded profile
			oldAnalysisProfileName = oldEmbeddedAnalysisProfile.getName();
		}

		// By definition, an analysis profile has a name. This assertion should never fail.
		CCSMAssert.isNotNull(oldAnalysisProfileName);

		// A re-analysis is required if the new profile name differs from the old one.
		return !oldAnalysisProfileName.equals(newCodeScope.getProfile());
	}

	private List<ConnectorDescriptorBase> retrieveOldConnectors(
			ProjectConfiguration oldProjectConfig) throws StorageException, ProjectConfigurationException {
		List<ConnectorDescriptorBase> oldConnectors;
		// Starts empty so a swallowed missing-account failure leaves an empty list, which is then
		// compared against the new connectors.
		oldConnectors = Collections.emptyList();
		try {
			oldConnectors = ProjectConfiguration.retrieveConnectors(getIndexLayer(), getUser().getUsername(),
					oldProjectConfig, false, !StringUtils.isEmpty(oldProjectConfig.getExternalStorageBackend()));
		} catch (ProjectConfigurationException e) {
			// The user may have deleted some of the used external accounts, so missing external accounts are
			// ignored here and the old connectors stay empty.
			if (!e.getMessage().contains("External accounts not found: ")) {
				// Every other configuration failure propagates and aborts the edit as a validation
				// error.
				throw e;
			}
		}
		return oldConnectors;
	}

	@Override
	public ProjectConfiguration71To98 getProjectConfiguration71To98(PublicProjectId projectId) throws StorageException {
		// Going through the current read method reuses its id resolution and assertion.
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectId);
		// Only the default code scope's profile name and embedded profile are carried over;
		// further code scopes have no place in this format.
		ProjectConfiguration71To98 legacyProjectConfiguration = new ProjectConfiguration71To98(
				projectConfiguration.getName(),
				projectConfiguration.getInternalId(),
				projectConfiguration.getExternalStorageProjectMappingId(),
				projectConfiguration.getPublicIds(),
				projectConfiguration.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE),
				projectConfiguration.getExternalStorageBackend()
		);
		legacyProjectConfiguration
				.setEmbeddedProfile(projectConfiguration.getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE));
		return legacyProjectConfiguration;
	}

	@Override
	public boolean editProjectWithConfiguration71To98(ProjectConfiguration71To98 legacyProjectConfiguration, boolean reAnalyzeIfRequired, boolean skipProjectValidation)
			throws StorageException, BadRequestException {
		// The legacy body is migrated to the current model first, so validation, re-analysis
		// detection and errors follow the current edit flow.
		ProjectConfiguration projectConfiguration = migrateProjectConfigToMelnevo99(legacyProjectConfiguration);
		return editProjectWithConfiguration(projectConfiguration, reAnalyzeIfRequired, skipProjectValidation);
	}

	@Override
	public V89ProjectConfigurationUnmigrated getProjectConfigurationMelnevo56To70(PublicProjectId projectId, boolean skipAliasResolution) throws StorageException {
		// The oldest format is built from the next older one, so it also carries only the default
		// code scope's profile.
		ProjectConfiguration71To98 projectConfiguration = getProjectConfiguration71To98(projectId);
		try {
			// The JSON round trip maps between the two types by matching property names rather
			// than field by field in code.
			V89ProjectConfigurationMigrated migratedProjectConfiguration = JsonUtils
					.deserializeFromJson(JsonUtils.serializeToJSON(projectConfiguration), V89ProjectConfigurationMigrated.class);
			return new V89ProjectConfigurationUnmigrated(migratedProjectConfiguration);
		} catch (JsonSerializationException e) {
			throw new BadRequestException(
					"There was a problem during conversion of the given project configuration to the legacy API format",
					e);
		}
	}

	@Override
	public boolean editProjectWithConfigurationMelnevo56To70(V89ProjectConfigurationUnmigrated legacyProjectConfiguration, boolean reAnalyseIfRequired, boolean skipProjectValidation) throws StorageException, BadRequestException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// The legacy id is treated as a public project id; when a project exists, its internal id
		// is attached so the edit updates that project.
		Optional<ProjectInfo> existingProjectInfo = projectIndex
				.tryResolveProject(new PublicProjectId(legacyProjectConfiguration.id));
		V89ProjectConfigurationMigrated newProjectConfiguration = existingProjectInfo
				.map(projectInfo -> new V89ProjectConfigurationMigrated(legacyProjectConfiguration,
						projectInfo.getInternalId()))
				.orElseGet(() -> new V89ProjectConfigurationMigrated(legacyProjectConfiguration));
		try {
			ProjectConfiguration71To98 projectConfiguration = JsonUtils
					.deserializeFromJson(JsonUtils.serializeToJSON(newProjectConfiguration), ProjectConfiguration71To98.class);
			// A default branching configuration is set before the edit, so the branching
			// comparison is made against that default.
			projectConfiguration.setDefaultBranchingConfiguration();
			// The converted body passes through the code scope migration as well before reaching
			// the current edit flow.
			return editProjectWithConfiguration71To98(projectConfiguration, reAnalyseIfRequired, skipProjectValidation);
		} catch (JsonSerializationException e) {
			throw new BadRequestException(
					"There was a problem during conversion of the given project configuration to the current API format",
					e);
		}
	}

	/**
	 * The code scope migration works on the serialized JSON text, between serializing the legacy
	 * object and reading it back as the current model.
	 */
	private static @NonNull ProjectConfiguration migrateProjectConfigToMelnevo99(ProjectConfiguration71To98 projectConfiguration) throws StorageException {
		try {
			String projectConfigurationJson = JsonUtils.serializeToJSON(projectConfiguration);
			String migratedProjectConfigurationJson = V44CodeScopeMigration.migrate(projectConfigurationJson);
			return JsonUtils.deserializeFromJson(migratedProjectConfigurationJson,
					ProjectConfiguration.class);
		} catch (JsonSerializationException e) {
			// Conversion failures here surface as StorageException, whereas the two oldest-format
			// methods report them as BadRequestException.
			throw new StorageException(e);
		}
	}

	/** Data transfer object class for {@link ProjectConfigurationService#editProjectWithConfiguration} */
	@SuppressWarnings("unused")
	public static class ValidationErrorResponseEntity {

		/**
		 * True when the edit had been found to need a re-analysis before failing, or whenever code
		 * scope violations are reported.
		 */
		@JsonProperty
		private final boolean parameterReAnalysisRequired;

		@JsonProperty
		private final String message;

		/**
		 * Null when the failure was not about code scopes.
		 */
		@JsonProperty
		private final @Nullable Collection<CodeScopeValidationViolation> codeScopeViolations;

		/**
		 * Position of the failing connector as reported by the exception; null for trigger
		 * compilation failures.
		 */
		@JsonProperty
		private final @Nullable Integer connectorIndex;

		/**
		 * Marked as JSON creator so the body can also be read back into this type, for example by
		 * API clients.
		 */
		@JsonCreator
		public ValidationErrorResponseEntity(@JsonProperty boolean parameterReAnalysisRequired,
											 @JsonProperty String message,
											 @JsonProperty @Nullable Collection<CodeScopeValidationViolation> codeScopeViolations,
											 @JsonProperty @Nullable Integer connectorIndex) {
			this.parameterReAnalysisRequired = parameterReAnalysisRequired;
			this.message = message;
			this.codeScopeViolations = codeScopeViolations;
			this.connectorIndex = connectorIndex;
		}
	}

}
