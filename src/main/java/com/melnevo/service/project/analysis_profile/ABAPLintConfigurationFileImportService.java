/*
 * Turns uploaded abaplint JSON configuration files into new ABAP analysis profiles, one per file,
 * and returns an import summary for each file. The endpoint first validates every file name and
 * profile name. It then loads the abaplint tool configuration once and reuses its lookup maps for
 * each file. Each profile is seeded from a configuration template, and then every known abaplint
 * check is either enabled with options from the file or switched off. The profile is stored at the
 * end, and the summaries record which rules and options had no counterpart.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.findings.abaplint.ABAPLintConfigurationFile;
import com.melnevo.index.findings.abaplint.ABAPLintConfigurationFileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Converts abaplint configurations files to Melnevo analysis profiles.
 */
@Path("api/import-abaplint-configuration")
public class ABAPLintConfigurationFileImportService extends ApiBase {

	/**
	 * The suffix both filters the uploads and is stripped to form the profile name, so
	 * "strict.json" becomes the profile "strict".
	 */
	private static final String JSON_EXTENSION = ".json";

	/** Uploads abaplint configuration files, which are then converted to Melnevo analysis profiles. */
	@POST
	@Operation(summary = "Upload AbapLint configuration files", description = "Uploads AbapLint configuration files which are then converted to Melnevo " + "analysis profiles. Returns a textual summary of the import process.", tags = "Analysis profiles")
	@ApiResponse(responseCode = "400", description = "Provided analysis profile could not be validated, an analysis "
			+ "profile named after one of the uploaded files already exists, " + "or two uploaded files share a name.")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<ABAPLintConfigurationFileImportSummary> importAbapLintConfigurationFile(
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("configuration-files") List<FormDataBodyPart> configurationFiles,
			@Parameter(description = "If true, Melnevo's default checks are included in addition to those from the uploaded configuration. If false, the profile will only contain checks derived from the uploaded configuration.") @FormDataParam("enable-melnevo-defaults") boolean enableMelnevoDefaults)
			throws ProjectConfigurationException, JsonSerializationException, StorageException {
		// All names are checked before the loop, so a duplicate or taken name rejects the upload
		// before any profile is created.
		checkProfileNamesAvailable(configurationFiles);
		ABAPLintConfiguration configuration = ABAPLintConfiguration.getInstance();
		// The mappings are processed for the default code scope before the three getters below
		// read from that same scope.
		configuration.processMappingsAndDescription(CodeScopeAware.DEFAULT_CODE_SCOPE);
		Map<String, String> groupToQualityIndicator = configuration.getGroupToQualityIndicator(
				CodeScopeAware.DEFAULT_CODE_SCOPE);
		Map<String, FindingDescriptor> findingDescriptorsByFindingGroup = configuration.getFindingDescriptorsByFindingTypeId(
				CodeScopeAware.DEFAULT_CODE_SCOPE);
		ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup = configuration.getFindingDescriptorsByAnalysisGroup(
				CodeScopeAware.DEFAULT_CODE_SCOPE);
		List<ABAPLintConfigurationFileImportSummary> result = new ArrayList<>();

		// Profiles are imported in upload order, and the summaries come back in that same order.
		for (FormDataBodyPart data : configurationFiles) {
			result.add(
					importConfigurationFile(data, enableMelnevoDefaults, groupToQualityIndicator,
							findingDescriptorsByAnalysisGroup, findingDescriptorsByFindingGroup));
		}

		return result;
	}

	private void checkProfileNamesAvailable(List<FormDataBodyPart> configurationFiles) throws StorageException {
		Set<String> profileNames = new HashSet<>();
		for (FormDataBodyPart data : configurationFiles) {
			String profileName = deriveProfileName(data);
			// Set.add returns false for a repeated name, so two files both named "a.json" are
			// rejected.
			if (!profileNames.add(profileName)) {
				throw new BadRequestException("The upload contains more than one configuration file for the analysis " +
						"profile '" + profileName + "'.");
			}
			// Each name must also be free in global storage, not just unique within the upload.
			AnalysisProfileImportServiceUtils.checkProfileNameAvailable(profileName, getGlobalStorageSystem());
		}
	}

