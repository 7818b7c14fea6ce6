package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;

/**
 * The configuration of Clang-Tidy, run by Melnevo on C and C++ code. The checks and their options are read from
 * {@value #CHECK_MAPPINGS_FILE} and {@value #CHECK_OPTIONS_FILE}, the descriptions from {@value #DESCRIPTIONS_PATH}
 * (all relative to this class).
 */
public class ClangTidyConfiguration extends ToolConfigurationBase {

	/** The category of the findings. */
	public static final String FINDING_CATEGORY = "Clang-Tidy";

	/** The mapping of the checks. */
	public static final String CHECK_MAPPINGS_FILE = "clang-tidy/check-mappings.tsv";

	/** The options of the checks. */
	public static final String CHECK_OPTIONS_FILE = "clang-tidy/check-options.tsv";

	/** The folder of the check descriptions. */
	private static final String DESCRIPTIONS_PATH = "clang-tidy/descriptions";

	/** Separates the check id and the option id in the option names of a .clang-tidy file. */
	private static final String CLANG_TIDY_OPTION_SEPARATOR = ".";

	/** Regular expression of the checks that are also run on C code. */
	@ConfigExposed(name = "Clang-Tidy: Checks enabled for C", description = "Regular expression matching the ids of the "
			+ "Clang-Tidy checks that are also run on C code (all checks run on C++ code). An empty value runs no "
			+ "check on C code.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> enabledChecksForCRegex = CodeScopeAware.defaultCodeScopeWithValue(".*");

	/** Constructor. */
	public ClangTidyConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CLANG_TIDY, FINDING_CATEGORY, DESCRIPTIONS_PATH, CHECK_MAPPINGS_FILE, CHECK_OPTIONS_FILE,
				null);
		declareCodeScopeAware();
	}

	/** Returns the path (relative to this class) of the description file of the given check. */
	public static String buildPathToCheckDescriptionFile(String checkId) {
		return DESCRIPTIONS_PATH + "/" + checkId + ".md";
	}

	/**
	 * Returns the readable names of the check options by their names in a .clang-tidy file
	 * ("&lt;check id&gt;.&lt;option id&gt;").
	 */
	public static Map<String, String> buildOptionIdToReadableNameMap() {
		Map<String, String> readableNameByOptionId = new LinkedHashMap<>();
		Resource optionsFile = Resource.of(ClangTidyConfiguration.class, CHECK_OPTIONS_FILE);
		for (ToolCheckOption option : CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsv(optionsFile)) {
			readableNameByOptionId.put(option.checkId + CLANG_TIDY_OPTION_SEPARATOR + option.optionId,
					option.getReadableName());
		}
		return readableNameByOptionId;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		autoExpose(template.getCodeScope());
		if (!tools.contains(tool)) {
			return;
		}
		template.registerConfiguration(this);
		template.registerGlobalOptionCodeScopeAware(
				getOptionForField("enabledChecksForCRegex", template.getCodeScope()));
		super.registerQualityIndicators(template, languages, tools);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		if (activeChecksPerCodeScope == null) {
			return;
		}
		TriggerBuilder<ClangTidySynchronizer> trigger = TriggerBuilder.ofChangeProcessor(ClangTidySynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		trigger.setTriggerParameter("checks", activeChecksPerCodeScope);
		trigger.setTriggerParameter("check-options", collectCheckOptions(activeChecksPerCodeScope));
		trigger.setTriggerParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);
		proxy.createTrigger(trigger);
		super.configureProjectInternal(proxy);
	}

	/**
	 * Returns the values of the options of the active checks per code scope, by their names in a .clang-tidy file;
	 * options without value are left out.
	 */
	private CodeScopeAware<PairList<String, String>> collectCheckOptions(
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
			Set<String> activeChecks = new HashSet<>(activeChecksPerCodeScope.getValue(codeScopeName));
			PairList<String, String> options = new PairList<>();
			Map<String, Object> valueByOptionId = valueByOptionsId.getValueOrNull(codeScopeName);
			if (valueByOptionId != null) {
				for (Map.Entry<String, Object> entry : valueByOptionId.entrySet()) {
					int separator = entry.getKey().indexOf(ToolCheckOption.ID_SEPARATOR);
					if (separator < 0 || entry.getValue() == null
							|| !activeChecks.contains(entry.getKey().substring(0, separator))) {
						continue;
					}
					options.add(entry.getKey().substring(0, separator) + CLANG_TIDY_OPTION_SEPARATOR
							+ entry.getKey().substring(separator + ToolCheckOption.ID_SEPARATOR.length()),
							String.valueOf(entry.getValue()));
				}
			}
			checkOptions.setValue(codeScopeName, options);
		}
		return checkOptions;
	}
}
