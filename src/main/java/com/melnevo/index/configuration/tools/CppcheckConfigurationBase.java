/*
 * Abstract base for cppcheck tool configurations. Subclasses supply the mappings file, the tool,
 * the option values, the languages per check and the description path. The constructor reads the
 * check mappings TSV and drops ids that have no mapping or no effective default enablement. From
 * the kept mappings it builds the group-to-category map that later resolves quality indicators.
 * registerQualityIndicators registers two code-scope-aware options and one finding descriptor per
 * kept check. configureProjectInternal creates a parallel CppcheckSynchronizer trigger carrying
 * the active checks per code scope. Descriptions come from resource files first, then from the
 * local cppcheck installation, then from a fallback text.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Provides the configuration values for cppcheck.
 */
public abstract class CppcheckConfigurationBase extends ToolConfigurationBase {

	/**
	 * Finding category handed to the base constructor for every cppcheck variant.
	 */
	public static final String FINDING_CATEGORY = "cppcheck";

	/** Maps local cppcheck result group names to global quality indicator category name. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/**
	 * Holds only the mappings that survive constructor filtering; only these get finding
	 * descriptors.
	 */
	private final Map<String, CheckMapping> configuredChecks;
	/**
	 * Stays empty when cppcheck is not available locally, so getDescription then skips straight to
	 * its fallback text.
	 */
	private Map<String, String> checkDescriptions = new HashMap<>();

	protected abstract String getCppCheckMappingsFile();

	protected abstract EAnalysisTool getAnalysisTool();

	protected abstract CodeScopeAware<String> getEnabledChecksForCRegex();

	protected abstract CodeScopeAware<String> getAdditionalArgs();

	protected abstract Set<ELanguage> getSupportedLanguageForCheck(String checkId);

	protected abstract String getDescriptionPath();

	/**
	 * Calls the abstract getCppCheckMappingsFile during construction, before subclass field
	 * initializers run, so implementations must not rely on subclass instance fields.
	 */
	protected CppcheckConfigurationBase(EAnalysisTool analysisTool) {
		super(analysisTool, FINDING_CATEGORY);
		if (CppcheckRunner.cppCheckIsAvailable()) {
			checkDescriptions = CppcheckRunner.getCheckDescriptions();
		}

		// This local map is filtered in place and assigned to the field only at the end.
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		Iterator<Entry<String, CheckMapping>> it = configuredChecks.entrySet().iterator();
		Entry<String, CheckMapping> entry;
		CheckMapping mapping;
		while (it.hasNext()) {
			entry = it.next();
			mapping = entry.getValue();

			// A null value means the id appears in the file without a usable mapping; it is logged
			// and dropped.
			if (mapping == null) {
				logMissingCheckMapping(entry.getKey());
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// map is being walked.
				it.remove();
				continue;
			}

			// Checks with no effective default enablement are dropped without a log entry.
			if (mapping.getEffectiveDefaultEnablement() == null) {
				it.remove();
			}
		}
		// The map is built only from the kept mappings, so groups belonging only to dropped checks
		// fall back to the uncategorized name.
		initializeGroupToCategoryMap(configuredChecks);
		this.configuredChecks = configuredChecks;
	}

	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;

			// Each group/category pair is validated against the pairs already collected before it
			// is stored.
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(group, category, groupToCategory);

