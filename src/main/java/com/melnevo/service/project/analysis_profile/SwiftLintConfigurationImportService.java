/*
 * Turns an uploaded SwiftLint YAML file into a stored Swift analysis profile. The request builds a
 * configuration template and an empty profile named after the file, then parses the YAML and reads
 * its rule lists. It then sets an enablement for every mapped check, either from only_rules or
 * from the default, opt-in and disabled rules. Without the defaults flag, other checks are
 * switched off before the profile is stored. The check mappings and SwiftLint default rules are
 * loaded once when the class initializes and are shared by all calls. A summary object collects
 * the profile name and the rule keys that have no mapping.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.SwiftLintConfiguration;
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

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jspecify.annotations.NonNull;

/**
 * Import service for SwiftLint configuration files
 */
@Path("api/import-swiftlint-configuration")
public class SwiftLintConfigurationImportService extends ApiBase {

	/**
	 * Declared before the other static fields because static initializers run in textual order,
	 * and readSwiftLintDefaultRules may log while SWIFTLINT_DEFAULT_RULES is being initialized.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Loaded once per class load; every other method iterates this collection, so checks filtered
	 * out here are never written to a profile.
	 */
	private static final Collection<CheckMapping> CHECK_MAPPINGS = readCheckMappings();

	/**
	 * SwiftLint rules that are on unless disabled; the opt-in/disabled path enables them with a
	 * severity taken from the YAML.
	 */
	private static final Set<String> SWIFTLINT_DEFAULT_RULES = readSwiftLintDefaultRules();

	/** Import SwiftLint configurations */
	@POST
	@Operation(summary = "Upload SwiftLint Configuration",
			description = "Uploads SwiftLint Configurations which are then converted to Melnevo analysis profiles. Returns a textual summary of the import process.",
			tags = "Analysis profiles")
	@ApiResponse(responseCode = "400",
			description = "Provided analysis profile could not be validated, or an analysis profile named after the uploaded file already exists.")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes("multipart/form-data")
	public SwiftLintConfigurationImportSummary importSwiftLintConfiguration(
			@Parameter(required = true, schema = @Schema(type = "string", format = "binary"))
			@FormDataParam("configuration") FormDataBodyPart configuration,

			@Parameter(description = "If true, Melnevo's default checks are included in addition to those from the uploaded configuration. If false, the profile will only contain checks derived from the uploaded configuration.")
			@FormDataParam("enable-melnevo-defaults") boolean enableMelnevoDefaults

	) throws ProjectConfigurationException, StorageException, IOException {
		// The summary is filled in place by importConfiguration through its fields and returned as
		// the response body.
		SwiftLintConfigurationImportSummary importSummary = new SwiftLintConfigurationImportSummary();

		Map<String, String> groupToQualityIndicatorMapping = getAnalysisGroupToQualityIndicatorMapping();
		// Collectors.toMap throws IllegalStateException on a repeated key, so two mappings with
		// the same checkId would fail every request.
		Map<String, CheckMapping> checkMappingById = CHECK_MAPPINGS.stream()
				.collect(Collectors.toMap(checkMapping -> checkMapping.checkId, checkMapping -> checkMapping));

		importConfiguration(importSummary, groupToQualityIndicatorMapping, checkMappingById,
				configuration, enableMelnevoDefaults);

		return importSummary;
	}

	@NonNull
	private static Set<String> readSwiftLintDefaultRules() {
		try {
			// The resource is resolved relative to this class's package; lines starting with "#"
			// are dropped and repeated lines collapse into one entry.
			return CollectionUtils.filterToSet(CollectionUtils.asHashSet(StringUtils.splitLines(
					FileSystemUtils.readStream(
							SwiftLintConfigurationImportService.class.getResourceAsStream("swiftlint-default-rules.txt"),
							StandardCharsets.UTF_8))),
					line -> !line.startsWith("#"));
		} catch (IOException e) {
			LOGGER.error("IO error reading SwiftLint default rules file: " + e, e);
			// An empty set means the opt-in/disabled path enables only the explicitly opted-in
			// rules.
			return Collections.emptySet();
		}
	}

