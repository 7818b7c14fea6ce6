package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.Guideline;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSequencedMap;

/**
 * Object containing necessary information about a check, i.e. things that can
 * always be derived from the {@link Check} annotation. NOTE: The class should
 * not contain the actual check implementation. One can create new, default
 * initialized instances of the check via {@link #instantiateCheckImplementation()}.
 *
 */
public class CheckInfo {

	/** The Check implementation of this check. */
	private final Class<?> checkClass;

	private final String id;

	private final String readableName;

	private String description;

	private final String groupName;

	private final EFindingEnablement defaultEnablement;

	private final Set<ELanguage> languages;

	private final String categoryName;

	private final Set<ECheckParameter> parameters;

	private final SequencedMap<String, ICheckOption<?>> options = new LinkedHashMap<>();

	private final Set<Class<? extends IGlobalExtractionPhase<?, ?>>> phases;

	/**
	 * A mapping from language to all guidelines mapped by this check.
	 */
	private final Map<ELanguage, SetMap<String, String>> guidelineMappingByLanguage;

	/** The kinds of code the check runs on. */
	private final Set<ECheckTarget> targets = EnumSet.allOf(ECheckTarget.class);

	/** The enablement that applies, as given by the check mapping (null if a toggle disables the check). */
	private EFindingEnablement effectiveDefaultEnablement;

	/**
	 * Constructor for the info class.
	 * 
	 * @param checkImplClass the check's implementation class (needed for instantiation).
	 * @param id
	 *          the check's id
	 * @param readableName
	 *          the readable name of the check
	 * @param description
	 *          the description of the check
	 * @param groupName
	 *          the group name of the check
	 * @param categoryName
	 *          the category of the check
	 * @param defaultEnablement
	 *          the defaultEnablement of the check.
	 * @param languages
	 *          the supported languages of the check.
	 * @param parameters
	 *          the parameters for this check
	 * @param phases
	 *          the phases required by this check.
	 * @param options
	 *          the options for this check
	 */
	public CheckInfo(Class<?> checkImplClass, String id, String readableName, String description, String groupName,
			String categoryName, EFindingEnablement defaultEnablement, ELanguage[] languages,
			ECheckParameter[] parameters, Class<? extends IGlobalExtractionPhase<?, ?>>[] phases,
			SequencedMap<String, ICheckOption<?>> options) {
		CCSMAssert.isNotNull(checkImplClass);
		CCSMAssert.isNotNull(id);
		CCSMAssert.isNotNull(readableName);
		CCSMAssert.isNotNull(description);
		CCSMAssert.isNotNull(groupName);
		CCSMAssert.isNotNull(categoryName);
		CCSMAssert.isNotNull(defaultEnablement);
		CCSMAssert.isNotNull(languages);
		CCSMAssert.isNotNull(phases);
		CCSMAssert.isNotNull(parameters);
		CCSMAssert.isNotNull(options);

		this.checkClass = checkImplClass;
		this.id = id;
		this.readableName = readableName;
		this.description = description;
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.defaultEnablement = defaultEnablement;
		// Duplicate languages or phases in the annotation arrays collapse into one entry.
		this.languages = CollectionUtils.asHashSet(languages);
		this.phases = CollectionUtils.asHashSet(phases);
		this.parameters = EnumSet.noneOf(ECheckParameter.class);
		this.parameters.addAll(Arrays.asList(parameters));

		// Copied into a LinkedHashMap so option order follows the given map. Later changes to the
		// caller's map are not reflected here.
		this.options.putAll(options);
		// The mapping is computed once per CheckInfo from the GuidelineMapping singleton, so it
		// must be loaded before checks are registered.
		this.guidelineMappingByLanguage = getGuidelineMappings(id);
		this.effectiveDefaultEnablement = defaultEnablement;
	}

	/**
	 * Constructor for a check whose id, names and enablement come from its check mapping.
	 */
	public CheckInfo(Class<?> checkImplClass, CheckMapping mapping, String description, ELanguage[] languages,
			ECheckParameter[] parameters, ECheckTarget[] targets, Class<? extends IGlobalExtractionPhase<?, ?>>[] phases,
			SequencedMap<String, ICheckOption<?>> options) {
		this(checkImplClass, mapping.checkId, mapping.getReadableCheckName(), description, mapping.group,
				mapping.category, mapping.getEffectiveDefaultEnablement() == null ? EFindingEnablement.OFF
						: mapping.getEffectiveDefaultEnablement(),
				languages, parameters, phases, options);
		this.targets.clear();
		this.targets.addAll(Arrays.asList(targets));
		this.targets.retainAll(mapping.checkTargets);
		this.effectiveDefaultEnablement = mapping.getEffectiveDefaultEnablement();
	}

