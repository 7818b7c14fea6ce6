/*
 * Ensures a default analysis profile exists in the global storage for hosted instances, and
 * creates it on first run. createAnalysisProfile first looks the profile up by its fixed name and
 * stops if it is found. Otherwise buildAnalysisProfile assembles a profile for a fixed set of
 * languages and their internal tools, fills its quality indicators and global options from a
 * configuration template, and stores it as a new version. Finally the "Provisioned Users" group is
 * granted the viewer role on the profile.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Util class for creating the analysis profile on melnevo.io
 */
public class MelnevoIoAnalysisProfileUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the created analysis profile */
	public static final String PROFILE_NAME = "Melnevo.io (default)";

	/** The languages included in the analysis profile */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = ImmutableSet.of(
			ELanguage.JAVA,
			ELanguage.CS,
			ELanguage.PYTHON,
			ELanguage.KOTLIN,
			ELanguage.SWIFT);

	/** Quality indicators to disable in the default profile */
	private static final Set<String> DISABLED_QUALITY_INDICATORS = ImmutableSet.of("Testing");

	/**
	 * Check if an analysis profile exists for hosted instances. If not, create it.
	 */
	public static void createAnalysisProfile(GlobalStorageSystem schemaAwareGlobalPartition) throws StorageException {
		AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition.openGlobalIndex(AnalysisProfileIndex.class);

		// Do not generate a new profile version if the profile already exists.
		if (profileIndex.getProfile(PROFILE_NAME) != null) {
			// Returning here also skips the viewer grant below, so that grant is only made on the
			// run that first creates the profile.
			return;
		}

		// The versioned index and the plain profile index are both passed to
		// addNewAnalysisProfileVersion, which records the profile as a new version authored by
		// "[System]".
		AnalysisProfileVersionedIndex profileVersionedIndex = schemaAwareGlobalPartition.openGlobalIndex(
				AnalysisProfileVersionedIndex.class);

		try {
			AnalysisProfile profile = buildAnalysisProfile(schemaAwareGlobalPartition);
			String comment = "Default Profile";
			AnalysisProfileUtils.addNewAnalysisProfileVersion(profileVersionedIndex, profileIndex, profile, "[System]",
					comment);
		} catch (ProjectConfigurationException e) {
			// A configuration failure is logged rather than rethrown, so callers only see
			// StorageException from this method.
			LOGGER.fatal("Error creating analysis profile " + PROFILE_NAME, e);
		}

		PermissionIndex permissionIndex = schemaAwareGlobalPartition.openGlobalIndex(PermissionIndex.class);

		// The group is looked up by name and created if it does not exist yet, so repeated setups
		// reuse the same group.
		UserGroup viewGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition, "Provisioned Users");

		// grant all provisioned users view permission on the profile
		permissionIndex.changeBasicRoleAssignments(EBasicPermissionScope.ANALYSIS_PROFILES, PROFILE_NAME,
				new RoleChange(viewGroup, EBasicRole.VIEWER.getReadableName()));

	}

	/**
	 * Builds the profile in memory only; storing it is left to createAnalysisProfile.
	 */
	private static AnalysisProfile buildAnalysisProfile(GlobalStorageSystem schemaAwareGlobalPartition)
			throws ProjectConfigurationException {
		// Each language contributes its internal tools and the results are merged into a set, so a
		// tool shared by several languages appears once.
		Set<EAnalysisTool> tools = SUPPORTED_LANGUAGES.stream().map(AnalysisProfileUtils::collectInternalTools)
				.flatMap(Collection::stream).collect(Collectors.toSet());
		AnalysisProfile profile = new AnalysisProfile(PROFILE_NAME, SUPPORTED_LANGUAGES, tools);

		// The template is built for exactly the languages and tools chosen above, so the profile
		// and its template stay consistent.
		ConfigurationTemplate template = ConfigRegistry.getInstance()
				.createConfigurationTemplate(SUPPORTED_LANGUAGES, tools, schemaAwareGlobalPartition);

		// Removal has to happen before the indicators are copied into the profile below; otherwise
		// the "Testing" indicator would end up in the default profile.
		template.removeQualityIndicatorTemplates(DISABLED_QUALITY_INDICATORS);

		AnalysisProfileUtils.createQualityIndicators(profile, template);
		AnalysisProfileUtils.createGlobalOptions(profile, template);

		return profile;
	}

}
