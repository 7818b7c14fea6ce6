/*
 * Registers external tool rules as finding descriptions and adds rules not seen before to external
 * analysis groups, keyed by quality indicator. Those groups and their finding options are written
 * into each given analysis profile, a new profile version is stored, and the findings schema of
 * every project using the profile is rebuilt. A schema rebuild compiles a dummy project from the
 * profile and copies its prepend directives and default-scope schema into the real project's code
 * scopes. Descriptions and groups must be stored before profiles change, because the profile
 * update reads groups that the earlier steps return.
 */
package com.melnevo.index.external.input;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail;
import com.melnevo.index.upload.IExternalToolRule;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Utility class to update an {@link AnalysisProfile} with new findings (finding descriptions, findings schemas etc.). */
public class AnalysisProfileUpdater {

	/**
	 * Global indexes and storage systems are opened from this layer each time they are needed;
	 * none of them are cached except the group description index.
	 */
	private final IndexLayer indexLayer;
	private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	public AnalysisProfileUpdater(IndexLayer indexLayer) throws StorageException {
		// This index holds both the finding descriptions and the analysis groups of each tool; a
		// StorageException here stops construction.
		externalFindingsGroupDescriptionIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		this.indexLayer = indexLayer;
	}

	/**
	 * Updates the given {@link AnalysisProfile} with new findings, by adding new
	 * finding descriptions, and creating a new {@link AnalysisProfile} version.
	 */
	public void updateAnalysisProfiles(EAnalysisTool tool, Collection<IExternalToolRule> rules,
			List<AnalysisProfile> profiles) throws ProjectConfigurationException {
		// Each checked failure, including a ProjectConfigurationException itself, is rethrown
		// wrapped in a new ProjectConfigurationException.
		try {
			// Descriptions are stored for every rule, known or new, before this check, so texts of
			// known rules are rewritten even when the method then returns early.
			Set<IExternalToolRule> addedRules = registerFindingDescriptions(rules, tool);
			// When every rule id already had a description, no profile version is created and no
			// project schema is rebuilt.
			if (addedRules.isEmpty()) {
				// no new rules added
				return;
			}
			updateAnalysisProfiles(tool, profiles, addedRules);
		} catch (IOException | SolmeRioException | ProjectConfigurationException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Updates the findings schema of the given project and analysis profile- */
	public static void updateFindingsSchema(IProjectId projectId, @Nullable String analysisProfileName,
			AnalysisProfileIndex analysisProfileIndex, IndexLayer indexLayer) throws StorageException {
		// The meta index and configuration are read once and shared by every profile update below.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// With a name, only the code scopes that use that profile are touched.
		if (analysisProfileName != null) {
			updateFindingsSchemaForAnalysisProfile(analysisProfileIndex, indexLayer.openGlobalStorageSystem(),
					analysisProfileName, projectMetaIndex, projectConfiguration, projectStorageSystem);
		} else {
			// if no profile is specified, we update all profiles
			for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
				AnalysisProfile embeddedProfile = codeScope.getEmbeddedProfile();
				// A code scope without an embedded profile fails this assertion and stops the
				// loop, so later scopes are not updated.
				CCSMAssert.isNotNull(embeddedProfile,
						"expected embedded profile to exist when updating the findings schema");
				// Each code scope is handled in turn by the name of its embedded profile.
				updateFindingsSchemaForAnalysisProfile(analysisProfileIndex, indexLayer.openGlobalStorageSystem(),
						embeddedProfile.getName(), projectMetaIndex, projectConfiguration, projectStorageSystem);
			}
		}
	}

	/** Updates the findings description in the {@link AnalysisProfile} and creates a new version. */
	private void updateAnalysisProfiles(EAnalysisTool tool, List<AnalysisProfile> profiles,
			Set<IExternalToolRule> addedRules) throws IOException, SolmeRioException, ProjectConfigurationException {

		/* Create Group to enable if not exists */
		ListMap<String, ExternalAnalysisGroup> externalAnalysisGroup = createExternalAnalysisGroupIfNotExists(
				addedRules, tool);

		// Both profile indexes are opened once and shared by every profile in the loop.
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = indexLayer
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);

		// update analysis profiles to reference added materials
		for (AnalysisProfile analysisProfile : profiles) {
			// The profile object is changed in place, so the version stored next already holds the
			// new groups and options.
			updateAnalysisGroups(analysisProfile, externalAnalysisGroup);

			// The version is recorded with a system author and message; the following call then
			// makes the profile current without further notice.
			AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
					analysisProfile, "[System]", "Profile updated by System", indexLayer.openGlobalStorageSystem());
			AnalysisProfileUtils.updateCurrentProfileSilently(analysisProfileVersionedIndex, analysisProfileIndex,
					analysisProfile);
			// Each profile iteration rescans every project to find the ones that use this profile.
			updateReferencingProjects(analysisProfile.getName(), analysisProfileIndex);
		}
	}

	private void updateAnalysisGroups(AnalysisProfile analysisProfile,
			ListMap<String, ExternalAnalysisGroup> externalAnalysisGroup)
			throws StorageException, ProjectConfigurationException {
		// Group descriptors missing from this template are registered on it below, so later
		// lookups in the same loop find them.
		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
				indexLayer.openGlobalStorageSystem());

		for (Map.Entry<String, List<ExternalAnalysisGroup>> entry : externalAnalysisGroup.entrySet()) {
			// Indicators are matched by exact name; a missing one is created and added to the
			// profile so its groups have a home.
			QualityIndicator qualityIndicator = analysisProfile.getQualityIndicators().stream()
					.filter(q -> q.getName().equals(entry.getKey())).findAny().orElse(null);
			if (qualityIndicator == null) {
				qualityIndicator = new QualityIndicator(entry.getKey());
				analysisProfile.addQualityIndicator(qualityIndicator);
			}
			for (ExternalAnalysisGroup analysisGroup : entry.getValue()) {

				String analysisGroupName = analysisGroup.getGroupName();
				AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroupName);
				// A group unknown to the template gets a descriptor with no configuration items,
				// so the call below creates the group but adds no options to it.
				if (analysisGroupDescriptor == null) {
					/* Create Analysis Group Template*/
					analysisGroupDescriptor = new AnalysisGroupDescriptor(analysisGroupName,
							new ConfigurationItemBase[0]);
					template.registerAnalysisGroup(analysisGroupDescriptor);
				}

				// The map key is passed on as the indicator name, so the group lands under the
				// indicator found or created above.
				addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor, entry.getKey());
			}
		}
	}

	private ListMap<String, ExternalAnalysisGroup> createExternalAnalysisGroupIfNotExists(
			Collection<IExternalToolRule> rules, EAnalysisTool tool) throws IOException, SolmeRioException {
		// Existing groups of this tool; their mappings are extended rather than replaced.
		List<ExternalAnalysisGroup> allGroups = externalFindingsGroupDescriptionIndex.getGroups(tool);
		ListMap<String, ExternalAnalysisGroup> newGroupsByQualityIndicator = new ListMap<>();

		// Rules are bucketed by analysis group name; a rule whose group is null makes groupingBy
		// throw a NullPointerException.
		Map<String, List<IExternalToolRule>> valuesByGroup = rules.stream()
				.collect(Collectors.groupingBy(IExternalToolRule::getAnalysisGroup));
		for (Map.Entry<String, List<IExternalToolRule>> entry : valuesByGroup.entrySet()) {
			String analysisGroupName = entry.getKey();
			List<IExternalToolRule> rulesInAnalysisGroup = entry.getValue();
			Optional<ExternalAnalysisGroup> optionalGroup = allGroups.stream()
					.filter(g -> g.getGroupName().equals(analysisGroupName)).findFirst();

			// Rule ids are joined with a pipe; rules with ids A and B give "A|B".
			String joinedIds = rulesInAnalysisGroup.stream().map(IExternalToolRule::getId)
					.collect(Collectors.joining("|"));

			ExternalAnalysisGroup newGroup;
			if (optionalGroup.isEmpty()) {
				newGroup = new ExternalAnalysisGroup(analysisGroupName, joinedIds);
			} else {
				// An existing mapping "X" becomes "X|A|B" for the example above, keeping earlier
				// ids first.
				String newMapping = optionalGroup.get().getMapping();
				newMapping = newMapping + "|" + joinedIds;
				newGroup = new ExternalAnalysisGroup(analysisGroupName, newMapping);
			}

			Set<String> qualityIndicators = rulesInAnalysisGroup.stream().map(IExternalToolRule::getQualityIndicator)
					.collect(Collectors.toSet());
			// A group whose rules name two different indicators trips this assertion, because a
			// group can sit under only one indicator.
			CCSMAssert.isTrue(qualityIndicators.size() == 1,
					"All rules with the same analysis group must have the same quality indicator");

			String qualityIndicator = qualityIndicators.iterator().next();
			// One indicator may collect several groups, hence a list map.
			newGroupsByQualityIndicator.add(qualityIndicator, newGroup);
		}

		// Only groups built in this call are passed to the store, grouped by indicator.
		externalFindingsGroupDescriptionIndex.storeGroups(newGroupsByQualityIndicator.getValues(), tool);
		return newGroupsByQualityIndicator;
	}

	/** @return all newly added rules */
	private Set<IExternalToolRule> registerFindingDescriptions(Collection<IExternalToolRule> rules, EAnalysisTool tool)
			throws IOException, SolmeRioException {
		// Stored descriptions keyed by type id; if two share an id, the later one wins.
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();
		for (ExternalFindingsDescription externalFindingsDescription : externalFindingsGroupDescriptionIndex
				.getDescriptions(tool)) {
			descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
		}

		Set<IExternalToolRule> addedRuleIds = new HashSet<>();
		for (IExternalToolRule rule : rules) {
			String ruleId = rule.getId();
			// The check runs before the put below, so of two incoming rules with the same new id
			// only the first is reported as added, while the last one's description is kept.
			if (!descriptions.containsKey(ruleId)) {
				addedRuleIds.add(rule);
			}
			// A null full description is stored as an empty string.
			ExternalFindingsDescription description = new ExternalFindingsDescription(ruleId, rule.getReadableName(),
					StringUtils.emptyIfNull(rule.getFullDescription()), rule.getFindingEnablement());
			descriptions.put(ruleId, description);

		}

		// The whole merged map, old and new entries, is written back for the tool.
		externalFindingsGroupDescriptionIndex.storeDescriptions(new ArrayList<>(descriptions.values()), tool);
		return addedRuleIds;
	}

	/** Adds the new findings descriptions as options of the given analysis group. */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			AnalysisGroupDescriptor analysisGroupDescriptor, String qualityIndicator) {
		// The group is fetched or created even when the descriptor has no items, so an empty group
		// still appears in the profile.
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName, qualityIndicator);
		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			// Only finding descriptors become options; other configuration items are skipped.
			if (!(configItem instanceof FindingDescriptor)) {
				continue;
			}
			// Options that already have a value are left alone, so enablement set earlier
			// survives; only missing ones get the descriptor's default.
			if (analysisGroup.getOptionValue(configItem.getName()) == null) {
				analysisGroup.setOptionValue(configItem.getName(),
						((FindingDescriptor) configItem).getEnablement().toString());
			}

		}
	}

	/** Returns the analysis group of the specified analysis profile, creating it if it does not exist. */
	private static AnalysisGroup getOrCreateAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			String qualityIndicator) {
		// Called from updateAnalysisGroups, the indicator has already been ensured on the profile,
		// so the lookup below finds it there.
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			Optional<QualityIndicator> codeAnomaliesQualityIndicator = analysisProfile.getQualityIndicators().stream()
					.filter(q -> qualityIndicator.equals(q.getName())).findFirst();
			if (codeAnomaliesQualityIndicator.isEmpty()) {
				codeAnomaliesQualityIndicator = Optional.of(new QualityIndicator("Code Anomalies"));
			}

			// The new group is attached to the matched indicator and returned for its options to
			// be filled.
			analysisGroup = new AnalysisGroup(analysisGroupName);
			codeAnomaliesQualityIndicator.get().addGroup(analysisGroup);
		}
		return analysisGroup;
	}

	/** Update all projects which use the given analysis profile. */
	private void updateReferencingProjects(String analysisProfileName, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		// The project index lists every project in global storage, so the scan below covers all of
		// them.
		ProjectIndex projectIndex = indexLayer.openGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);

		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(projectIndex,
				indexLayer);
		// A profile that no project references needs no schema rebuild.
		if (!projectsByProfile.containsKey(analysisProfileName)) {
			return;
		}
		// The keys are the public ids of the projects whose code scopes reference this profile.
		for (PublicProjectId projectId : projectsByProfile.get(analysisProfileName).getCodeScopesByReferencedProjectIds()
				.getKeys()) {
			// Each project is rebuilt for this profile name only, not for all of its scopes.
			updateFindingsSchema(projectId, analysisProfileName, analysisProfileIndex, indexLayer);
		}
	}

	/** Inspects all projects in search for used analysis profiles. */
	private static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(ProjectIndex projectIndex,
			IndexLayer indexLayer) throws StorageException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();
		List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
		// Ids are mapped from the same list, so position i in both lists refers to the same
		// project.
		List<PublicProjectId> projectIds = CollectionUtils.map(projectInfos, ProjectInfo::getPrimaryPublicId);

		for (int i = 0; i < projectIds.size(); i++) {
			// Each call adds this project's profile usage into the shared map rather than
			// returning it.
			AnalysisProfileUtils.getProfileUsageInfoForProject(projectIds.get(i), projectInfos.get(i), null, false,
					indexLayer, projectsUsingProfile);
		}

		return projectsUsingProfile;
	}

	/**
	 * Updates the given analysis profile in the given project and copies the resulting findings schema into the
	 * project's code scopes using that profile.
	 */
	private static void updateFindingsSchemaForAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			GlobalStorageSystem globalStorageSystem, String analysisProfileName, MetaIndex projectMetaIndex,
			ProjectConfiguration projectConfiguration, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// The profile is obtained for this project's configuration before being compiled into a
		// dummy project.
		AnalysisProfile profile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex, projectMetaIndex,
				projectConfiguration, analysisProfileName);

		try {
			// The dummy project is built from this one profile alone, so its schema reflects only
			// that profile.
			IndexLayer dummyIndexLayer = ProjectValidationUtils.createDummyProject(List.of(profile), null,
					globalStorageSystem, true);
			ProjectStorageSystem dummyProjectPartition = ProjectValidationUtils
					.getDummyProjectPartition(dummyIndexLayer);

			// Only code scopes configured with this profile name receive the copied schema.
			copyProjectInfos(projectStorageSystem, dummyProjectPartition,
					projectConfiguration.getCodeScopeNamesForAnalysisProfile(profile.getName()));
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Compilation or configuration failures surface as an HTTP 500 error, not as a checked
			// exception.
			throw new InternalServerErrorException("Could not create a dummy project to update findings schema.", e);
		}
	}

	/**
	 * Copies the project and finding schema info from the dummy partition to the
	 * given project.
	 */
	private static void copyProjectInfos(ProjectStorageSystem projectStorageSystem,
			ProjectStorageSystem dummyProjectPartition, List<CodeScopeName> codeScopeNames) throws StorageException {

		// The dummy project keeps its schema under the default code scope, which is why DEFAULT is
		// read below.
		FindingsSchemaIndex dummyFindingSchemaIndex = dummyProjectPartition.openProjectIndex(FindingsSchemaIndex.class,
				null);

		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		MetaIndex dummyMetaIndex = dummyProjectPartition.openProjectIndex(MetaIndex.class, null);
		// Prepend directives are replaced project-wide, even when the list of code scopes is
		// empty.
		metaIndex.setValue(dummyMetaIndex.getValue(PrependDirectivesDetail.class), PrependDirectivesDetail.class);

		FindingsSchemaIndex findingSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		for (CodeScopeName codeScopeName : codeScopeNames) {
			// The same default-scope schema is copied into every listed scope, one scope at a
			// time.
			FindingsSchema findingsSchema = dummyFindingSchemaIndex.getFindingsSchema(CodeScopeName.DEFAULT);
			findingSchemaIndex.setFindingsSchema(findingsSchema, codeScopeName);
			// Finding type descriptions are copied alongside the schema so that each scope's
			// schema and descriptions stay in step.
			findingSchemaIndex.setFindingTypeDescriptions(codeScopeName, dummyFindingSchemaIndex
					.getCodeScopeSpecificFindingTypeDescriptions(CodeScopeName.DEFAULT));
		}
	}
}