	/** Returns the kinds of code the check runs on. */
	public Set<ECheckTarget> getTargets() {
		return targets;
	}

	/** Returns the enablement that applies, or null if a toggle disables the check. */
	public EFindingEnablement getEffectiveDefaultEnablement() {
		return effectiveDefaultEnablement;
	}

	/** Returns the readable name of the check. */
	public String getName() {
		return readableName;
	}


	/**
	 * Instantiate this checks implementation.
	 * 
	 * @see CheckImplementationBase#createInstance(Class)
	 */
	public CheckImplementationBase instantiateCheckImplementation() throws CheckException {
		return CheckImplementationBase.createInstance(checkClass);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the readableName
	 */
	public String getReadableName() {
		return readableName;
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/** Sets the description of the check, e.g. one loaded after the check was registered. */
	public void setDescription(String description) {
		CCSMAssert.isNotNull(description);
		this.description = description;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @return returns the default EFindingEnablement of the check.
	 */
	public EFindingEnablement getDefaultEnablement() {
		return defaultEnablement;
	}

	/**
	 * @return gives the set of supported languages.
	 */
	public Set<ELanguage> getSupportedLanguages() {
		return languages;
	}

	/**
	 * @return the required phases for this check.
	 */
	public Set<Class<? extends IGlobalExtractionPhase<?, ?>>> getRequiredPhases() {
		return phases;
	}

	/**
	 * Return the list of required parameters for this check.
	 */
	public Set<ECheckParameter> getParameters() {
		return parameters;
	}

	/**
	 * Return the list of options for this check.
	 */
	public UnmodifiableSequencedMap<String, ICheckOption<?>> getOptions() {
		return CollectionUtils.asUnmodifiable(options);
	}

	/**
	 * Returns the identifier for the given check. The default identifier is the
	 * combination of categoryName, groupName and id.
	 */
	public String getIdentifier() {
		return CheckUtils.buildIdentifier(categoryName, groupName, id);
	}

	/**
	 * @return the check's class name.
	 */
	public String getSimpleClassName() {
		return checkClass.getSimpleName();
	}

	/**
	 * @return the fully qualified class name for this check
	 */
	public String getCheckClassName() {
		return checkClass.getName();
	}

	/** Get guideline mapping for a single check */
	private static Map<ELanguage, SetMap<String, String>> getGuidelineMappings(String checkId) {
		Map<ELanguage, SetMap<String, String>> guidelineMapping = new HashMap<>();
		addGuidelineMappingsFromTSV(checkId, guidelineMapping);
		return guidelineMapping;
	}

	/**
	 * Adds guideline mapping info to the given guidelineMapping parameter, fetching
	 * the info from the TSV file specifying the mapping.
	 */
	private static void addGuidelineMappingsFromTSV(String checkId,
			Map<ELanguage, SetMap<String, String>> guidelineMapping) {

		ListMap<String, RulesetInfo> rulesByCheckId = GuidelineMapping.getInstance().getRulesByCheckId();
		List<Guideline> allGuidelines = GuidelineMapping.getInstance().getGuidelines();

		for (Guideline guideline : allGuidelines) {
			SetMap<String, String> rulesForCurrentGuideline = new SetMap<String, String>();
			// Only rules of this check whose ruleset name equals the guideline's readable name are
			// kept.
			List<String> rulesForThisCheckAsString = rulesByCheckId.getCollectionOrEmpty(checkId).stream()
					.filter(r -> r.rulesetName.equals(guideline.readableName())).map(RulesetInfo::getFullDescription)
					.collect(Collectors.toList());

			// A guideline key is added even when the rule list is empty.
			rulesForCurrentGuideline.addAll(guideline.readableName(), rulesForThisCheckAsString);

			for (ELanguage supportedLanguage : guideline.supportedLanguages()) {
				// A language supported by several guidelines collects the entries of all of them
				// in one map.
				if (guidelineMapping.containsKey(supportedLanguage)) {
					SetMap<String, String> alreadyMappedGuidelines = guidelineMapping.get(supportedLanguage);
					alreadyMappedGuidelines.addAll(rulesForCurrentGuideline);
				} else {
					// each language gets its own copy, as later guidelines are added per language
					SetMap<String, String> guidelinesForLanguage = new SetMap<String, String>();
					guidelinesForLanguage.addAll(rulesForCurrentGuideline);
					guidelineMapping.put(supportedLanguage, guidelinesForLanguage);
				}
			}

		}

	}

	/** Returns the {@link SetMap} containing all guidelines that are mapped by this check */
	public SetMap<String, String> getGuidelineMappingForLanguage(ELanguage language) {
		// For an unmapped language a new empty map is returned each time, so changes to it are not
		// kept.
		return guidelineMappingByLanguage.getOrDefault(language, new SetMap<>());
	}

}
