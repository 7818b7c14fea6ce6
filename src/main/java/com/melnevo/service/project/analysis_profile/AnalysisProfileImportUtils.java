package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/** Utilities for importing analysis profiles. */
public final class AnalysisProfileImportUtils {

    /**
     * Creates a configuration template for the given tool and languages and adds the analysis groups to the quality
     * indicators given in the mapping. Unless Melnevo defaults are enabled, all groups not in the mapping are
     * removed from the quality indicators.
     */
    public static ConfigurationTemplate createConfigurationTemplate(EAnalysisTool analysisTool,
            Set<ELanguage> languages, boolean enableMelnevoDefaults,
            Map<String, String> groupToQualityIndicatorMapping,
            GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
        // The template covers only the given languages and this single tool.
        ConfigurationTemplate template =
                ConfigRegistry.getInstance().createConfigurationTemplate(languages, Set.of(analysisTool),
                        globalStorageSystem);

        // Figure out quality indicators from groups
        for (Map.Entry<String, String> groupAndIndicator : groupToQualityIndicatorMapping.entrySet()) {
            // The indicator is created if missing. Mapped groups that the template does not know
            // are skipped, and duplicates are not added.
            QualityIndicatorTemplate qualityIndicator =
                    template.getOrCreateQualityIndicatorTemplate(groupAndIndicator.getValue());
            if (!qualityIndicator.getGroupNames().contains(groupAndIndicator.getKey()) &&
                    template.getAnalysisGroup(groupAndIndicator.getKey()) != null) {
                qualityIndicator.addGroup(template.getAnalysisGroup(groupAndIndicator.getKey()));
            }
        }

        // Prune groups that we don't need
        if (!enableMelnevoDefaults) {
            removeUnusedAnalysisGroups(groupToQualityIndicatorMapping, template);
        }

        return template;
    }

    /**
     * Removes all unused analysis groups from the configuration template.
     * It removes all analysis groups from all quality indicators which are not mapped definitions inside the
     * group to quality indicator mapping.
     */
    private static void removeUnusedAnalysisGroups(Map<String, String> groupToQualityIndicatorMapping,
                                                   ConfigurationTemplate template) {
        // Every quality indicator is pruned, including those the mapping never names, so they keep
        // only mapped groups and may become empty.
        for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
            // Removal is deferred until iteration ends, so the group list is not modified while it
            // is being read.
            Set<String> groupsToRemove = new HashSet<>();
            for (String analysisGroupName : qualityIndicatorTemplate.getGroupNames()) {
                if (!groupToQualityIndicatorMapping.containsKey(analysisGroupName)) {
                    groupsToRemove.add(analysisGroupName);
                }
            }
            qualityIndicatorTemplate.removeGroups(groupsToRemove);
        }
    }

    /** Returns the analysis groups of all quality indicators of the profile, keyed by their name. */
    public static @NonNull Map<String, AnalysisGroup> getAnalysisGroupsByName(AnalysisProfile analysisProfile) {
        // Throws IllegalStateException if two quality indicators contain a group with the same
        // name, because toMap rejects duplicate keys.
        return analysisProfile.getQualityIndicators().stream()
                .flatMap(it -> it.getGroups().stream())
                .collect(Collectors.toMap(NamedConfigurableObjectBase::getName, Function.identity()));
    }

    /**
     * Disables all checks in {@code analysisGroups} for which the given {@code checksToKeep} is not provided based on
     * all findings enumerated in the given {@link ConfigurationTemplate}.
     */
    public static void disableAllChecksExcept(
            Collection<AnalysisGroup> analysisGroups,
            Set<String> checksToKeep,
            ConfigurationTemplate configurationTemplate
    ) {
        // Only finding descriptors count as checks; other options are left as they are.
        Set<String> allFindings = configurationTemplate.getAnalysisGroups().stream()
                .flatMap(groupDescriptor -> groupDescriptor.getConfigurationItems().stream()
                        .filter(it -> it instanceof FindingDescriptor)
                        .map(ConfigurationItemBase::getName))
                .collect(Collectors.toSet());

        for (AnalysisGroup analysisGroup : analysisGroups) {
            for (String option : analysisGroup.getOptionNames()) {
                // An empty set of checks to keep switches off every finding the template knows
                // about.
                if (allFindings.contains(option) && !checksToKeep.contains(option)) {
                    analysisGroup.setOptionValue(option, EFindingEnablement.OFF.toString());
                }
            }
        }
    }

    /**
     * Instantiation always throws; the class only has static members.
     */
    private AnalysisProfileImportUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
