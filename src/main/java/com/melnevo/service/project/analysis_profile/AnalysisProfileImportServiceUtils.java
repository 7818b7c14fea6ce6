package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.InvalidAnalysisProfileException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ProjectValidationUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.exc.MismatchedInputException;

/** Internal utilities for importing analysis profiles. */
public final class AnalysisProfileImportServiceUtils {

    /**
     * Creates a configuration template for the given tool and languages and adds the analysis groups to the quality
     * indicators given in the mapping. Unless Melnevo defaults are enabled, all groups not in the mapping are
     * removed from the quality indicators.
     */
    public static ConfigurationTemplate getConfigurationTemplate(
            EAnalysisTool analysisTool, Set<ELanguage> languages, boolean enableMelnevoDefaults,
            Map<String, String> groupToQualityIndicatorMapping,
            GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
        // The template covers only the given languages and this single tool, so groups from other
        // tools are never offered to the mapping below.
        ConfigurationTemplate template =
                ConfigRegistry.getInstance().createConfigurationTemplate(languages, Set.of(analysisTool),
                        globalStorageSystem);

        // Figure out quality indicators from groups
        for (var groupToQualityIndicator : groupToQualityIndicatorMapping.entrySet()) {
            String analysisGroup = groupToQualityIndicator.getKey();
            String qualityIndicatorName = groupToQualityIndicator.getValue();

            // A quality indicator named in the mapping is created if the template lacks it, even
            // when none of its groups exist.
            QualityIndicatorTemplate qualityIndicator =
                    template.getOrCreateQualityIndicatorTemplate(qualityIndicatorName);
            // Groups absent from the template are skipped silently, and a group already attached
            // is not added twice.
            if (!qualityIndicator.getGroupNames().contains(analysisGroup) &&
                    template.getAnalysisGroup(analysisGroup) != null) {
                qualityIndicator.addGroup(template.getAnalysisGroup(analysisGroup));
            }
        }

        // Prune groups that we don't need
        if (!enableMelnevoDefaults) {
            // Pruning runs over every quality indicator, including ones the mapping never names,
            // so with defaults off those keep only mapped groups and may end up empty.
            for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
                // Names are collected first and removed afterwards, so the group list is not
                // changed while it is being iterated.
                Set<String> groupsToRemove = new HashSet<>();
                for (String analysisGroupName : qualityIndicatorTemplate.getGroupNames()) {
                    if (!groupToQualityIndicatorMapping.containsKey(analysisGroupName)) {
                        groupsToRemove.add(analysisGroupName);
                    }
                }
                qualityIndicatorTemplate.removeGroups(groupsToRemove);
            }
        }