	/**
	 * Imports the uploaded {@code configuration} as a {@code AnalysisProfile}. The data contained in {@code
	 * importSummary} is updated accordingly.
	 */
	private void importConfiguration(SwiftLintConfigurationImportSummary importSummary,
									 Map<String, String> groupToQualityIndicatorMapping,
									 Map<String, CheckMapping> checkMappingById,
									 FormDataBodyPart configuration,
									 boolean enableMelnevoDefaults)
			throws ProjectConfigurationException, StorageException {
		ConfigurationTemplate configurationTemplate = AnalysisProfileImportUtils
				.createConfigurationTemplate(EAnalysisTool.SWIFT_LINT, EnumSet.of(
						ELanguage.SWIFT), enableMelnevoDefaults,
						groupToQualityIndicatorMapping, getGlobalStorageSystem());
		// The profile name comes from the uploaded file name, for example "team.yml" becomes
		// "team".
		AnalysisProfile analysisProfile = createAnalysisProfile(getAnalysisProfileName(configuration),
				configurationTemplate);

		importSummary.profileNames.add(analysisProfile.getName());

		Map<String, AnalysisGroup> analysisGroupsByName = AnalysisProfileImportUtils
				.getAnalysisGroupsByName(analysisProfile);

		// Parsing happens after the profile object exists, so a malformed file aborts before
		// anything is stored.
		Map<String, Object> configurationYaml = AnalysisProfileImportServiceUtils.parseYamlMapping(configuration,
				"SwiftLint file");

		Set<String> disabledRules = getRuleList(configurationYaml, "disabled_rules");
		Set<String> optInRules = getRuleList(configurationYaml, "opt_in_rules");
		// fall back to the "enabled_rules" key if no opt-in rules are given
		if (optInRules.isEmpty()) {
			optInRules = getRuleList(configurationYaml, "enabled_rules");
		}
		// "all" enables all opt-in rules
		if (optInRules.contains("all")) {
			// Replacing the set also removes "all" itself, so it is never reported as an
			// unsupported check.
			optInRules = checkMappingById.keySet();
		}
		Set<String> onlyRules = getRuleList(configurationYaml, "only_rules");

		// When only_rules is non-empty it takes precedence, and disabled_rules and opt_in_rules
		// are ignored entirely.
		if (!CollectionUtils.isNullOrEmpty(onlyRules)) {
			importOnlyGivenRules(importSummary, checkMappingById, analysisGroupsByName, onlyRules, configurationYaml);
		} else {
			importOptInAndDisabledRules(importSummary, checkMappingById, analysisGroupsByName, disabledRules,
					optInRules, configurationYaml);
		}

		// Without Melnevo defaults, every check outside the SwiftLint mappings is switched off,
		// leaving only the checks set here.
		if (!enableMelnevoDefaults) {
			AnalysisProfileImportUtils.disableAllChecksExcept(analysisGroupsByName.values(),
					checkMappingById.keySet(), configurationTemplate);
		}

		// Persistence is the last step, so any exception above leaves no profile stored.
		AnalysisProfileImportServiceUtils
				.createProfile(analysisProfile, getGlobalStorageSystem(), getPermissions(), getUser().toString());
	}

	/**
	 * Every mapped check starts OFF, then default rules and opt-in rules get a severity, and
	 * disabled rules are set OFF last. A rule listed in both opt_in_rules and disabled_rules
	 * therefore ends OFF. Keys without a mapping may enter the map, but setCheckEnablement reads
	 * only mapped ids, so they have no effect. Only unmapped entries from the two explicit lists
	 * are reported as unsupported.
	 */
	private static void importOptInAndDisabledRules(SwiftLintConfigurationImportSummary importSummary,
													Map<String, CheckMapping> checkMappingById,
													Map<String, AnalysisGroup> analysisGroupsByName,
													Set<String> disabledRules, Set<String> optInRules,
													Map<String, Object> configurationYaml) {
		Map<String, EFindingEnablement> enablementByCheckId = new HashMap<>();
		CHECK_MAPPINGS.forEach(checkMapping -> enablementByCheckId.put(checkMapping.checkId, EFindingEnablement.OFF));

		importSummary.unsupportedChecks.addAll(new ArrayList<>(CollectionUtils.subtract(disabledRules,
				checkMappingById.keySet())));
		importSummary.unsupportedChecks.addAll(new ArrayList<>(CollectionUtils.subtract(optInRules,
				checkMappingById.keySet())));

		for (String swiftLintDefaultRule : SWIFTLINT_DEFAULT_RULES) {
			enablementByCheckId.put(swiftLintDefaultRule, getRuleEnablement(swiftLintDefaultRule, configurationYaml));
		}
		for (String optInRule : optInRules) {
			enablementByCheckId.put(optInRule, getRuleEnablement(optInRule, configurationYaml));
		}
		for (String disabledRule : disabledRules) {
			enablementByCheckId.put(disabledRule, EFindingEnablement.OFF);
		}
		setCheckEnablement(analysisGroupsByName, enablementByCheckId);
	}

