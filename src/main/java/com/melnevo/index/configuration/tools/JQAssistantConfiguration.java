/*
 * Sets up jQAssistant as an architecture analysis. When jQAssistant is among the selected tools,
 * it reads check mappings and options from bundled TSV resources and registers one finding type
 * per mapping that has a default enablement. It then exposes the project-findings file list as a
 * global option. At project creation, it resolves four boolean enable options for every code scope
 * from the options of the active checks. It stores them with the file list as one meta index entry
 * before handing over to the base class. Every finding group is classified under the architecture
 * category.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Configuration for jQAssistant. */
public class JQAssistantConfiguration extends ToolConfigurationBase {

	private static final String MAPPINGS_FILE = "jqassistant/check-mappings.tsv";

	private static final String OPTIONS_FILE = "jqassistant/check-options.tsv";

	private static final String DESCRIPTIONS_PATH = "jqassistant";

	private static final String PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME = "jQAssistant Project Findings Files";

	/**
	 * User-configurable list of target file paths in the Melnevo project. These
	 * are the files to which the analysis assigns all findings that are not
	 * associated with a specific file. For each repository, the first existing file
	 * in the order of this list is used as target.
	 */
	@ConfigExposed(name = PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME, description = "Comma-separated list of paths of the files in the Melnevo project to attach jQAssistant project findings to. These are jQAssistant findings that are not associated with a specific file. If multiple paths are given, the first matching file on a per-repository basis will be used.", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public List<String> globalFindingsFiles = new ArrayList<>();

	public JQAssistantConfiguration() {
		// Unlike the kube-score configuration, no mapping or option resource is passed to the base
		// constructor; createFindingTypes reads both files itself.
		super(EAnalysisTool.JQASSISTANT, "Architecture Guidelines");

		this.declareCodeScopeAware();
	}

	/**
	 * Uses the same resource folder that createFindingTypes reads descriptions from.
	 */
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Each map starts empty and receives one entry per code scope of the project; an option
		// that no active check carries yields false rather than a missing entry, so every scope
		// has a value.
		CodeScopeAware<Boolean> warningsEnabledForConstraints = CodeScopeAware.empty();
		CodeScopeAware<Boolean> warningsEnabledForConcepts = CodeScopeAware.empty();
		CodeScopeAware<Boolean> failuresEnabledForConstraints = CodeScopeAware.empty();
		CodeScopeAware<Boolean> failuresEnabledForConcepts = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : proxy.getCodeScopeNames()) {
			warningsEnabledForConstraints.setValue(codeScopeName,
					getBooleanValueOfOption("Enable warnings from constraints", codeScopeName));
			warningsEnabledForConcepts.setValue(codeScopeName,
					getBooleanValueOfOption("Enable warnings from concepts", codeScopeName));
			failuresEnabledForConstraints.setValue(codeScopeName,
					getBooleanValueOfOption("Enable failures from constraints", codeScopeName));
			failuresEnabledForConcepts.setValue(codeScopeName,
					getBooleanValueOfOption("Enable failures from concepts", codeScopeName));
		}
		// The file list is stored as a plain list, not per code scope, so the same target files
		// apply to every scope.
		proxy.addMetaIndexEntry(new JQAssistantOptions(globalFindingsFiles, warningsEnabledForConstraints,
				warningsEnabledForConcepts, failuresEnabledForConstraints, failuresEnabledForConcepts));
		super.configureProjectInternal(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Returns before anything is registered, so neither finding types nor the findings-file
		// option exist when jQAssistant is not selected.
		if (!tools.contains(EAnalysisTool.JQASSISTANT)) {
			return;
		}

		CodeScopeName codeScope = template.getCodeScope();
		// Finding types are created for the template's code scope before the base class
		// registration runs.
		createFindingTypes(codeScope);

		super.registerQualityIndicators(template, languages, tools);

		template.registerConfiguration(this);

		// Exposure and the findings-file option use the default code scope, not the template's
		// scope that the finding types were created for.
		autoExpose(CodeScopeAware.DEFAULT_CODE_SCOPE);
		template.registerGlobalOptionCodeScopeAware(
				getOptionForField("globalFindingsFiles", CodeScopeAware.DEFAULT_CODE_SCOPE));
	}

	private void createFindingTypes(CodeScopeName codeScopeName) throws ProjectConfigurationException {
		Resource mappingsFile = Resource.of(JQAssistantConfiguration.class, MAPPINGS_FILE);
		Map<String, CheckMapping> stringCheckMappingMap = CheckMappingAndCheckOptionTSVUtils
				.readCheckMappingsFromTsv(mappingsFile);
		Multimap<String, ToolCheckOption> optionsMap = readOptions(OPTIONS_FILE);
		// Mappings without an effective default enablement are skipped, so no finding type exists
		// for them.
		for (CheckMapping checkMapping : stringCheckMappingMap.values()) {
			EFindingEnablement defaultEnablement = checkMapping.getEffectiveDefaultEnablement();
			if (defaultEnablement == null) {
				continue;
			}
			String ruleId = checkMapping.checkId;
			String readableCheckName = checkMapping.getReadableCheckName();
			String description = getDescriptionFromPath(checkMapping.checkId, DESCRIPTIONS_PATH);
			String group = checkMapping.group;
			boolean autoAllowed = checkMapping.autoAllowed;

			// Options are found by scanning every value of the multimap for an equal check ID
			// rather than by key lookup; a check with no matching options gets an empty list.
			Collection<ToolCheckOption> options = optionsMap.values().stream()
							.filter(option -> option.checkId.equals(checkMapping.checkId))
							.toList();

			createFindingType(ruleId, readableCheckName, description, group, defaultEnablement, autoAllowed, options, codeScopeName);
		}
	}

	/**
	 * Takes the first option with exactly this name among the options of the scope's active checks
	 * and unboxes its value to a primitive boolean; when no active check has such an option the
	 * result is false.
	 */
	private boolean getBooleanValueOfOption(String optionName, CodeScopeName codeScopeName) {
		return getOptionsOfActiveChecks(codeScopeName).stream()
				.filter(option -> option.getName().equals(optionName))
				.findFirst()
				.map(option -> (boolean) option.retrieveValue(codeScopeName))
				.orElse(false);
	}

	/** Options of the jQAssistant analysis, stored in the meta index. */
	@IndexValueClass
	public record JQAssistantOptions(List<String> globalFindingsFiles, CodeScopeAware<Boolean> warningsEnabledForConstraints, CodeScopeAware<Boolean> warningsEnabledForConcepts, CodeScopeAware<Boolean> failuresEnabledForConstraints,
									 CodeScopeAware<Boolean> failuresEnabledForConcepts) implements MetaIndex.IMetaIndexEntry {}

	/**
	 * Ignores the group and code scope, so every jQAssistant group maps to the architecture
	 * category.
	 */
	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		return QualityModel.ECategory.ARCHITECTURE.getName();
	}
}
