/*
 * Builds the Flake8 tool configuration from bundled per-plugin TSV resources and turns it into
 * finding types and an analysis trigger. The constructor loads each plugin's check mappings,
 * optional check options and descriptions into checksById. registerQualityIndicators later walks
 * that map to record group-to-category pairs and to create finding types for a code scope.
 * configureProjectInternal hands the active checks, the three exposed numeric settings and
 * per-check option values to a parallel Flake8Synchronizer trigger.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.flake8.Flake8Synchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;

/**
 * Configures Flake8, exposing enabled/disabled checks. The metadata of the checks of each supported plugin lives in
 * <code>flake8/{plugin}/check-mappings.tsv</code>. The names of the group and category as used there are directly used
 * as category and quality indicator respectively in Melnevo.
 */
public class Flake8Configuration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "Flake8";
	private static final String MAPPINGS_TSV_ROOT_DIR = "flake8";
	public static final String EXPECTED_VERSION_FILE = MAPPINGS_TSV_ROOT_DIR + "/version.txt";
	private static final String DESCRIPTIONS_ROOT_DIR = "flake8";
	/**
	 * Prefix handled by stripCheckIdPrefix and addCheckIdPrefix below.
	 */
	private static final String CHECKID_PREFIX = "flake8-";

	/**
	 * All supported Flake8 plugins which contain check mappings in
	 * <code>flake8/{plugin}/check-mappings.tsv</code>
	 */
	private static final List<String> SUPPORTED_PLUGINS = List.of("bugbear", "mccabe", "pycodestyle", "pyflakes");

	/**
	 * The default of 79 is set for the default code scope only. This field, like the two below, is
	 * registered as a global option by field name in registerQualityIndicators and passed to the
	 * trigger as is.
	 */
	@ConfigExposed(name = "Flake8: maximum line length", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "The maximum allowed line length")
	public CodeScopeAware<Integer> maxLineLength = CodeScopeAware.defaultCodeScopeWithValue(79);

	/**
	 * Handed to the trigger unchanged, so -1 reaches the synchronizer as the unconfigured marker.
	 */
	@ConfigExposed(name = "Flake8: maximum doc line length", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The maximum allowed doc line length. `-1` means unconfigured (default)")
	public CodeScopeAware<Integer> maxDocLineLength = CodeScopeAware.defaultCodeScopeWithValue(-1);

	@ConfigExposed(name = "Flake8: indent size", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Number of spaces used for indentation")
	public CodeScopeAware<Integer> indentSize = CodeScopeAware.defaultCodeScopeWithValue(4);

	/**
	 * Check metadata keyed by check id, filled once in the constructor. If two plugins share a
	 * check id, the plugin later in SUPPORTED_PLUGINS overwrites the earlier entry.
	 */
	private final Map<String, CheckInfo> checksById;

	/** Strips the {@value CHECKID_PREFIX} prefix from the given check id. */
	@Contract(pure = true)
	public static @NonNull String stripCheckIdPrefix(@NonNull String checkId) {
		// Example: "flake8-E501" becomes "E501".
		return StringUtils.stripPrefix(checkId, CHECKID_PREFIX);
	}

	/** Adds the {@value CHECKID_PREFIX} prefix in front of the given check id. */
	@Contract(pure = true)
	public static @NonNull String addCheckIdPrefix(@NonNull String checkId) {
		// Example: "E501" becomes "flake8-E501".
		return CHECKID_PREFIX + checkId;
	}

	public Flake8Configuration() throws ProjectConfigurationException {
		super(EAnalysisTool.FLAKE8, "Flake8");
		try {
			// Runs after the field initializers, so the option fields are already set. A missing
			// mapping file or read failure surfaces as ProjectConfigurationException.
			checksById = loadChecksForPlugins();
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		// Descriptions are loaded per check in loadChecksForPlugins and passed directly to
		// createFindingType, so this lookup by rule id returns an empty string.
		return "";
	}

	/**
	 * Stores the metadata for a Flake8 check.
	 */
	private record CheckInfo(String plugin, CheckMapping mapping, String description,
							 Collection<ToolCheckOption> options) {
	}

	@Contract(pure = true)
	private static @NonNull String getCheckMappingPathFor(@NonNull String plugin) {
		// For plugin "mccabe" this yields "flake8/mccabe/check-mappings.tsv".
		return MAPPINGS_TSV_ROOT_DIR + "/" + plugin + "/check-mappings.tsv";
	}

	@Contract(pure = true)
	private static @NonNull String getCheckOptionsPathFor(@NonNull String plugin) {
		return MAPPINGS_TSV_ROOT_DIR + "/" + plugin + "/check-options.tsv";
	}

	@Contract(pure = true)
	private static @NonNull String getCheckDescriptionBasePathFor(@NonNull String plugin) {
		return DESCRIPTIONS_ROOT_DIR + "/" + plugin;
	}

	private @NonNull Map<String, CheckInfo> loadChecksForPlugins() throws IOException {
		Map<String, CheckInfo> checkInfos = new HashMap<>();
		for (String plugin : SUPPORTED_PLUGINS) {
			Map<String, CheckMapping> checkMappings = CheckMappingAndCheckOptionTSVUtils
					.readCheckMappingsFromTsv(Resource.of(Flake8Configuration.class, getCheckMappingPathFor(plugin)));
			// Unlike the mappings file, the options file may be absent; in that case the Optional
			// is empty and each check of the plugin gets an empty option list.
			Optional<Multimap<String, ToolCheckOption>> pluginOptions = Resource.asOptional(Flake8Configuration.class,
							getCheckOptionsPathFor(plugin)).map(CheckMappingAndCheckOptionTSVUtils::readCheckOptionsFromTsvByFullID);
			String descriptionBasePath = getCheckDescriptionBasePathFor(plugin);
			for (CheckMapping mapping : checkMappings.values()) {
				String description = getDescriptionFromPath(mapping.checkId, descriptionBasePath);
				// Guava's Multimap.get yields an empty collection for check ids without options,
				// so the stored options are never null.
				checkInfos.put(mapping.checkId, new CheckInfo(plugin, mapping, description, pluginOptions
						.map(o -> o.get(mapping.checkId)).orElse(Collections.emptyList())));
			}
		}
		return checkInfos;
	}

	private void registerCheckInfoAsFinding(@NonNull CheckInfo checkInfo, CodeScopeName codeScope)
			throws ProjectConfigurationException {
		// The group returned by getGroup is handed to createFindingType together with the check's
		// effective default enablement, auto-allowed flag and options, all for the given code
		// scope.
		String group = getGroup(checkInfo.mapping.group);
		createFindingType(checkInfo.mapping.checkId, checkInfo.mapping.getReadableCheckName(), checkInfo.description,
				group, checkInfo.mapping.getEffectiveDefaultEnablement(),
				checkInfo.mapping.autoAllowed, checkInfo.options, codeScope);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Looks up the group in the map that registerQualityIndicators fills for this code scope.
		// Groups never recorded there, such as those of checks skipped for a null enablement, fall
		// back to the fixed label.
		return getGroupToQualityIndicator(codeScopeName).getOrDefault(groupName,
				"Uncategorized Flake8 Check");
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// A null result means there is no active-check information. Returning here skips both the
		// trigger and the base class configuration.
		if (activeChecksPerCodeScope == null) {
			return;
		}

		TriggerBuilder<Flake8Synchronizer> trigger = TriggerBuilder.ofChangeProcessor(Flake8Synchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		// The check set is wrapped with ITriggerParameter.of, while the three numeric settings
		// below are passed as their CodeScopeAware fields directly.
		trigger.setTriggerParameter("checks", ITriggerParameter.of(activeChecksPerCodeScope));
		trigger.setTriggerParameter("max-line-length", maxLineLength);
		trigger.setTriggerParameter("max-doc-line-length", maxDocLineLength);
		trigger.setTriggerParameter("indent-size", indentSize);
		trigger.setTriggerParameter("check-options",
				ITriggerParameter.of(extractCheckOptions(activeChecksPerCodeScope)));
		proxy.createTrigger(trigger);

		// The base class configuration runs only after the trigger has been created.
		super.configureProjectInternal(proxy);
	}

	/**
	 * For each code scope in selectedChecks, collects option name/value pairs from
	 * valueByOptionsId. Its keys are split at '#' into a check name and an option name. Example:
	 * key "C901#max-complexity" with value 10 in a scope where C901 is active yields the pair
	 * (max-complexity, 10). The same key adds nothing in a scope without C901, or when its value
	 * is null or empty.
	 */
	private CodeScopeAware<PairList<String, String>> extractCheckOptions(
			CodeScopeAware<Collection<String>> selectedChecks) {
		CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : selectedChecks.getCodeScopeNames()) {
			Collection<String> checksForCodeScope = selectedChecks.getValue(codeScopeName);
			// Every scope gets a list, empty if it has no active checks, so the result covers all
			// scopes of selectedChecks.
			checkOptions.setValue(codeScopeName, new PairList<>());
			if (checksForCodeScope.isEmpty()) {
				continue;
			}
			for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(codeScopeName).entrySet()) {
				// Null stays null and other values use their string form, so the emptiness check
				// below drops both null and empty values.
				String value = Optional.ofNullable(entry.getValue()).map(String::valueOf).orElse(null);
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				String checkName = StringUtils.getFirstPart(entry.getKey(), "#");
				if (!checksForCodeScope.contains(checkName)) {
					continue;
				}
				String optionName = StringUtils.getLastPart(entry.getKey(), "#");
				checkOptions.getValue(codeScopeName).add(optionName, value);
			}
		}
		return checkOptions;
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Version-check failures are wrapped so callers deal with
			// ProjectConfigurationException only.
			Flake8Synchronizer.verifyFlake8Version();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException("Flake8 tool validation failed", e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Acts only when Flake8 is among the selected tools; otherwise nothing happens, not even
		// the base class registration.
		if (!tools.contains(tool)) {
			return;
		}
		CodeScopeName codeScope = template.getCodeScope();
		autoExpose(codeScope);

		Map<String, String> groupToQualityIndicator = getOrInitGroupToQualityIndicator(codeScope);
		for (CheckInfo check : checksById.values()) {
			EFindingEnablement enablement = check.mapping.getEffectiveDefaultEnablement();
			// Checks without an effective default enablement are left out entirely: they get no
			// group mapping and no finding type.
			if (enablement == null) {
				continue;
			}

			// The group's category is checked against the entries stored so far before it is put.
			// The pair recorded first therefore constrains later checks of the same group, and
			// determineQualityIndicator reads this map.
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(check.mapping.group,
					check.mapping.category, groupToQualityIndicator);
			groupToQualityIndicator.put(check.mapping.group, check.mapping.category);
			registerCheckInfoAsFinding(check, codeScope);
		}

		// The base registration runs after the finding types above have been created.
		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);

		// These strings name the option fields declared above, so renaming a field requires
		// updating them.
		template.registerGlobalOptionCodeScopeAware(getOptionForField("maxLineLength", codeScope));
		template.registerGlobalOptionCodeScopeAware(getOptionForField("maxDocLineLength", codeScope));
		template.registerGlobalOptionCodeScopeAware(getOptionForField("indentSize", codeScope));
	}
}