	private static EFindingEnablement getRuleEnablement(String rule, Map<String, Object> configurationYaml) {
		// A missing key yields "null" and therefore YELLOW. A nested mapping such as
		// {severity=error} becomes "{severity=error}" through its toString and yields RED.
		// "warning" yields YELLOW.
		String yamlSetting = String.valueOf(configurationYaml.get(rule));
		if ("error".equals(yamlSetting) || yamlSetting.contains("severity=error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

	/**
	 * All mapped checks start OFF and only the supported entries of only_rules are switched on, so
	 * SwiftLint default rules are not enabled on this path.
	 */
	private static void importOnlyGivenRules(SwiftLintConfigurationImportSummary importSummary,
											 Map<String, CheckMapping> checkMappingById,
											 Map<String, AnalysisGroup> analysisGroupsByName, Set<String> onlyRules,
											 Map<String, Object> configurationYaml) {
		importSummary.unsupportedChecks.addAll(new ArrayList<>(CollectionUtils.subtract(onlyRules,
				checkMappingById.keySet())));

		Set<String> supportedRules = CollectionUtils.intersectionSet(onlyRules, checkMappingById.keySet());
		Map<String, EFindingEnablement> enablementByCheckId = new HashMap<>();
		CHECK_MAPPINGS.forEach(checkMapping -> enablementByCheckId.put(checkMapping.checkId, EFindingEnablement.OFF));
		supportedRules.forEach(rule -> enablementByCheckId.put(rule, getRuleEnablement(rule, configurationYaml)));
		setCheckEnablement(analysisGroupsByName, enablementByCheckId);
	}

	private static String getAnalysisProfileName(FormDataBodyPart bodyPart) {
		// Only a ".yml" suffix is stripped; "rules.yaml" keeps its full name.
		return StringUtils.stripSuffix(bodyPart.getContentDisposition().getFileName(), ".yml");
	}

	/**
	 * Sets the enablement states for all checks defined in {@link #CHECK_MAPPINGS}.
	 */
	private static void setCheckEnablement(Map<String, AnalysisGroup> analysisGroupsByName,
										   Map<String, EFindingEnablement> enablementByCheckId) {
		// Precondition: each mapping's group must be present in analysisGroupsByName and each
		// checkId must have an entry in enablementByCheckId. Both import paths guarantee the
		// second by seeding every mapped id with OFF. The enum's toString is stored as the option
		// value.
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			String groupName = checkMapping.group;
			analysisGroupsByName.get(groupName).setOptionValue(checkMapping.checkId,
					enablementByCheckId.get(checkMapping.checkId).toString());
		}
	}

	private static Map<String, String> getAnalysisGroupToQualityIndicatorMapping() {
		Map<String, String> groupToQualityIndicatorMapping = new HashMap<>();
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			// When several mappings share a group, the category of the last one iterated wins.
			groupToQualityIndicatorMapping.put(checkMapping.group, checkMapping.category);
		}
		return groupToQualityIndicatorMapping;
	}

	@NonNull
	private static AnalysisProfile createAnalysisProfile(String profileName,
														 ConfigurationTemplate configurationTemplate) {
		// The profile is limited to Swift and SwiftLint; its quality indicators and global options
		// are then copied from the template.
		AnalysisProfile analysisProfile = new AnalysisProfile(profileName, EnumSet.of(ELanguage.SWIFT),
				java.util.Set.of(EAnalysisTool.SWIFT_LINT));

		AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
		AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);

		return analysisProfile;
	}

	/** Returns the rule list defined by {@code ruleListName} from the given {@code parsedYaml}. */
	private static Set<String> getRuleList(Map<String, Object> parsedYaml, String ruleListName) {
		// The cast expects a YAML sequence; a scalar under this key would raise
		// ClassCastException. Elements are converted with toString, so numeric entries become
		// strings.
		List<?> rules = (List<?>) parsedYaml.get(ruleListName);
		if (rules == null) {
			return Collections.emptySet();
		}
		return CollectionUtils.mapToSet(rules, Object::toString);
	}

	private static Collection<CheckMapping> readCheckMappings() {
		// The TSV is resolved relative to the SwiftLintConfiguration class, not this service.
		Resource mappingsFile = Resource.of(SwiftLintConfiguration.class, "message/swiftlint/check-mappings.tsv");
		// Mappings without an effective default enablement are dropped, so those checks are never
		// touched by an import.
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile).values().stream()
				.filter(mapping -> mapping.getEffectiveDefaultEnablement() != null)
				.collect(Collectors.toList());
	}

	/** Summary of the import process. */
	public static class SwiftLintConfigurationImportSummary {

		/** Keys of SwiftLint checks which were in the swift configuration but are not supported by melnevo. */
		@JsonProperty
		private Set<String> unsupportedChecks = new HashSet<>();

		/**
		 * Receives exactly one name per request, added before the YAML is parsed.
		 */
		@JsonProperty
		private List<String> profileNames = new ArrayList<>();

		/**
		 * Private, so summaries are only created by the enclosing service and filled through its
		 * direct field access.
		 */
		private SwiftLintConfigurationImportSummary() {
		}

	}

}