	private static String deriveProfileName(FormDataBodyPart data) {
		String fileName = data.getFormDataContentDisposition().getFileName();
		// A multipart part without a file name cannot produce a profile name and is rejected with
		// HTTP 400.
		if (fileName == null) {
			throw new BadRequestException(
					"One of the uploaded files has no file name. The name of the created analysis profile is " + "derived from the file name.");
		}

		if (!fileName.endsWith(JSON_EXTENSION)) {
			throw new BadRequestException("The uploaded file '" + fileName + "' is not an abaplint configuration file." +
					" The name of the created analysis profile is derived from the file name, so it has to end " + "in '" + JSON_EXTENSION + "'.");
		}

		String profileName = StringUtils.stripSuffix(fileName, JSON_EXTENSION);
		// A file named exactly ".json" strips to an empty name and is rejected.
		if (StringUtils.isEmpty(profileName)) {
			throw new BadRequestException("The uploaded file is named '" + fileName + "'. The name of the created " +
					"analysis profile is derived from the file name, so the part before '" + JSON_EXTENSION + "'" +
					" must not be empty.");
		}

		return profileName;
	}

	/**
	 * Imports the analysis profile for the given abaplint configuration file
	 */
	private ABAPLintConfigurationFileImportSummary importConfigurationFile(FormDataBodyPart data, boolean enableMelnevoDefaults, Map<String, String> groupToQualityIndicator, ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup, Map<String, FindingDescriptor> findingDescriptorsByFindingGroup) throws ProjectConfigurationException, JsonSerializationException, StorageException {
		// The name is derived again here; the checks done before the loop already ensure this
		// succeeds.
		String profileName = deriveProfileName(data);

		// The template includes Melnevo's default checks only when enableMelnevoDefaults is true.
		ConfigurationTemplate configurationTemplate = AnalysisProfileImportServiceUtils.getConfigurationTemplate(
				EAnalysisTool.ABAPLINT, Set.of(ELanguage.ABAP), enableMelnevoDefaults, groupToQualityIndicator,
				getGlobalStorageSystem());
		AnalysisProfile analysisProfile = new AnalysisProfile(profileName, Set.of(ELanguage.ABAP), Set.of(EAnalysisTool.ABAPLINT));
		AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
		AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);
		// Indexes every analysis group of every quality indicator by name; Collectors.toMap throws
		// IllegalStateException if two groups share a name.
		Map<String, AnalysisGroup> analysisGroupsByName = analysisProfile.getQualityIndicators().stream().flatMap(indicator -> indicator.getGroups().stream()).collect(Collectors.toMap(NamedConfigurableObjectBase::getName, Function.identity()));

		ABAPLintConfigurationFileImportSummary summary = new ABAPLintConfigurationFileImportSummary(profileName);
		addRulesAndLanguageVersionFromConfigurationFileToAnalysisProfile(data, findingDescriptorsByAnalysisGroup,
				summary, analysisProfile, analysisGroupsByName);

		// Runs after the file's rules have been applied, over all groups, and receives the set of
		// abaplint finding type IDs.
		if (!enableMelnevoDefaults) {
			AnalysisProfileImportServiceUtils.disableMelnevoDefaultChecks(analysisGroupsByName.values(),
					configurationTemplate, findingDescriptorsByFindingGroup.keySet());
		}

