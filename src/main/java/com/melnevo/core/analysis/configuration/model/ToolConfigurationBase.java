package com.melnevo.core.analysis.configuration.model;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;

import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ExternalToolCheckOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.JsonOptionDescriptor;
import org.solmerio.engine.index.configuration.model.NumberOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringListOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for tool configurations.
 * <p>
 * The list of checks supported as part of the configuration can be read from a TSV mapping file.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	protected final EAnalysisTool tool;
	private final String categoryName;
	private final String analysisGroupSuffix;
	protected final CodeScopeAware<Map<String, FindingDescriptor>> findingDescriptorsByFindingTypeId = CodeScopeAware.defaultCodeScopeWithValue(new HashMap<>());
	/** Maps the group names to the list of {@link FindingDescriptor}s that in turn belong to the group. */
	private final CodeScopeAware<ListMap<String, FindingDescriptor>> findingDescriptorsByAnalysisGroup = CodeScopeAware.defaultCodeScopeWithValue(new ListMap<>());
	private final CodeScopeAware<Map<String, String>> groupToQualityIndicator = CodeScopeAware.defaultCodeScopeWithValue(new HashMap<>());
	/** Maps a fully qualified option ID to its value. */
	protected final CodeScopeAware<Map<String, Object>> valueByOptionsId = CodeScopeAware.defaultCodeScopeWithValue(new HashMap<>());
	private @Nullable String descriptionsPath = null;
	private @Nullable Map<String, CheckMapping> checkNameToCheckMapping = null;
	private @Nullable Multimap<String, ToolCheckOption> checkIdToOption = null;
	private boolean isCodeScopeAware = false;

	/** Constructor. */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, @Nullable String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		// Null and empty suffixes both become "", so getGroup returns the name unchanged;
		// otherwise "Style" with suffix "Java" gives "Style (Java)".
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/** Constructor. */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, null);
	}

	/**
	 * Constructor for a tool whose checks are read from a mapping file; the descriptions are provided by
	 * {@link #getDescription(String)}.
	 *
	 * @param tool                      the {@link EAnalysisTool} for which the config is created.
	 * @param categoryName              the checks' category
	 * @param mappingFilePath           the path to the check mapping file. May not be null.
	 * @param analysisGroupSuffixAsText is used as a distinguishing suffix for the groups created by the same group name
	 *                                  but different sub check
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String mappingFilePath,
									@Nullable String analysisGroupSuffixAsText) throws ProjectConfigurationException {
		this(tool, categoryName, null, mappingFilePath, null, analysisGroupSuffixAsText);
	}

	/**
	 * Constructor for a tool whose checks and check options are read from files; the descriptions are provided by
	 * {@link #getDescription(String)}.
	 *
	 * @param tool                      the {@link EAnalysisTool} for which the config is created.
	 * @param categoryName              the checks' category
	 * @param mappingFilePath           the path to the check mapping file. May not be null.
	 * @param optionsFilePath           the path to the check options file. May be null.
	 * @param analysisGroupSuffixAsText is used as a distinguishing suffix for the groups created by the same group name
	 *                                  but different sub check
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String mappingFilePath,
									@Nullable String optionsFilePath,
									@Nullable String analysisGroupSuffixAsText) throws ProjectConfigurationException {
		this(tool, categoryName, null, mappingFilePath, optionsFilePath, analysisGroupSuffixAsText);
	}

	/**
	 * Constructor for a tool whose checks and check options are read from files (see
	 * {@link #ToolConfigurationBase(EAnalysisTool, String, String, String, String)}); the tool's settings are exposed
	 * as options for all code scopes if codeScopeAware is set.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String mappingFilePath,
									@Nullable String optionsFilePath, @Nullable String analysisGroupSuffixAsText,
									boolean codeScopeAware) throws ProjectConfigurationException {
		this(tool, categoryName, mappingFilePath, optionsFilePath, analysisGroupSuffixAsText);
		this.isCodeScopeAware = codeScopeAware;
	}

	/**
	 * Constructor.
	 *
	 * @param tool                      the {@link EAnalysisTool} for which the config is created.
	 * @param categoryName              the checks' category
	 * @param descriptionsPath          the path to the check description files. May not be null.
	 * @param mappingFilePath           the path to the check mapping file. May not be null.
	 * @param optionsFilePath           the path to the check options file. May be null.
	 * @param analysisGroupSuffixAsText is used as a distinguishing suffix for the groups created by the same group name
	 *                                  but different sub checks.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName,
									@Nullable String descriptionsPath, @NonNull String mappingFilePath,
									@Nullable String optionsFilePath,
									@Nullable String analysisGroupSuffixAsText) throws ProjectConfigurationException {
		this.tool = tool;
		this.categoryName = categoryName;
		if (StringUtils.isEmpty(analysisGroupSuffixAsText)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffixAsText + ")";
		}

		this.descriptionsPath = descriptionsPath;

		// Resolved relative to the concrete subclass, so the path is looked up next to that class.
		Resource mappingsFile = Resource.of(getClass(), mappingFilePath);
		checkNameToCheckMapping = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);

		// Options are read after the mappings; a null path yields an empty multimap, never null.
		checkIdToOption = readOptions(optionsFilePath);
	}

	public EAnalysisTool getTool() {
		return tool;
	}

	/** Adds a single finding including all necessary information for it to the configuration. */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName, CodeScopeName codeScopeName) {
		addFindingDescriptor(finding, codeScopeName);
		// Slots are created lazily per code scope; the default scope already holds a map from the
		// field initializer.
		if (!findingDescriptorsByFindingTypeId.contains(codeScopeName)) {
			findingDescriptorsByFindingTypeId.setValue(codeScopeName, new HashMap<>());
		}
		// The key is the findings group name (the rule id when called from createFindingType); a
		// second registration with the same key replaces the earlier descriptor in this map while
		// the analysis-group list keeps both.
		findingDescriptorsByFindingTypeId.getValue(codeScopeName).put(findingsGroupName, finding);
		if (!findingDescriptorsByAnalysisGroup.contains(codeScopeName)) {
			findingDescriptorsByAnalysisGroup.setValue(codeScopeName, new ListMap<>());
		}
		findingDescriptorsByAnalysisGroup.getValue(codeScopeName).add(analysisGroupName, finding);
	}

	/** Appends the analysis group suffix to the given group name. */
	protected String getGroup(String groupName) {
		return groupName + analysisGroupSuffix;
	}

	/** Returns a mapping of group name to quality indicator name. */
	public Map<String, String> getGroupToQualityIndicator(CodeScopeName codeScopeName) {
		return groupToQualityIndicator.getValue(codeScopeName);
	}

	protected Map<String, String> getOrInitGroupToQualityIndicator(CodeScopeName codeScopeName) {
		return groupToQualityIndicator.getOrComputeValue(codeScopeName, (i) -> new HashMap<>());
	}

	/** Returns the mapping of finding type id to finding descriptor. */
	public Map<String, FindingDescriptor> getFindingDescriptorsByFindingTypeId(CodeScopeName codeScopeName) {
		return findingDescriptorsByFindingTypeId.getValue(codeScopeName);
	}

	/** Returns the mapping of group to list of related checks. */
	public ListMap<String, FindingDescriptor> getFindingDescriptorsByAnalysisGroup(CodeScopeName codeScopeName) {
		return findingDescriptorsByAnalysisGroup.getValue(codeScopeName);
	}

	/** {@inheritDoc} */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			// Code scopes for which this tool registered nothing are skipped.
			if (!findingDescriptorsByFindingTypeId.contains(codeScope.getName())) {
				continue;
			}
			for (Map.Entry<String, FindingDescriptor> entry : findingDescriptorsByFindingTypeId.getValue(codeScope.getName()).entrySet()) {
				proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue(), codeScope.getName());
			}
		}
	}

	/** May be overridden to perform tool-specific validations. */
	public void validateTools() throws ProjectConfigurationException {
		// by default do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Tools not selected for the template contribute nothing, and mappings are not processed
		// for them.
		if (!tools.contains(tool)) {
			return;
		}
		CodeScopeName codeScopeName = template.getCodeScope();

		// Only configurations built with a mapping file process mappings; others must register
		// findings themselves.
		if (checkNameToCheckMapping != null) {
			processMappingsAndDescription(codeScopeName);
		}

		// getValueWithDefault is used so a code scope without registered findings yields no groups
		// instead of failing.
		for (String group : findingDescriptorsByAnalysisGroup.getValueWithDefault(codeScopeName).getKeys()) {
			List<ConfigurationItemBase> configurationItems = determineConfigurationItems(languages, group, codeScopeName);
			// Groups whose findings support none of the requested languages are not registered at
			// all.
			if (!configurationItems.isEmpty()) {
				// The suffix is stripped because groupToQualityIndicator is keyed by the bare
				// group name from the mapping, while analysis groups may carry the suffix.
				String indicator = determineQualityIndicator(StringUtils.stripSuffix(group, analysisGroupSuffix), codeScopeName);
				// declareCodeScopeAware switches registration to the code-scope-aware variant for
				// all groups of this tool.
				if (isCodeScopeAware) {
					template.registerConfigurationItemsCodeScopeAware(group, indicator, configurationItems);
				} else {
					template.registerConfigurationItems(group, indicator, configurationItems);
				}
			}
		}
	}

	/** Returns the {@link ConfigurationItemBase}s included in the group for the given set of languages. */
	private List<ConfigurationItemBase> determineConfigurationItems(Set<ELanguage> languages, String group, CodeScopeName codeScopeName) {
		List<ConfigurationItemBase> configurationItems = new ArrayList<>();
		for (FindingDescriptor finding : Objects.requireNonNull(findingDescriptorsByAnalysisGroup.getValueWithDefault(codeScopeName).getCollection(group))) {
			if (!findingShouldBeIncluded(languages, finding)) {
				continue;
			}
			configurationItems.add(finding);
			// Referenced options follow their finding directly, so they appear only when the
			// finding itself is included.
			configurationItems.addAll(finding.getReferencedOptions());
		}
		return configurationItems;
	}

	/** Returns true if {@code finding} should be included in a quality profile for the given {@code languages}. */
	private static boolean findingShouldBeIncluded(Set<ELanguage> languages, FindingDescriptor finding) {
		// A finding is included when it shares at least one language with the requested set; an
		// empty requested set excludes everything.
		return !CollectionUtils.intersectionSet(languages, finding.getLanguages()).isEmpty();
	}

	/**
	 * Finds the configured quality indicator for a group of the tool specific configuration. Default implementation
	 * returns the mapped quality indicator or "Comprehensibility" if none is mapped. Subclasses may override, to
	 * determine more accurate quality indicators.
	 *
	 * @param groupName the tool specific group name.
	 */
	protected String determineQualityIndicator(
			String groupName, CodeScopeName codeScopeName) {
		String qualityIndicatorName = groupToQualityIndicator.getValueWithDefault(codeScopeName).get(groupName);
		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		} else {
			return "Comprehensibility";
		}
	}

	protected List<String> getActiveFindingGroupNames(CodeScopeName codeScopeName) {
		// Unknown code scopes give an empty list rather than failing.
		if (!findingDescriptorsByFindingTypeId.contains(codeScopeName)) {
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<>();
		findingDescriptorsByFindingTypeId.getValue(codeScopeName).forEach((findingGroupName, finding) -> {
			if (finding.isActive()) {
				names.add(findingGroupName);
			}
		});
		return names;
	}

	protected Set<String> getActiveFindingGroupNamesForAllCodeScopes() {
		Set<String> activeFindingGroupNames = new HashSet<>();
		for (CodeScopeName codeScopeName : findingDescriptorsByFindingTypeId.getCodeScopeNames()) {
			activeFindingGroupNames.addAll(getActiveFindingGroupNames(codeScopeName));
		}
		return activeFindingGroupNames;
	}

	/**
	 * Process all mapping entries. Creating a {@link ConfigOptionDescriptorBase} for each assigned
	 * {@link ToolCheckOption} the {@link ToolCheckOption} have to be defined before creating the
	 * {@link FindingDescriptor}s.
	 */
	public void processMappingsAndDescription(CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Key is the readable name concatenated with the language set's string form, so two checks
		// clash only when both name and languages match; every check with that key collects its id
		// here.
		SetMap<String, String> checkNameAndLanguagesToId = new SetMap<>();

		CCSMAssert.isNotNull(this.checkNameToCheckMapping);
		for (Map.Entry<String, CheckMapping> mappingEntry : this.checkNameToCheckMapping.entrySet()) {
			CheckMapping mapping = mappingEntry.getValue();
			// This first pass covers all mappings, including those without default enablement, so
			// a disabled check still forces its enabled namesake to be disambiguated.
			checkNameAndLanguagesToId.add(mapping.getReadableCheckName() + determineLanguages(mappingEntry.getValue().checkId), mappingEntry.getValue().checkId);
		}
		for (Map.Entry<String, CheckMapping> mappingEntry : this.checkNameToCheckMapping.entrySet()) {
			String rule = mappingEntry.getKey();
			CheckMapping mapping = this.checkNameToCheckMapping.get(rule);
			// Mappings without default enablement produce no finding type and add no
			// group-to-indicator entry.
			if (mapping.defaultEnablement == null) {
				continue;
			}

			if (!groupToQualityIndicator.contains(codeScopeName)) {
				groupToQualityIndicator.setValue(codeScopeName, new HashMap<>());
			}
			// The check runs against the entries already stored for this code scope before the new
			// group is put, so conflicting categories for one group surface while mappings are
			// processed in map order.
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(mapping.group, mapping.category,
					groupToQualityIndicator.getValue(codeScopeName));
			groupToQualityIndicator.getValue(codeScopeName).put(mapping.group, mapping.category);

			String readableCheckName = mapping.getReadableCheckName();
			Set<String> checkIdsWithEqualName = checkNameAndLanguagesToId.getCollectionOrEmpty(readableCheckName + determineLanguages(mappingEntry.getValue().checkId));
			// Only names shared by two or more ids get the id appended; unique names stay as they
			// are.
			if (checkIdsWithEqualName.size() > 1) {
				readableCheckName = disambiguateCheckReadableName(readableCheckName, mapping.checkId);
			}

			createFindingType(mapping.checkId, readableCheckName, getDescription(rule), mapping.group,
					mapping.defaultEnablement, mapping.autoAllowed, Objects.requireNonNull(checkIdToOption).get(mapping.checkId), codeScopeName);
		}
	}

	/**
	 * If more than one check exists with the same name but with different identifiers, the method appends the
	 * identifier to the readable name.
	 */
	protected String disambiguateCheckReadableName(String readableCheckName, String checkId) {
		// The backslashes are literal and stay in the name, e.g. "Unused variable" with id "X1"
		// becomes "Unused variable \(X1\)"; downstream text that treats backslash as an escape
		// shows plain parentheses.
		return readableCheckName + " \\(" + checkId + "\\)";
	}

	protected Multimap<String, ToolCheckOption> readOptions(String optionsFilePath) {
		Multimap<String, ToolCheckOption> multimap = ArrayListMultimap.create();
		if (optionsFilePath != null) {
			Resource optionsFile = Resource.of(getClass(), optionsFilePath);
			multimap = CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsvByFullID(optionsFile);
		}
		return multimap;
	}

	/**
	 * To create a {@link FindingDescriptor} for the given {@linkplain ToolCheckOption}s have to be read before.
	 * {@link ToolCheckOption} are provided by
	 * {@link ToolConfigurationBase#ToolConfigurationBase(EAnalysisTool, String, String, String, String, String)}.
	 */
	protected void createFindingType(String ruleId, String readableCheckName, String description, String group,
									 EFindingEnablement defaultEnablement, boolean autoAllowed,
									 Collection<ToolCheckOption> options, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		createFindingType(ruleId, readableCheckName, description, group, defaultEnablement, autoAllowed,
				determineLanguages(ruleId), options, codeScopeName);
	}

	/**
	 * To create a {@link FindingDescriptor} for the given {@linkplain ToolCheckOption}s have to be read before.
	 * {@link ToolCheckOption} are provided by
	 * {@link ToolConfigurationBase#ToolConfigurationBase(EAnalysisTool, String, String, String, String, String)}.
	 */
	protected void createFindingType(String ruleId, String readableCheckName, String description, String group,
								   EFindingEnablement defaultEnablement, boolean autoAllowed, Set<ELanguage> languages,
								   Collection<ToolCheckOption> options, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Checks with no supported language are dropped silently and never registered.
		if (languages.isEmpty()) {
			return;
		}
		FindingDescriptor finding = new FindingDescriptor(ruleId, readableCheckName, tool, languages, defaultEnablement,
				description, autoAllowed);
		finding.setCheckNotes(getCheckNotes(ruleId));
		// Options must exist before registration so the finding carries its referenced options
		// when grouped.
		List<ConfigOptionDescriptorBase> checkOptions = loadCheckOptions(options, codeScopeName);

		for (ConfigOptionDescriptorBase option : checkOptions) {
			finding.addReferencedOption(option);
		}

		registerFinding(finding, group, ruleId, codeScopeName);
	}

	/**
	 * Generates for each provided {@link ToolCheckOption} a {@link ExternalToolCheckOptionDescriptor}.
	 * {@link ToolCheckOption} are provided by
	 * {@link ToolConfigurationBase#ToolConfigurationBase(EAnalysisTool, String, String, String, String, String)}.
	 */
	private List<ConfigOptionDescriptorBase> loadCheckOptions(Collection<ToolCheckOption> toolCheckOptions, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// All options of one code scope share this value map, which each descriptor receives and
		// keyed by full option id.
		if (!valueByOptionsId.contains(codeScopeName)) {
			valueByOptionsId.setValue(codeScopeName, new HashMap<>());
		}
		List<ConfigOptionDescriptorBase> checkOptions = new ArrayList<>();
		for (ToolCheckOption option : toolCheckOptions) {
			ExternalToolCheckOptionDescriptor descriptor = new ExternalToolCheckOptionDescriptor(valueByOptionsId.getValue(codeScopeName),
					option.fullQualifiedID, option.type);

			// The switch covers every option type; a new type must be added here or the switch no
			// longer compiles.
			ConfigOptionDescriptorBase checkOption = switch (option.type) {
				case BOOLEAN -> new BooleanOptionDescriptor(option.getReadableName(),
						option.getDescription(), descriptor);
				case STRING -> new StringOptionDescriptor(option.getReadableName(),
						option.getDescription(), false, descriptor);
				case MULTILINE_STRING -> new StringOptionDescriptor(option.getReadableName(),
						option.getDescription(), true, descriptor);
				case INTEGER -> new NumberOptionDescriptor<>(option.getReadableName(), option.getDescription(),
						descriptor, Integer::valueOf);
				case STRING_LIST -> new StringListOptionDescriptor(option.getReadableName(),
						option.getDescription(), true, descriptor);
				case JSON -> new JsonOptionDescriptor(option.getReadableName(), option.getDescription(), descriptor);
			};

			// Sets both current and default value for this code scope only.
			checkOption.setValueAndDefaultValue(option.getDefaultValue(), codeScopeName);
			checkOptions.add(checkOption);
			// Each option is also registered on the configuration, not only attached to the
			// finding.
			addOption(checkOption);
		}
		return checkOptions;
	}

	/**
	 * Returns the description of the given rule. By default, it is read from the descriptions path given at
	 * construction; tools whose descriptions live elsewhere override this.
	 */
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, descriptionsPath);
	}

	/** Returns the notes to show for the check of the given rule (e.g. what it needs to run); none by default. */
	protected List<ECheckNote> getCheckNotes(String ruleId) {
		return List.of();
	}

	/** Returns the description of the given rule read from the given path (an empty one if there is none). */
	protected String getDescriptionFromPath(String ruleId, @Nullable String descriptionPath) {
		Optional<String> checkDescription = getCheckDescription(ruleId, descriptionPath);
		// A missing description is logged as an error but tolerated; the finding gets an empty
		// description.
		if (checkDescription.isEmpty()) {
			logMissingDescription(ruleId);
			return "";
		}
		return checkDescription.get();
	}

	private Optional<String> getCheckDescription(String ruleId, @Nullable String descriptionPath) {
		CCSMAssert.isNotNull(descriptionPath, "The description path may not be null in the base case. " +
				"If your tool does not need a description path, consider overriding ToolConfigurationBase#getDescription in your tool configuration.");
		// The loader call below joins with "/", so a trailing slash would produce "//".
		CCSMAssert.isTrue(!descriptionPath.endsWith("/"), "The path containing the descriptions must not end with a slash. " +
				"We will append a slash and some JVMs won't find resource paths with two consecutive slashes.");
		return CheckDescriptionLoader.getCheckDescription(getClass(),
				descriptionPath + "/" + getDescriptionFileName(ruleId));
	}

	/** Most tools store their descriptions in files called ruleId.md, but some may pose different requirements. */
	protected String getDescriptionFileName(String ruleId) {
		return ruleId + ".md";
	}

	private void logMissingDescription(String ruleId) {
		LogManager.getLogger().error("No description file found for rule {} from tool {}.", ruleId, tool.getReadableName());
	}

	/**
	 * Default ignores checkId and returns every language of the tool; overriding per check changes
	 * both finding languages and the name clash key.
	 */
	protected Set<ELanguage> determineLanguages(String checkId) {
		return tool.getSupportedLanguages();
	}

	protected void declareCodeScopeAware() {
		isCodeScopeAware = true;
	}

	/** Returns the check mappings read from the mapping file (none if the tool has no mapping file). */
	protected Collection<CheckMapping> getCheckMappings() {
		if (checkNameToCheckMapping == null) {
			return List.of();
		}
		return checkNameToCheckMapping.values();
	}

	/** Returns the options referenced by the checks that are active in the given code scope. */
	protected List<ConfigOptionDescriptorBase> getOptionsOfActiveChecks(CodeScopeName codeScopeName) {
		List<ConfigOptionDescriptorBase> options = new ArrayList<>();
		if (!findingDescriptorsByFindingTypeId.contains(codeScopeName)) {
			return options;
		}
		for (FindingDescriptor finding : findingDescriptorsByFindingTypeId.getValue(codeScopeName).values()) {
			if (finding.isActive()) {
				options.addAll(finding.getReferencedOptions());
			}
		}
		return options;
	}

	/** Returns the active checks per code scope, or null if no check is active in any of the given code scopes. */
	protected @Nullable CodeScopeAware<Collection<String>> getActiveCheckPerCodeScope(List<CodeScopeName> codeScopes) {
		CodeScopeAware<Collection<String>> selectedChecksPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : codeScopes) {
			selectedChecksPerCodeScope.setValue(codeScopeName, getActiveFindingGroupNames(codeScopeName));
		}
		// Null is returned only when every given code scope has no active check, including when
		// the list is empty.
		if (selectedChecksPerCodeScope.getValues().stream().flatMap(Collection::stream).toList().isEmpty()) {
			return null;
		}
		return selectedChecksPerCodeScope;
	}
}
