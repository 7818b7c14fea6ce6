package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jspecify.annotations.Nullable;

/**
 * Import clang-tidy configuration as analysis profile.
 */
@Path("api/import-clang-tidy-configuration")
public class ClangTidyConfigurationImportService extends ApiBase {

	private static final String CLANG_DIAGNOSTIC_PREFIX = "clang-diagnostic-";

	private static final Set<ELanguage> CLANG_TIDY_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/**
	 * This is read once when the class loads. A missing or unreadable TSV resource makes every use
	 * of this service fail.
	 */
	private static final Map<String, CheckMapping> ALL_CHECK_MAPPINGS = readAllCheckMappings();

	/**
	 * Only mappings that have a default enablement are offered as Melnevo checks. Mappings whose
	 * default enablement is null go to IGNORED_CHECK_IDS instead, so each mapping ends up in
	 * exactly one of the two sets.
	 */
	private static final Collection<CheckMapping> CHECK_MAPPINGS =
			ALL_CHECK_MAPPINGS.values()
							  .stream()
							  .filter(m -> m.getEffectiveDefaultEnablement() != null)
							  .collect(Collectors.toList());

	/** All known ID's of checks that are available in Melnevo. */
	private static final Map<String, CheckMapping> CHECK_MAPPING_BY_ID =
			CHECK_MAPPINGS
					.stream()
					.collect(Collectors.toMap(m -> m.checkId, m -> m));

	/**
	 * The ID's of checks that are ignored (not available in Melnevo), so that they can be mentioned in the
	 * resulting summary.
	 */
	private static final Set<String> IGNORED_CHECK_IDS =
			ALL_CHECK_MAPPINGS
					.values()
					.stream()
					.filter(m -> m.getEffectiveDefaultEnablement() == null)
					.map(m -> m.checkId)
					.collect(Collectors.toUnmodifiableSet());

	private static final Map<String, String> OPTION_ID_TO_READABLE_NAME =
			ClangTidyConfiguration.buildOptionIdToReadableNameMap();