		// The profile is stored under the string form of the current user.
		AnalysisProfileImportServiceUtils.createProfile(analysisProfile, getGlobalStorageSystem(), getPermissions(),
				getUser().toString());
		return summary;
	}

	private static void addRulesAndLanguageVersionFromConfigurationFileToAnalysisProfile(
			FormDataBodyPart data, ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup,
			ABAPLintConfigurationFileImportSummary summary, AnalysisProfile analysisProfile, Map<String, AnalysisGroup> analysisGroupsByName)
			throws JsonSerializationException {
		// Reads the whole uploaded part into memory and parses it; malformed JSON throws
		// JsonSerializationException, which stops the loop over the files, while profiles from
		// earlier files have already been created.
		ABAPLintConfigurationFile abapLintConfigurationFile = JsonUtils.deserializeFromJson(StringUtils.bytesToString(data.getEntityAs(byte[].class)), ABAPLintConfigurationFile.class);
		Map<String, LinkedHashMap<String, Object>> rulesFromAbapLintConfigurationFile = abapLintConfigurationFile.getRules();
		// Counts every rule in the file, including ones with no matching Melnevo check; the
		// difference shows up in unsupportedChecks.
		summary.overallChecks = rulesFromAbapLintConfigurationFile.size();

		// Collects the rules that matched a known check, so the rest can be reported as
		// unsupported.
		Set<String> usedRuleIds = new HashSet<>();
		for (String analysisGroup : findingDescriptorsByAnalysisGroup.getKeys()) {
			List<FindingDescriptor> findingDescriptors = findingDescriptorsByAnalysisGroup.getCollection(
					analysisGroup);
			for (FindingDescriptor findingDescriptor : findingDescriptors) {
				String checkId = findingDescriptor.getName();

				// A known check that is absent from the file is set to OFF, so only the file's
				// rules stay active among the abaplint checks.
				if (abapLintConfigurationFile.hasCheck(checkId)) {
					addCheckWithOptions(summary, abapLintConfigurationFile, analysisGroupsByName, usedRuleIds,
							analysisGroup, findingDescriptor, checkId);
				} else {
					analysisGroupsByName.get(analysisGroup).setOptionValue(checkId, EFindingEnablement.OFF.toString());
				}
			}
		}
		// Leftover rules are reported as unsupported; for example, if the file has rules a, b and
		// c and only a and b are known, then overallChecks is 3, importedChecks is 2 and
		// unsupportedChecks is [c].
		summary.unsupportedChecks.addAll(
				CollectionUtils.subtract(rulesFromAbapLintConfigurationFile.keySet(), usedRuleIds));

		// The file's language version becomes the profile option "abaplint default language" only
		// when the file sets one.
		if (abapLintConfigurationFile.hasLanguageVersion()) {
			analysisProfile.getOptions().put("abaplint default language",
					abapLintConfigurationFile.getLanguageVersion());
		}
	}

	private static void addCheckWithOptions(
			ABAPLintConfigurationFileImportSummary summary, ABAPLintConfigurationFile abapLintConfigurationFile,
			Map<String, AnalysisGroup> analysisGroupsByName, Set<String> usedRuleIds, String analysisGroup,
			FindingDescriptor findingDescriptor, String checkId) {
		usedRuleIds.add(checkId);
		summary.importedChecks++;
		// A check that is OFF by default but listed in the file is enabled as YELLOW and recorded
		// in checksWithDefaultSeverity; any other check keeps its default enablement, because the
		// file's own severity is never read.
		if (findingDescriptor.getDefaultFindingEnablement() == EFindingEnablement.OFF) {
			summary.checksWithDefaultSeverity.add(checkId);
			analysisGroupsByName.get(analysisGroup).setOptionValue(checkId, EFindingEnablement.YELLOW.toString());
		} else {
			analysisGroupsByName.get(analysisGroup).setOptionValue(checkId,
					findingDescriptor.getDefaultFindingEnablement().toString());
		}

		// Maps each option the descriptor references to its declared type; Collectors.toMap would
		// throw on a duplicate option name.
		Map<String, String> knownCheckOptionTypesByName = findingDescriptor.getReferencedOptions().stream()
				.collect(Collectors.toMap(ConfigurationItemBase::getName, ConfigOptionDescriptorBase::getType));
		for (String optionName : abapLintConfigurationFile.getRuleOptions(checkId).keySet()) {
			// The "severity" and "exclude" options are skipped and never reported as unsupported.
			if (optionName.equals("severity") ||
					optionName.equals("exclude")) {
				continue;
			}

			// Option names from the file are prefixed with the check ID so they match the
			// descriptor's option names.
			String prefixedCheckOptionId = ABAPLintConfigurationFileUtils.prefixCheckOptionId(checkId,
					optionName);
			// The file's value is converted to a string according to the option's declared type.
			if (knownCheckOptionTypesByName.containsKey(prefixedCheckOptionId)) {
				analysisGroupsByName.get(analysisGroup).setOptionValue(
						prefixedCheckOptionId, abapLintConfigurationFile.getOptionValueAsString(checkId, optionName,
								knownCheckOptionTypesByName.get(prefixedCheckOptionId)));
			} else {
				// Options the check does not declare are reported under their prefixed ID.
				summary.unsupportedOptions.add(prefixedCheckOptionId);
			}
		}
	}

	/**
	 * Textual summary of the import process for a single configuration.
	 */
	public static class ABAPLintConfigurationFileImportSummary {

		@JsonProperty
		private final String profileName;
		/**
		 * Number of rules in the file, counted whether or not Melnevo knows them.
		 */
		@JsonProperty
		private int overallChecks = 0;
		/**
		 * Incremented once for each known check that was found in the file.
		 */
		@JsonProperty
		private int importedChecks = 0;
		@JsonProperty
		private final List<String> unsupportedChecks = new ArrayList<>();
		@JsonProperty
		private final List<String> unsupportedOptions = new ArrayList<>();
		/**
		 * Checks that are OFF by default and were enabled as YELLOW because the file lists them.
		 */
		@JsonProperty
		private final List<String> checksWithDefaultSeverity = new ArrayList<>();

		/**
		 * Jackson creates the summary from the profile name alone; the counters start at zero and
		 * the lists start empty.
		 */
		@JsonCreator
		public ABAPLintConfigurationFileImportSummary(@JsonProperty String profileName) {
			this.profileName = profileName;
		}
	}

}
