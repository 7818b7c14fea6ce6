package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex.AnalysisProfileEditVersion;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Utility methods for analysis profiles: creating them from configuration templates, storing their versions and
 * reading the profiles that projects use.
 */
public final class AnalysisProfileUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The suffix of the names of the default profiles of the languages. */
	private static final String DEFAULT_PROFILE_SUFFIX = " (default)";

	private AnalysisProfileUtils() {
		// utility class
	}

	/** Stores the profile as new version (unless it equals the current version). */
	public static void addNewAnalysisProfileVersion(AnalysisProfileVersionedIndex versionedIndex,
			AnalysisProfileIndex profileIndex, AnalysisProfile profile, String editedBy, String editComment)
			throws StorageException {
		versionedIndex.addNewAnalysisProfileVersion(profile, editedBy, editComment);
	}

	/**
	 * Stores the profile as new version (unless it equals the current version). The profile index shows the versioned
	 * index's current versions, so both see the new version.
	 */
	public static void addNewAnalysisProfileVersion(AnalysisProfileVersionedIndex versionedIndex,
			AnalysisProfileIndex profileIndex, AnalysisProfile profile, String editedBy, String editComment,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		addNewAnalysisProfileVersion(versionedIndex, profileIndex, profile, editedBy, editComment);
	}

	/** Replaces the current version of the profile without adding a new version. */
	public static void updateCurrentProfileSilently(AnalysisProfileVersionedIndex versionedIndex,
			AnalysisProfileIndex profileIndex, AnalysisProfile profile) throws StorageException {
		versionedIndex.updateCurrentProfileSilently(profile.getName(), profile);
	}

	/** Returns the internal tools for the language that are available and enabled by default. */
	public static Set<EAnalysisTool> collectInternalTools(ELanguage language) {
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			if (tool.isInternal() && tool.isAvailable() && tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		return tools;
	}

	/** Returns the languages for which analysis profiles can be created. */
	public static List<ELanguage> getSupportedLanguages() {
		return List.of(ELanguage.getUserVisibleLanguages());
	}

	/** Creates the default profile of each supported language, unless it exists. */
	public static void createDefaultAnalysisProfiles(GlobalStorageSystem globalStorageSystem)
			throws StorageException, MigrationException {
		AnalysisProfileIndex profileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfileVersionedIndex versionedIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		for (ELanguage language : getSupportedLanguages()) {
			String name = language.getReadableName() + DEFAULT_PROFILE_SUFFIX;
			if (profileIndex.getProfile(name) != null) {
				continue;
			}
			try {
				AnalysisProfile profile = new AnalysisProfile(name, EnumSet.of(language),
						collectInternalTools(language));
				ConfigurationTemplate template = getTemplateForProfile(profile, globalStorageSystem);
				createQualityIndicators(profile, template);
				createGlobalOptions(profile, template);
				addNewAnalysisProfileVersion(versionedIndex, profileIndex, profile,
						AnalysisProfileVersionedIndex.SYSTEM_NAME, AnalysisProfileVersionedIndex.DEFAULT_PROFILE);
			} catch (ProjectConfigurationException e) {
				LOGGER.error("Could not create the default analysis profile " + name + ": " + e.getMessage(), e);
			}
		}
	}

	/** Returns the configuration template for the languages and tools of the profile. */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile profile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools(),
				globalStorageSystem);
	}

	/**
	 * Adds the quality indicators of the template, with the default values of their active groups' options and active
	 * findings and metrics.
	 */
	public static void createQualityIndicators(AnalysisProfile profile, ConfigurationTemplate template) {
		for (QualityIndicatorTemplate indicatorTemplate : template.getQualityIndicators()) {
			QualityIndicator indicator = new QualityIndicator(indicatorTemplate.getName());
			for (String groupName : indicatorTemplate.getGroupNames()) {
				AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(groupName);
				if (descriptor == null || !descriptor.isActive()) {
					continue;
				}
				AnalysisGroup group = new AnalysisGroup(groupName);
				for (ConfigurationItemBase item : descriptor.getConfigurationItems()) {
					if (item instanceof ConfigOptionDescriptorBase option) {
						group.setOptionValue(option.getName(), option.retrieveValueAsString());
					} else if (item instanceof FindingDescriptor finding && finding.isActive()) {
						group.setOptionValue(finding.getName(), finding.getEnablement().name());
					} else if (item instanceof MetricDescriptor && item.isActive()) {
						group.setOptionValue(item.getName(), Boolean.toString(true));
					}
				}
				indicator.addGroup(group);
			}
			profile.addQualityIndicator(indicator);
		}
	}

	/** Sets the global options of the template with their default values. */
	public static void createGlobalOptions(AnalysisProfile profile, ConfigurationTemplate template) {
		for (ConfigOptionDescriptorBase option : template.getGlobalOptions()) {
			profile.setOptionValue(option.getName(), option.retrieveValueAsString());
		}
	}

	/**
	 * Applies the option values of the profile's analysis groups to the template. The checks (findings) that a profile
	 * created by this version stores (see {@link #createQualityIndicators(AnalysisProfile, ConfigurationTemplate)}),
	 * but the profile does not configure, are recorded as unconfigured (new) checks of their group.
	 */
	public static void synchronizeAnalysisGroups(ConfigurationTemplate template, AnalysisProfile profile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		Set<String> storedGroupNames = new HashSet<>();
		template.getQualityIndicators().forEach(indicator -> storedGroupNames.addAll(indicator.getGroupNames()));
		for (AnalysisGroupDescriptor descriptor : template.getAnalysisGroups()) {
			AnalysisGroup group = getAnalysisGroup(profile, descriptor.getName());
			for (ConfigurationItemBase item : descriptor.getConfigurationItems()) {
				String value = group == null ? null : group.getOptionValue(item.getName());
				if (value != null) {
					item.setValue(value);
				} else if (item instanceof FindingDescriptor finding && finding.isActive()
						&& storedGroupNames.contains(descriptor.getName())) {
					descriptor.addUnconfiguredCheck(finding.getReadableName());
				}
			}
		}
	}

	/** Returns the analysis group of the given name in any quality indicator of the profile, or null. */
	public static @Nullable AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String analysisGroupName) {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				if (group.getName().equals(analysisGroupName)) {
					return group;
				}
			}
		}
		return null;
	}

	/** Returns the analysis group of the given name in the given quality indicator of the profile, or null. */
	public static @Nullable AnalysisGroup getAnalysisGroupByName(AnalysisProfile profile, String qualityIndicatorName,
			String analysisGroupName) {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			if (indicator.getName().equals(qualityIndicatorName)) {
				for (AnalysisGroup group : indicator.getGroups()) {
					if (group.getName().equals(analysisGroupName)) {
						return group;
					}
				}
			}
		}
		return null;
	}

	/** Returns the quality indicators of all given profiles. */
	public static List<QualityIndicator> getQualityIndicators(Collection<AnalysisProfile> profiles) {
		List<QualityIndicator> indicators = new ArrayList<>();
		profiles.forEach(profile -> indicators.addAll(profile.getQualityIndicators()));
		return indicators;
	}

	/** Returns the languages of all given profiles. */
	public static Set<ELanguage> getConfiguredLanguages(Collection<AnalysisProfile> profiles) {
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		profiles.forEach(profile -> languages.addAll(profile.getLanguages()));
		return languages;
	}

	/** Returns the languages of the profiles embedded in the project configuration of the meta index. */
	public static Set<ELanguage> getConfiguredLanguages(MetaIndex projectMetaIndex) throws StorageException {
		return getConfiguredLanguages(getEmbeddedAnalysisProfiles(projectMetaIndex));
	}

	/** Returns the tools of the profiles embedded in the project configuration of the meta index. */
	public static Set<EAnalysisTool> getConfiguredTools(MetaIndex projectMetaIndex) throws StorageException {
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);
		getEmbeddedAnalysisProfiles(projectMetaIndex).forEach(profile -> tools.addAll(profile.getTools()));
		return tools;
	}

	/** Returns the profiles embedded in the project's configuration, one for each code scope. */
	public static List<AnalysisProfile> getEmbeddedAnalysisProfiles(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return getEmbeddedAnalysisProfiles(projectStorageSystem.openProjectIndex(MetaIndex.class, null));
	}

	private static List<AnalysisProfile> getEmbeddedAnalysisProfiles(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration configuration = getProjectConfiguration(projectMetaIndex);
		List<AnalysisProfile> profiles = new ArrayList<>();
		for (CodeScopeName codeScopeName : configuration.getCodeScopeNames()) {
			AnalysisProfile profile = configuration.getEmbeddedProfile(codeScopeName);
			if (profile != null) {
				profiles.add(profile);
			}
		}
		return profiles;
	}

	/** Returns the profile embedded in the project's configuration for the given code scope. */
	public static AnalysisProfile getEmbeddedAnalysisProfile(MetaIndex projectMetaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		AnalysisProfile profile = getProjectConfiguration(projectMetaIndex).getEmbeddedProfile(codeScopeName);
		if (profile == null) {
			throw new StorageException("No analysis profile is embedded for code scope " + codeScopeName);
		}
		return profile;
	}

	/** Returns the profile embedded in the project's configuration for the default code scope. */
	public static AnalysisProfile getDefaultEmbeddedAnalysisProfile(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return getEmbeddedAnalysisProfile(projectStorageSystem.openProjectIndex(MetaIndex.class, null),
				CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	private static ProjectConfiguration getProjectConfiguration(MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			throw new StorageException("The project has no configuration.");
		}
		return configuration;
	}

	/**
	 * Embeds the current version of the named profile into the project configuration for all code scopes that use
	 * the profile, stores the configuration in the meta index and returns the profile.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex profileIndex, MetaIndex projectMetaIndex,
			ProjectConfiguration projectConfiguration, String analysisProfileName) throws StorageException {
		AnalysisProfile profile = profileIndex.getProfile(analysisProfileName);
		if (profile == null) {
			throw new StorageException("No analysis profile named " + analysisProfileName);
		}
		for (CodeScopeName codeScopeName : projectConfiguration.getCodeScopeNames()) {
			AnalysisProfile embedded = projectConfiguration.getEmbeddedProfile(codeScopeName);
			if (analysisProfileName.equals(projectConfiguration.getAnalysisProfileName(codeScopeName))
					|| embedded != null && analysisProfileName.equals(embedded.getName())) {
				projectConfiguration.setEmbeddedProfile(profile, codeScopeName);
			}
		}
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		return profile;
	}

	/** Returns the profile of each code scope of the project: the embedded one, else the referenced one. */
	private static CodeScopeAware<AnalysisProfile> getProfilesPerCodeScope(AnalysisProfileIndex profileIndex,
			ProjectConfiguration projectConfiguration) throws StorageException {
		Map<CodeScopeName, AnalysisProfile> profiles = new HashMap<>();
		for (CodeScopeName codeScopeName : projectConfiguration.getCodeScopeNames()) {
			AnalysisProfile profile = projectConfiguration.getEmbeddedProfile(codeScopeName);
			if (profile == null) {
				String name = projectConfiguration.getAnalysisProfileName(codeScopeName);
				profile = name == null ? null : profileIndex.getProfile(name);
			}
			if (profile != null) {
				profiles.put(codeScopeName, profile);
			}
		}
		return CodeScopeAware.fromMap(profiles);
	}

	/** Returns the configuration templates for the profiles of the project's code scopes. */
	public static ConfigurationTemplateManager getTemplateManager(AnalysisProfileIndex profileIndex,
			GlobalStorageSystem globalStorageSystem, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		CodeScopeAware<AnalysisProfile> profiles = getProfilesPerCodeScope(profileIndex, projectConfiguration);
		Map<CodeScopeName, Set<ELanguage>> languages = new HashMap<>();
		Map<CodeScopeName, Set<EAnalysisTool>> tools = new HashMap<>();
		for (Map.Entry<CodeScopeName, AnalysisProfile> entry : profiles) {
			languages.put(entry.getKey(), entry.getValue().getLanguages());
			tools.put(entry.getKey(), entry.getValue().getTools());
		}
		return ConfigRegistry.getInstance().initializeConfigurationTemplateManager(CodeScopeAware.fromMap(languages),
				CodeScopeAware.fromMap(tools), profiles.getCodeScopeNames(), globalStorageSystem);
	}

	/** Returns the quality indicators of the profiles of the project's code scopes. */
	public static CodeScopeAware<List<QualityIndicator>> getConfiguredQualityIndicatorsPerCodeScope(
			IndexLayer indexLayer, ProjectConfiguration projectConfiguration) throws StorageException {
		Map<CodeScopeName, List<QualityIndicator>> indicators = new HashMap<>();
		for (Map.Entry<CodeScopeName, AnalysisProfile> entry : getProfilesPerCodeScope(
				indexLayer.openGlobalIndex(AnalysisProfileIndex.class), projectConfiguration)) {
			indicators.put(entry.getKey(), entry.getValue().getQualityIndicators());
		}
		return CodeScopeAware.fromMap(indicators);
	}

	/** Reads a (possibly older) profile from its versioned JSON representation, migrating it to the current version. */
	public static @Nullable AnalysisProfile deserializeAnalysisProfile(byte[] data,
			GlobalStorageSystem globalStorageSystem) throws MigrationException {
		String json = new String(data, StandardCharsets.UTF_8);
		if (json.isBlank()) {
			return null;
		}
		return MelnevoVersionContainer.fromJson(json, EAnalysisProfileVersion.context(globalStorageSystem),
				AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");
	}

	/** Reads a profile from its versioned JSON representation and stores it as new version. */
	public static void createAnalysisProfile(byte[] data, AnalysisProfileIndex profileIndex,
			GlobalStorageSystem globalStorageSystem) throws StorageException, MigrationException {
		AnalysisProfile profile = deserializeAnalysisProfile(data, globalStorageSystem);
		if (profile == null) {
			throw new MigrationException("The data contains no analysis profile.");
		}
		addNewAnalysisProfileVersion(globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class),
				profileIndex, profile, AnalysisProfileVersionedIndex.SYSTEM_NAME,
				AnalysisProfileVersionedIndex.PROFILE_IMPORTED);
	}

	/**
	 * Reads a profile from its versioned JSON representation and stores it as new version, if the user may edit the
	 * existing profile of the same name or may create profiles. The user becomes the owner of a new profile.
	 */
	public static void createAnalysisProfileWithPermissionCheck(byte[] data, AnalysisProfileIndex profileIndex,
			ServicePermissions permissions, GlobalStorageSystem globalStorageSystem)
			throws StorageException, MigrationException {
		AnalysisProfile profile = deserializeAnalysisProfile(data, globalStorageSystem);
		if (profile == null) {
			throw new MigrationException("The data contains no analysis profile.");
		}
		boolean exists = profileIndex.getProfile(profile.getName()) != null;
		if (exists) {
			permissions.checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, profile.getName(),
					EBasicPermission.EDIT);
		} else {
			permissions.checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
		}
		addNewAnalysisProfileVersion(globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class),
				profileIndex, profile, AnalysisProfileVersionedIndex.SYSTEM_NAME,
				AnalysisProfileVersionedIndex.PROFILE_IMPORTED);
		if (!exists) {
			permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES,
					profile.getName());
		}
	}

	/**
	 * Records in {@code usageInfoByProfile} (by profile name) which code scopes of the given project use which
	 * analysis profile, and which version of the profile the project has embedded. If
	 * {@code filterByPermissions} is set and permissions are given, a project the user may not view is not listed;
	 * the usage info of its profiles is only flagged as having projects missing because of permissions. Projects
	 * being deleted, projects without configuration and profiles without stored history are skipped.
	 */
	public static void getProfileUsageInfoForProject(PublicProjectId projectId, ProjectInfo projectInfo,
			@Nullable ServicePermissions permissions, boolean filterByPermissions, IndexLayer indexLayer,
			Map<String, AnalysisProfileUsageInfoWithProjects> usageInfoByProfile) throws StorageException {
		if (projectInfo.isDeleting()) {
			return;
		}
		MetaIndex metaIndex = indexLayer.openProjectStorageSystem(projectInfo.getPrimaryPublicId())
				.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			return;
		}
		boolean userMayViewProject = !filterByPermissions || permissions == null
				|| permissions.userHasProjectPermission(projectInfo.getInternalId(), EProjectPermission.VIEW);
		AnalysisProfileVersionedIndex versionedIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);

		for (CodeScopeName codeScopeName : projectConfiguration.getCodeScopeNames()) {
			String profileName = projectConfiguration.getAnalysisProfileName(codeScopeName);
			if (profileName == null) {
				continue;
			}
			AnalysisProfileVersionHistory history = versionedIndex.getValue(profileName);
			if (history == null) {
				LOGGER.debug("Project {} references the analysis profile {}, which has no stored history.",
						projectId, profileName);
				continue;
			}
			AnalysisProfileUsageInfoWithProjects usageInfo = usageInfoByProfile.get(profileName);
			if (usageInfo == null) {
				usageInfo = new AnalysisProfileUsageInfoWithProjects(profileName, new ListMap<>(), false, history,
						history.getProfile().getLanguages());
				usageInfoByProfile.put(profileName, usageInfo);
			}
			if (!userMayViewProject) {
				usageInfo.setProjectsMissingBecauseOfPermissions(true);
				continue;
			}
			usageInfo.getCodeScopesByReferencedProjectIds().add(projectId, codeScopeName);
			usageInfo.setReferencedProjectAnalysisProfileVersion(projectId,
					determineEmbeddedVersion(history, projectConfiguration.getEmbeddedProfile(codeScopeName)));
		}
	}

	/**
	 * Returns the number of the newest version of the history whose profile equals the embedded profile, or null if
	 * there is no embedded profile or no version equals it.
	 */
	private static @Nullable Integer determineEmbeddedVersion(AnalysisProfileVersionHistory history,
			@Nullable AnalysisProfile embeddedProfile) throws StorageException {
		if (embeddedProfile == null) {
			return null;
		}
		List<AnalysisProfileEditVersion> versions = history.getAllVersions();
		for (int i = versions.size() - 1; i >= 0; i--) {
			int versionNumber = versions.get(i).versionNumber();
			if (embeddedProfile.equals(history.getProfileForVersionNumber(versionNumber))) {
				return versionNumber;
			}
		}
		return null;
	}
}