        return template;
    }

    /**
     * Disables all checks in {@code analysisGroups} for which the given {@code enabledChecks} is not provided based on
     * all findings enumerated in the given {@link ConfigurationTemplate}.
     */
    public static void disableMelnevoDefaultChecks(
            Collection<AnalysisGroup> analysisGroups,
            ConfigurationTemplate configurationTemplate,
            Set<String> enabledChecks
    ) {
        // Only configuration items that are finding descriptors count as checks; other options in
        // a group are never switched off here.
        Set<String> allFindings = configurationTemplate.getAnalysisGroups().stream()
                .flatMap(groupDescriptor -> groupDescriptor.getConfigurationItems().stream()
                        .filter(FindingDescriptor.class::isInstance)
                        .map(ConfigurationItemBase::getName))
                .collect(Collectors.toSet());

        for (AnalysisGroup analysisGroup : analysisGroups) {
            for (String option : analysisGroup.getOptionNames()) {
                // Options that are not findings are left untouched, as are findings listed in the
                // enabled set. An empty enabled set switches off every known finding.
                if (allFindings.contains(option) && !enabledChecks.contains(option)) {
                    analysisGroup.setOptionValue(option, EFindingEnablement.OFF.toString());
                }
            }
        }
    }

    /**
     * Parses a YAML file from a multipart upload, and interprets it as an arbitrary YAML mapping.
     *
     * @param configuration The form data for the uploaded YAML file.
     * @param fileKind      Short description used in error messages, for example {@code "Quality Model file"}.
     * @return The parsed mapping, not null.
     * @throws BadRequestException If the file is empty, is not valid YAML or does not contain a mapping at the top
     *                             level.
     */
    public static Map<String, Object> parseYamlMapping(FormDataBodyPart configuration, String fileKind) {
        Map<String, Object> parsedYaml;
        try {
            // A top-level list or scalar raises a mismatched-input error, which is caught before
            // the general Jackson error because it is a subtype of it.
            parsedYaml = YamlUtils.readMap(configuration.getEntityAs(InputStream.class));
        } catch (MismatchedInputException e) {
            throw new BadRequestException("Invalid " + fileKind + ": expected a YAML mapping at the top level.",
                    e);
        } catch (JacksonException e) {
            throw new BadRequestException("The uploaded file is not a valid YAML file.", e);
        }

        // An empty upload parses to null rather than to an empty map, so it is rejected here as a
        // separate case.
        if (parsedYaml == null) {
            throw new BadRequestException("Invalid " + fileKind + ": the file is empty.");
        }
        return parsedYaml;
    }

    /**
     * Checks that no analysis profile with the given name exists already, and throws otherwise.
     */
    public static void checkProfileNameAvailable(String analysisProfileName,
                                                 GlobalStorageSystem globalStorageSystem) throws StorageException {
        AnalysisProfileIndex analysisProfileIndex =
                globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
        // The lookup is by exact name; a profile that exists only under a different spelling of
        // the name does not block the import.
        if (analysisProfileIndex.getProfile(analysisProfileName) != null) {
            throw new BadRequestException("An analysis profile named '" + analysisProfileName +
                    "' already exists. Choose a different name, or delete the existing profile first.");
        }
    }

    /**
     * Creates a new analysis profile with the given contents. Checks that the name is not taken yet, validates the
     * analysis profile, writes a new version to the analysis profile index and makes the current user its owner.
     *
     * @param analysisProfile  The analysis profile to create.
     * @param globalStorageSystem  The global storage system.
     * @param servicePermissions   The service permissions.
     * @param editedBy             The user who is importing the analysis profile.
     * @throws StorageException If accessing the index fails.
     * @throws InvalidAnalysisProfileException If the provided analysis profile is not valid.
     */
    public static void createProfile(
            AnalysisProfile analysisProfile,
            GlobalStorageSystem globalStorageSystem,
            ServicePermissions servicePermissions,
            String editedBy
    ) throws StorageException, InvalidAnalysisProfileException {
        // The name check comes first so that a clash is reported before any validation work is
        // done or anything is written.
        checkProfileNameAvailable(analysisProfile.getName(), globalStorageSystem);

        // Validation runs before the write, so an invalid profile never reaches the index.
        ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);

        // Ownership is granted only after the write succeeds; a failed write leaves no permission
        // entry for a profile that does not exist.
        writeNewProfileVersion(analysisProfile, globalStorageSystem, editedBy);

        servicePermissions.createPermissionModifier()
                .makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfile.getName());
    }

    /**
     * Updates an existing analysis profile with the given contents. Validates the analysis profile and writes a new
     * version to the analysis profile index.
     *
     * @param analysisProfile     The new version of the analysis profile to be written.
     * @param globalStorageSystem The global storage system.
     * @param editedBy            The user who is importing the analysis profile.
     * @throws StorageException If writing the new version to the index fails.
     * @throws InvalidAnalysisProfileException If the provided analysis profile is not valid.
     */
    public static void updateProfile(
            AnalysisProfile analysisProfile,
            GlobalStorageSystem globalStorageSystem,
            String editedBy
    ) throws StorageException, InvalidAnalysisProfileException {
        // There is no check that the profile exists, so an update under a new name writes a fresh
        // version without assigning an owner.
        ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);

        writeNewProfileVersion(analysisProfile, globalStorageSystem, editedBy);
    }

    /**
     * Writes the given {@link AnalysisProfile} to the index.
     */
    private static void writeNewProfileVersion(AnalysisProfile analysisProfile,
                                               GlobalStorageSystem globalStorageSystem, String editedBy)
            throws StorageException, InvalidAnalysisProfileException {
        AnalysisProfileVersionedIndex analysisProfileVersionedIndex =
                globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
        AnalysisProfileIndex analysisProfileIndex =
                globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
        // Both the versioned index and the plain profile index are passed, so the history and the
        // current profile are updated by one call.
        AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
                analysisProfile, editedBy, "Analysis Profile imported", globalStorageSystem);
    }

    /**
     * Instantiation always throws; the class only has static members.
     */
    private AnalysisProfileImportServiceUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
