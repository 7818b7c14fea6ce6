package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.InvalidAnalysisProfileException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/**
 * Validation of analysis profiles and project connectors. An analysis profile is validated by creating a throwaway
 * ("dummy") project using it in an in-memory storage: this runs all analysis configurations of the profile, including
 * their consistency checks, without touching the real storage.
 */
public final class ProjectValidationUtils {

	/** The public id of the dummy project. */
	private static final PublicProjectId DUMMY_PROJECT_ID = PublicProjectId.of("profile-validation-dummy-project");

	/** The name of the dummy project. */
	private static final String DUMMY_PROJECT_NAME = "Analysis profile validation";

	private ProjectValidationUtils() {
		// utility class
	}

	/**
	 * Creates a dummy project in a fresh in-memory index layer, which is returned. The first profile becomes the
	 * profile of the (catch-all) default code scope, every further profile the profile of an additional code scope
	 * (named like the profile) that covers no files. The profiles are stored in the dummy global storage, so they need
	 * not exist in the given one.
	 *
	 * @param connectors          the connectors of the dummy project, or null for none
	 * @param globalStorageSystem the real global storage system (for the analysis profile migrations)
	 * @param validate            whether the dummy project (its connectors and tools) is validated on creation
	 */
	public static IndexLayer createDummyProject(List<AnalysisProfile> profiles,
			@Nullable List<ConnectorConfiguration> connectors, GlobalStorageSystem globalStorageSystem,
			boolean validate) throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		if (profiles.isEmpty()) {
			throw new ProjectConfigurationException("No analysis profile given for the dummy project.");
		}
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer dummyIndexLayer = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The dummy global storage gets the global schema, as the start gives the real one.
		GlobalSchemaRegistry.getInstance().getSchema().save(dummyIndexLayer.openRawGlobalStorageSystem(),
				dummyIndexLayer.getStorageSystemCacheProvider(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME)
						.getCacheAccess(IndexSchemaCache.class));

		// the profile's groups may name the server's external findings and metrics, so their groups and descriptions
		// are copied
		ExternalFindingsGroupDescriptionIndex externalFindings = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		ExternalFindingsGroupDescriptionIndex dummyExternalFindings = dummyIndexLayer
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			dummyExternalFindings.storeGroups(externalFindings.getGroups(tool), tool);
			dummyExternalFindings.storeDescriptions(externalFindings.getDescriptions(tool), tool);
		}
		dummyIndexLayer.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class).putMetrics(
				globalStorageSystem.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class).getAllMetrics());

		AnalysisProfileVersionedIndex profileIndex = dummyIndexLayer
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		List<CodeScope> codeScopes = new ArrayList<>();
		for (AnalysisProfile profile : profiles) {
			profileIndex.updateCurrentProfileSilently(profile.getName(), profile);
			if (codeScopes.isEmpty()) {
				codeScopes.add(CodeScope.createCatchAllCodeScope(profile.getName()));
			} else {
				codeScopes.add(new CodeScope(new CodeScopeName(
						"Scope " + codeScopes.size() + " (" + profile.getName() + ")"), profile.getName(), null,
						List.of(), List.of(), List.of(), List.of()));
			}
		}

		ProjectConfiguration projectConfiguration = new ProjectConfiguration(DUMMY_PROJECT_NAME, null, null,
				List.of(DUMMY_PROJECT_ID), codeScopes, null);
		projectConfiguration.setDefaultBranchingConfiguration();
		if (connectors != null) {
			for (ConnectorConfiguration connector : connectors) {
				projectConfiguration.addConnector(connector);
			}
		}
		new ProjectCreator(dummyIndexLayer, ConfigurationInitializationContext.EInitializationReason.OTHER)
				.createProject(projectConfiguration, validate, false, validate);
		return dummyIndexLayer;
	}

	/** Returns the storage system of the dummy project created by {@link #createDummyProject}. */
	public static ProjectStorageSystem getDummyProjectPartition(IndexLayer dummyIndexLayer) throws StorageException {
		return dummyIndexLayer.openNonCommitResolvingProjectStorageSystem(DUMMY_PROJECT_ID);
	}

	/**
	 * Validates the given analysis profile by creating a dummy project from it.
	 *
	 * @param validateTools whether the dummy project (and with it the configured tools) is validated
	 * @throws InvalidAnalysisProfileException if the profile is invalid
	 */
	public static void validateAnalysisProfile(AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem, boolean validateTools)
			throws StorageException, InvalidAnalysisProfileException {
		AnalysisProfileValidationResult result = validateAnalysisProfiles(List.of(analysisProfile),
				globalStorageSystem, validateTools);
		if (result != null) {
			throw new InvalidAnalysisProfileException(result.getMessage());
		}
	}

	/**
	 * Validates the given analysis profiles (each by a dummy project) and returns the result of the first invalid
	 * one, or null if all are valid.
	 */
	public static @Nullable AnalysisProfileValidationResult validateAnalysisProfiles(
			List<AnalysisProfile> analysisProfiles, GlobalStorageSystem globalStorageSystem, boolean validateTools)
			throws StorageException {
		for (AnalysisProfile analysisProfile : analysisProfiles) {
			try {
				validateCppcheckVariantConfiguration(analysisProfile);
				createDummyProject(List.of(analysisProfile), null, globalStorageSystem, validateTools);
			} catch (ProjectConfigurationException e) {
				return AnalysisProfileValidationResult.from(e);
			} catch (TriggerCompilationException e) {
				return AnalysisProfileValidationResult.from(e);
			}
		}
		return null;
	}

	/**
	 * Checks that the analysis profile uses at most one of the Cppcheck variants run by Melnevo, and only the one that
	 * is available (licensed) on this instance.
	 */
	public static void validateCppcheckVariantConfiguration(AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {
		Set<EAnalysisTool> tools = analysisProfile.getTools();
		if (tools.contains(EAnalysisTool.CPPCHECK_INTERNAL) && tools.contains(EAnalysisTool.CPPCHECK_PREMIUM)) {
			throw new ProjectConfigurationException("The analysis profile '" + analysisProfile.getName()
					+ "' enables both " + EAnalysisTool.CPPCHECK_INTERNAL.getReadableName() + " and "
					+ EAnalysisTool.CPPCHECK_PREMIUM.getReadableName() + "; only one of them may be used.");
		}
		for (EAnalysisTool tool : List.of(EAnalysisTool.CPPCHECK_INTERNAL, EAnalysisTool.CPPCHECK_PREMIUM)) {
			if (tools.contains(tool) && !tool.isAvailable()) {
				throw new ProjectConfigurationException("The analysis profile '" + analysisProfile.getName()
						+ "' enables " + tool.getReadableName() + ", which is not available on this instance.");
			}
		}
	}

	/**
	 * Loads and validates all connectors of the given project (e.g. their credentials).
	 *
	 * @throws ProjectConfigurationException if a connector is invalid
	 */
	public static void validateConnectorsInProject(IProjectId projectId, IndexLayer indexLayer,
			ConfigurationInitializationContext context) throws ProjectConfigurationException, StorageException {
		ProjectInfo projectInfo = indexLayer.openProjectIndex().tryResolveProject(projectId)
				.orElseThrow(() -> new ProjectConfigurationException("Project " + projectId + " does not exist."));
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectInfo,
				indexLayer);
		if (projectConfiguration == null) {
			throw new ProjectConfigurationException("Project " + projectId + " has no configuration.");
		}
		List<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			ConnectorUtils.loadAndValidateConnector(connectors.get(i), context, projectConfiguration.getInternalId(),
					i);
		}
	}
}
