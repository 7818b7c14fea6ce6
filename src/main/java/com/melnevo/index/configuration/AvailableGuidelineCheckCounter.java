/*
 * Computes, for a project, how many available checks exist per guideline rule.
 * countPerGuidelineRule loads the project's configuration and unions the languages of all its
 * analysis profiles. It then builds a configuration template for those languages, limited to
 * internal tools, and collects the names of the finding descriptors in it. Both the names and the
 * languages go to GuidelineMapping for counting. The class holds no state and offers only static
 * methods.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.IndexLayer;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Counts the number of available checks for each guideline rule. */
public final class AvailableGuidelineCheckCounter {

	/**
	 * Used only to report analysis profile names that the project lists but the profile index does
	 * not contain.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Throws so that this utility class cannot be instantiated, not even through reflection.
	 */
	private AvailableGuidelineCheckCounter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Counts the number of available checks for each guideline rule. The concrete languages depend on the analysis
	 * profiles used by the given project.
	 */
	public static CounterSet<String> countPerGuidelineRule(PublicProjectId projectId, IndexLayer indexLayer)
			throws StorageException, ProjectConfigurationException {

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		// The language set is computed once and passed both to the check collection and to the
		// counting call.
		Set<ELanguage> languages = getLanguagesForAllProfiles(projectConfiguration, indexLayer);

		return GuidelineMapping.getInstance().countChecksPerRule(getAvailableCheckIds(languages, indexLayer),
				languages);
	}

	/** Returns the languages of all profiles used by the given project. */
	private static Set<ELanguage> getLanguagesForAllProfiles(ProjectConfiguration projectConfiguration,
			IndexLayer indexLayer) throws StorageException {

		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);

		Set<ELanguage> languages = new HashSet<>();
		// Languages shared by several profiles appear once in the set; profiles covering {A, B}
		// and {B, C} give {A, B, C}.
		for (String analysisProfileName : projectConfiguration.getAnalysisProfileNames()) {
			AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);
			// A missing profile is logged and skipped instead of failing the count, so the result
			// covers only the profiles that were found; if none is found the set stays empty.
			if (analysisProfile == null) {
				LOGGER.error("Analysis profile not found: {}", analysisProfileName);
				continue;
			}
			languages.addAll(analysisProfile.getLanguages());
		}
		return languages;
	}

	/**
	 * Collects the names of all finding descriptors that a configuration template offers for the
	 * given languages and internal tools. The result is a list, so a name that appears in several
	 * analysis groups is added once per group.
	 */
	private static List<String> getAvailableCheckIds(Set<ELanguage> languages, IndexLayer indexLayer)
			throws StorageException, ProjectConfigurationException {

		List<String> availableCheckIds = new ArrayList<>();

		// Only consider internal tools
		Set<EAnalysisTool> tools = EAnalysisTool.getAllToolsFor(languages).stream()
				.filter(EAnalysisTool::isInternal).collect(Collectors.toSet());

		// The template is built on the global storage system from just these languages and tools;
		// no project configuration is passed here.
		ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance()
				.createConfigurationTemplate(languages, tools, indexLayer.openGlobalStorageSystem());

		configurationTemplate.getAnalysisGroups().forEach(analysisGroup -> {
			Collection<ConfigurationItemBase> configurationItems = analysisGroup.getConfigurationItems();
			// Only FindingDescriptor items count as checks; options and other configuration items
			// in the same group are ignored.
			configurationItems.stream().filter(item -> item instanceof FindingDescriptor)
					.forEach(findingDescriptor -> availableCheckIds.add(findingDescriptor.getName()));
		});
		return availableCheckIds;
	}

}