	/**
	 * Imports the given clang-tidy configuration as an analysis profile.
	 * If {@code merge-with-existing} is combined with {@code profile-name}, merges into an existing
	 * Melnevo analysis profile with this name.
	 * <p>
	 * If only {@code profile-name} is given, creates a new analysis profile with this name.
	 * If no profile name is given, its name is derived from the uploaded file's name.
	 */
	@POST
	@Operation(summary = "Upload clang-tidy configuration",
			description = "Uploads a .clang-tidy configuration file which is then converted to a Melnevo analysis "
					+ "profile. Returns a summary of the import process. "
					+ "Merging into an existing profile additionally requires the permission to edit that profile.",
			tags = "Analysis profiles")
	@ApiResponse(responseCode = "400", description = "Provided analysis profile could not be validated, "
			+ "the analysis profile name is already in use, or, when merging, no analysis profile with that name exists.")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes("multipart/form-data")
	public ClangTidyConfigurationImportSummary importClangTidyConfiguration(
			@Parameter(required = true, schema = @Schema(type = "string", format = "binary"))
			@FormDataParam("configuration")
			FormDataBodyPart configuration,
			@Parameter(description = "Name of the analysis profile to create.")
			@FormDataParam("profile-name")
			@Nullable String profileNameOverride,
			@Parameter(
					description = "If true, Melnevo's default checks are included "
							+ "in addition to those from the uploaded configuration. "
							+ "If false, the profile will only contain checks derived from the uploaded configuration.")
			@FormDataParam("enable-melnevo-defaults")
			boolean enableMelnevoDefaults,
			@Parameter(description = "If true, merges the uploaded configuration "
					+ "into the existing profile with the given name.")
			@FormDataParam("merge-with-existing")
			boolean mergeWithExisting

	) throws ProjectConfigurationException, StorageException {
		String profileName;
		if (profileNameOverride != null && !profileNameOverride.isBlank()) {
			profileName = profileNameOverride;
		} else {
			// The name is derived from the multipart part's file name, which must then be present.
			String fileName = configuration.getContentDisposition().getFileName();
			if (fileName == null) {
				throw new BadRequestException("No profile name given and the uploaded configuration has no file name.");
			}
			profileName = deriveProfileName(fileName);
		}

		Map<String, Object> parsedYaml = AnalysisProfileImportServiceUtils.parseYamlMapping(
				configuration, ".clang-tidy file");
		ClangTidyConfigurationImportSummary summary = new ClangTidyConfigurationImportSummary(profileName);

		AnalysisProfile analysisProfile;
		ConfigurationTemplate configurationTemplate = null;

		// When merging, the global CREATE permission is not enough; edit rights on the named
		// profile are checked before it is loaded.
		if (mergeWithExisting) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES,
					profileName, EBasicPermission.EDIT);
			analysisProfile = getGlobalStorageSystem()
					.openGlobalIndex(AnalysisProfileIndex.class)
					.getProfile(profileName);
			if (analysisProfile == null) {
				throw new BadRequestException("Analysis profile '" + profileName + "' does not exist.");
			}
		} else {
			Map<String, String> groupToQualityIndicatorMapping = buildGroupToQualityIndicatorMapping();
			configurationTemplate = AnalysisProfileImportServiceUtils.getConfigurationTemplate(
					EAnalysisTool.CLANG_TIDY, CLANG_TIDY_LANGUAGES, enableMelnevoDefaults,
					groupToQualityIndicatorMapping, getGlobalStorageSystem());

			analysisProfile = new AnalysisProfile(profileName, CLANG_TIDY_LANGUAGES,
					Set.of(EAnalysisTool.CLANG_TIDY));
			AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
			AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);
		}

		// Obtain the analysis profile groups (for this profile) by name
		Map<String, AnalysisGroup> analysisGroupsByName = AnalysisProfileImportUtils.getAnalysisGroupsByName(
				analysisProfile);

		applyChecks(parsedYaml, CHECK_MAPPING_BY_ID, analysisGroupsByName, summary);
		applyCheckOptions(parsedYaml, CHECK_MAPPING_BY_ID, analysisGroupsByName, summary);

		// This is only reached for a new profile, since configurationTemplate stays null when
		// merging. It has to run after the checks are applied so that defaults are switched off on
		// top of the imported values.
		if (configurationTemplate != null && !enableMelnevoDefaults) {
			AnalysisProfileImportServiceUtils.disableMelnevoDefaultChecks(analysisGroupsByName.values(),
					configurationTemplate, CHECK_MAPPING_BY_ID.keySet());
		}

		if (mergeWithExisting) {
			AnalysisProfileImportServiceUtils.updateProfile(analysisProfile, getGlobalStorageSystem(),
					getUser().toString());
		} else {
			AnalysisProfileImportServiceUtils.createProfile(analysisProfile, getGlobalStorageSystem(),
					getPermissions(),
					getUser().toString());
		}

		return summary;
	}

	/**
	 * Determines the enabled/disabled status of all known checks based on the {@code Checks} pattern string from the
	 * YAML file and writes the resulting enablement values to the matching {@link AnalysisGroup} and
	 * {@link ConfigItem} in the given analysis profile.
	 * <p>
	 * Patterns are processed left to right; later patterns override earlier ones (clang-tidy semantics).
	 * Unknown check names (not part of Melnevo yet) are captured in the given summary. An exception to this are
	 * clang-diagnostic checks, which are also silently ignored to avoid cluttering the summary.
	 */
	private static void applyChecks(Map<String, Object> parsedYaml, Map<String, CheckMapping> checkMappingById,
									Map<String, AnalysisGroup> analysisGroupsByName,
									ClangTidyConfigurationImportSummary summary) {
		Object checksObj = parsedYaml.get("Checks");
		if (checksObj == null) {
			return;
		}
		String checksString = String.valueOf(checksObj);
		Map<String, Boolean> isEnabled = buildEnabledMap(checksString, checkMappingById.keySet(), summary);
		Map<String, EFindingEnablement> enablementByCheckId = resolveEnablement(isEnabled);
		// This must run after resolveEnablement, because it only upgrades the YELLOW values that
		// step produced. Checks whose default is already RED are left unchanged.
		applyWarningsAsErrors(parsedYaml, isEnabled, enablementByCheckId);

		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			AnalysisGroup group = analysisGroupsByName.get(checkMapping.group);
			if (group == null || !group.getOptionNames().contains(checkMapping.checkId)) {
				continue;
			}
			// This get cannot return null, because resolveEnablement puts an entry for every
			// mapping in CHECK_MAPPINGS.
			group.setOptionValue(checkMapping.checkId, enablementByCheckId.get(checkMapping.checkId).toString());
		}
	}

	private static Map<String, Boolean> buildEnabledMap(String checksString, Set<String> knownCheckIds,
														ClangTidyConfigurationImportSummary summary) {
		// All known checks start as disabled; YAML pattern matching below enables the ones that are wanted.
		Map<String, Boolean> isEnabled = new HashMap<>();
		for (String checkId : knownCheckIds) {
			isEnabled.put(checkId, false);
		}

		// Tokens are applied in order, so a later "-x" disables what an earlier "x*" enabled. For
		// example "a*,-a1" leaves a1 off and every other "a" check on.
		for (String token : checksString.split(",")) {
			token = token.trim();
			if (token.isEmpty()) {
				continue;
			}
			if (token.startsWith("-")) {
				String pattern = token.substring(1);
				// A disabling token that matches nothing is not recorded in the summary. Only
				// unmatched enabling tokens are reported.
				expandGlob(pattern, knownCheckIds).forEach(id -> isEnabled.put(id, false));
			} else {
				// Enable all known checks that match the token.
				Set<String> matched = expandGlob(token, knownCheckIds);
				matched.forEach(id -> isEnabled.put(id, true));

				// If no checks were matched, then the token is for example a clang-tidy check that is not part of
				// Melnevo yet. clang-diagnostic tokens are ignored to avoid cluttering the summary.
				if (matched.isEmpty() && !token.startsWith(CLANG_DIAGNOSTIC_PREFIX)) {

					// Double-check if it was disabled by the default config instead.
					Set<String> ignoredMatches = expandGlob(token, IGNORED_CHECK_IDS);
					if (ignoredMatches.isEmpty()) {
						summary.unsupportedChecks.add(token);
					} else {
						summary.skippedEnablingDisabledChecks.addAll(ignoredMatches);
					}
				}
			}
		}
		return isEnabled;
	}

	/**
	 * Resolves the effective {@link EFindingEnablement} for each known check.
	 * <p>
	 * If an enabled check has an off enablement by default, falls back to {@link EFindingEnablement#YELLOW}.
	 * Disabled checks are always {@link EFindingEnablement#OFF}.
	 *
	 * @return a map from check ID to its resolved enablement.
	 */
	private static Map<String, EFindingEnablement> resolveEnablement(Map<String, Boolean> isEnabled) {
		Map<String, EFindingEnablement> enablementByCheckId = new HashMap<>();
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			// This unboxing never sees null, because buildEnabledMap seeds every ID in
			// CHECK_MAPPING_BY_ID, and those are exactly the CHECK_MAPPINGS.
			if (isEnabled.get(checkMapping.checkId)) {
				EFindingEnablement effective = checkMapping.getEffectiveDefaultEnablement();
				// If a check is enabled but has off as the default enablement, it will be translated to yellow,
				// as a simple way of enabling it (without needing to do a mapping here).
				EFindingEnablement resolved = (effective == EFindingEnablement.OFF) ? EFindingEnablement.YELLOW :
						effective;
				enablementByCheckId.put(checkMapping.checkId, resolved);
			} else {
				// if we have not enabled the check in the patterns so far, just turn it off
				enablementByCheckId.put(checkMapping.checkId, EFindingEnablement.OFF);
			}
		}
		return enablementByCheckId;
	}

	/**
	 * Processes {@code WarningsAsErrors} and upgrades yellow findings to red.
	 * <p>
	 * If the patterns contain {@code *}, nothing is changed. Otherwise, all enabled checks (with yellow
	 * enablement) that match one of the patterns are changed to red.
	 */
	private static void applyWarningsAsErrors(Map<String, Object> parsedYaml, Map<String, Boolean> isEnabled,
											  Map<String, EFindingEnablement> enablementByCheckId) {
		Object warningsAsErrorsObj = parsedYaml.get("WarningsAsErrors");
		if (warningsAsErrorsObj == null) {
			return;
		}
		String warningsAsErrors = String.valueOf(warningsAsErrorsObj).trim();
		if (warningsAsErrors.isEmpty()) {
			return;
		}

		List<String> patterns = Arrays.stream(warningsAsErrors.split(","))
				.map(String::trim)
				.filter(p -> !p.isEmpty())
				.toList();

		// A bare "*" anywhere in the list cancels all upgrades, even when more specific patterns
		// are listed alongside it.
		boolean isAllWarnings = patterns.stream().anyMatch(p -> p.equals("*"));
		if (isAllWarnings) {
			// all warnings are errors; the enablements are left unchanged in this case
			return;
		}

		for (String pattern : patterns) {
			for (CheckMapping checkMapping : CHECK_MAPPINGS) {
				if (isEnabled.get(checkMapping.checkId) && matchesGlob(checkMapping.checkId, pattern)) {
					// Only yellow is upgraded to red; red stays red and off stays off.
					if (enablementByCheckId.get(checkMapping.checkId) == EFindingEnablement.YELLOW) {
						enablementByCheckId.put(checkMapping.checkId, EFindingEnablement.RED);
					}
				}
			}
		}
	}

	/**
	 * Parses the {@code CheckOptions} section of the .clang-tidy YAML file and applies the resulting option values to
	 * the corresponding {@link ConfigItem}s within the respective {@link AnalysisGroup}.
	 * <p>
	 * Each entry has a {@code key} (the internal {@code check_name.option_name} identifier) and a {@code value} (the
	 * option value). Unknown keys are added to the given summary.
	 */
	private static void applyCheckOptions(Map<String, Object> parsedYaml, Map<String, CheckMapping> checkMappingById,
										  Map<String, AnalysisGroup> analysisGroupsByName,
										  ClangTidyConfigurationImportSummary summary) {
		Object checkOptionsValue = parsedYaml.get("CheckOptions");
		if (checkOptionsValue == null) {
			return;
		}
		if (!(checkOptionsValue instanceof List<?> checkOptionsList)) {
			throw new BadRequestException("Invalid .clang-tidy file: 'CheckOptions' must be a YAML sequence.");
		}
		for (Object entry : checkOptionsList) {
			// Entries that are not mappings are skipped silently and are not reported. A missing
			// "key" becomes the string "null", which then shows up as an unsupported option.
			if (!(entry instanceof Map<?, ?> optionEntry)) {
				continue;
			}
			String optionId = String.valueOf(optionEntry.get("key"));

			// As for the checks, options of clang-diagnostic's are ignored here.
			if (optionId.startsWith(CLANG_DIAGNOSTIC_PREFIX)) {
				continue;
			}

			String configItemName = determineConfigItemName(optionId, summary);
			if (configItemName == null) {
				continue;
			}

			// Extract the check ID (everything before the first dot)
			String checkId = optionId.substring(0, optionId.indexOf('.'));
			CheckMapping checkMapping = checkMappingById.get(checkId);
			if (checkMapping == null) {
				continue;
			}

			AnalysisGroup group = analysisGroupsByName.get(checkMapping.group);
			if (group == null) {
				continue;
			}

			// Apply only if the option is known
			if (!group.getOptionNames().contains(configItemName)) {
				continue;
			}
			// A missing "value" is stored as the string "null".
			group.setOptionValue(configItemName, String.valueOf(optionEntry.get("value")));
		}
	}

	/**
	 * Returns the readable name for the given clang-tidy option ID, or adds it to the unsupported options in the given
	 * summary and returns {@code null} if it is not known.
	 */
	private static @Nullable String determineConfigItemName(String optionId,
															ClangTidyConfigurationImportSummary summary) {
		if (optionId.indexOf('.') < 0) {
			summary.unsupportedOptions.add(optionId);
			return null;
		}
		String configItemName = OPTION_ID_TO_READABLE_NAME.get(optionId);
		if (configItemName == null) {
			summary.unsupportedOptions.add(optionId);
			return null;
		}
		return configItemName;
	}

	/**
	 * Expands a clang-tidy glob pattern (supporting {@code *} wildcards) against the given set of check IDs.
	 *
	 * @return the set of check IDs that match the pattern.
	 */
	private static Set<String> expandGlob(String globPattern, Set<String> allCheckIds) {
		Set<String> matched = new HashSet<>();
		for (String checkId : allCheckIds) {
			if (matchesGlob(checkId, globPattern)) {
				matched.add(checkId);
			}
		}
		return matched;
	}

	/** Returns {@code true} if the given check ID matches the given clang-tidy glob pattern. */
	private static boolean matchesGlob(String checkId, String globPattern) {
		// Each part of the pattern between wildcards is quoted with Pattern.quote, so regex
		// metacharacters in check names match literally and only * acts as a wildcard. For example
		// "bugprone-*" becomes a quoted "bugprone-" followed by ".*" and a quoted empty part.
		// String.matches requires the whole ID to match, so "bugprone" alone does not match
		// "bugprone-foo".
		String regex = Arrays.stream(globPattern.split("\\*", -1))
				.map(Pattern::quote)
				.collect(Collectors.joining(".*"));
		return checkId.matches(regex);
	}

	/**
	 * Derives a profile name from the uploaded file name.
	 * <p>
	 * Strips a leading dot and the .clang-tidy suffix, if present.
	 */
	private static String deriveProfileName(String fileName) {
		if (fileName.startsWith(".")) {
			fileName = fileName.substring(1);
		}
		fileName = StringUtils.stripSuffix(fileName, ".clang-tidy");
		// ".clang-tidy" strips down to an empty name and falls back to "clang-tidy". For example
		// "proj.clang-tidy" gives "proj".
		return fileName.isEmpty() ? "clang-tidy" : fileName;
	}

	/**
	 * Builds a mapping from each group (used as a category identifier) to its quality indicator category.
	 */
	private static Map<String, String> buildGroupToQualityIndicatorMapping() {
		Map<String, String> mapping = new HashMap<>();
		// If several mappings share a group, the last one read decides that group's category.
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			mapping.put(checkMapping.group, checkMapping.category);
		}
		return mapping;
	}

	/**
	 * Reads all check mappings from the clang-tidy TSV resource.
	 */
	private static Map<String, CheckMapping> readAllCheckMappings() {
		Resource mappingsFile = Resource.of(ClangTidyConfiguration.class,
				"clang-tidy/check-mappings.tsv");
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/**
	 * Summary of the import process that is returned to the caller, including warnings about unsupported constructs.
	 */
	public static class ClangTidyConfigurationImportSummary {
		@JsonProperty
		private final String profileName;

		@JsonProperty
		private final Set<String> unsupportedChecks = new HashSet<>();

		@JsonProperty
		private final List<String> skippedEnablingDisabledChecks = new ArrayList<>();

		@JsonProperty
		private final Set<String> unsupportedOptions = new HashSet<>();

		@JsonCreator
		public ClangTidyConfigurationImportSummary(@JsonProperty String profileName) {
			this.profileName = profileName;
		}
	}

}