			groupToCategory.put(group, category);
		}
	}

	/** Emits a log error if a mapping was not found for a cppcheck check id. */
	private void logMissingCheckMapping(String checkId) {
		LogManager.getLogger().error(
				"Ignoring Cppcheck check {} due to missing mapping in {}. " + "Mappings file should be updated. "
						+ "Please inform q-model guild.", checkId, getCppCheckMappingsFile());
	}

	private Map<String, CheckMapping> loadCheckMappings() {
		// The path is resolved relative to CppcheckSynchronizer, not to this class or its
		// subclass.
		Resource mappingsFile = Resource.of(CppcheckSynchronizer.class, getCppCheckMappingsFile());
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/**
	 * Returns all available cppcheck check ids.
	 */
	public List<String> loadAvailableCheckIds() {
		// Re-reads the file without the constructor's filtering, so ids dropped there for a
		// missing mapping or enablement are still returned.
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		return new ArrayList<String>(configuredChecks.keySet());
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScope) {
		// The code scope is ignored; a group seen in no kept mapping resolves to "Uncategorized
		// Cppcheck Checks".
		return groupToCategory.getOrDefault(groupName, "Uncategorized Cppcheck Checks");
	}

	@Override
	protected String getDescription(String ruleId) {
		// getClass() resolves to the runtime subclass, so the resource lookup happens relative to
		// that subclass.
		Optional<String> description = CheckDescriptionLoader.getCheckDescription(getClass(),
				getDescriptionPath() + "/" + getDescriptionFileName(ruleId));
		if (description.isPresent()) {
			return description.get();
		}

		if (checkDescriptions.containsKey(ruleId)) {
			return checkDescriptions.get(ruleId);
		}

		// For example, an unknown id "foo" yields "No description available for check foo".
		return "No description available for check " + ruleId;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// A null result skips both trigger creation and the base project configuration.
		if (activeChecksPerCodeScope == null) {
			return;
		}
		createTriggers(proxy, activeChecksPerCodeScope);
		super.configureProjectInternal(proxy);
	}

	private void createTriggers(ProjectCreationProxy proxy, CodeScopeAware<Collection<String>> activeChecksPerCodeScope)
			throws ProjectConfigurationException {
		TriggerBuilder<CppcheckSynchronizer> trigger = TriggerBuilder.ofChangeProcessor(CppcheckSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);

		trigger.setTriggerParameter("checks", activeChecksPerCodeScope);
		trigger.setTriggerParameter("enabled-checks-for-c-regex", getEnabledChecksForCRegex());
		trigger.setTriggerParameter("additional-cppcheck-arguments", getAdditionalArgs());

		proxy.createTrigger(trigger);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// The premium flag is true only when the subclass's tool is CPPCHECK_PREMIUM.
			CppcheckSynchronizer.verifyCppcheckVersion(isPremiumCppcheck());
		} catch (SolmeRioException e) {
			// Wrapping the exception lets failures surface as a configuration error from
			// validateTools.
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// autoExpose runs before the tool check, so it happens even when this tool is not
		// requested.
		autoExpose(template.getCodeScope());

		if (!tools.contains(getAnalysisTool())) {
			return;
		}
		template.registerConfiguration(this);
		// The options are looked up by the name strings given here, so these strings must keep
		// matching their targets.
		template.registerGlobalOptionCodeScopeAware(
				getOptionForField("enabledChecksForCRegex", template.getCodeScope()));
		template.registerGlobalOptionCodeScopeAware(getOptionForField("additionalArgs", template.getCodeScope()));
		// Iterates only the filtered mappings; checks dropped in the constructor get no
		// descriptor.
		for (Entry<String, CheckMapping> entry : configuredChecks.entrySet()) {
			CheckMapping checkMapping = entry.getValue();
			EFindingEnablement enablement = checkMapping.getEffectiveDefaultEnablement();
			registerFindingDescriptorAndConfigOptions(entry.getKey(), checkMapping, enablement, template.getCodeScope());
		}

		// The base registration runs after this class's own options and findings are registered.
		super.registerQualityIndicators(template, languages, tools);
	}

	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement enablement, CodeScopeName codeScopeName) {
		String readableCheckName = checkMapping.getReadableCheckName();
		String description = getDescription(checkId);

		FindingDescriptor finding = createFindingsDescriptor(checkId, readableCheckName, enablement, description);
		// The mapping's group is passed through getGroup before the finding is registered.
		String group = getGroup(checkMapping.group);

		registerFinding(finding, group, checkId, codeScopeName);
	}

	private boolean isPremiumCppcheck() {
		return getAnalysisTool() == EAnalysisTool.CPPCHECK_PREMIUM;
	}

	private FindingDescriptor createFindingsDescriptor(String checkId, String readableCheckName,
			EFindingEnablement enablement, String description) {
		// Uses the base class's tool and the subclass's language set for this particular check.
		return new FindingDescriptor(checkId, readableCheckName, tool, getSupportedLanguageForCheck(checkId),
				enablement, description);
	}
}
