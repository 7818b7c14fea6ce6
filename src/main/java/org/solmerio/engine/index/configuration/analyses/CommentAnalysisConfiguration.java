/*
 * Sets up the comment analysis for a project. It holds metric and finding descriptors plus options
 * exposed through @ConfigExposed fields. configureProject builds one parallel CommentAnalysis
 * trigger and passes it string block parameters: the selector, flags, and on/off switches taken
 * from the descriptors. It then registers the character and assessment metrics in the code metric
 * schema and adds one finding schema entry for each finding. registerQualityIndicators, a separate
 * entry point, may replace the selector option's value with a language-specific default and groups
 * findings, metrics and options into configuration template groups. Both paths work with the
 * interface comment selector, through the field and through its option descriptor.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.analysis.comments.CommentAnalysis;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for a generic {@link CommentAnalysis}.
 */
public class CommentAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Name of the comment completeness group. */
	public static final String COMMENT_COMPLETENESS_ANALYSIS_GROUP_NAME = "Comment Completeness";

	public static final String REQUIRED_INTERFACE_COMMENTS_SELECTOR = "Required interface comments";

	public static final String INTERFACE_COMMENT_COMPLETENESS_OPTION = "Interface comment completeness";

	public static final String INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS = "Interface comments must be doc comments";

	/**
	 * Selector applied by registerQualityIndicators only when C++ is the sole language. It
	 * requires comments on types, and on public attributes and public method declarations.
	 */
	private static final String CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION = "type | (public & (attribute | (method & declaration)))";
	/** Selection expression for java script. */
	public static final String JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION = "(public | default | export) & (type | method | attribute) & !subtype(constructor)";

	/** Selection expression for C#. */
	private static final String CS_DEFAULT_SELECTOR_EXPRESSION = "public & (type | method | property) & !(simpleGetter | simpleSetter | annotated(Override) | override)";

	/** Quality category. */
	public static final String QUALITY_INDICATOR_NAME = "Documentation";

	/** {@link MetricDescriptor} for comment ratio metric. */
	private final MetricDescriptor commentRatioMetric = new MetricDescriptor("Comment ratio",
			"The comment ratio on the character level.", false);

	/** {@link MetricDescriptor} for comment completeness metric. */
	private final MetricDescriptor commentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment",
			"An assessment for the completeness of the interface documentation.");

	/** {@link MetricDescriptor} for comment completeness metric for methods. */
	private final MetricDescriptor methodCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Methods",
			"An assessment for the completeness of the interface documentation for methods.", false);

	/** {@link MetricDescriptor} for comment completeness metric for attributes. */
	private final MetricDescriptor attributesCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Attributes",
			"An assessment for the completeness of the interface documentation for attributes.", false);

	/** {@link MetricDescriptor} for comment completeness metric for types. */
	private final MetricDescriptor typeCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Types",
			"An assessment for the completeness of the interface documentation for types.", false);

	/**
	 * Metric for additional comment metrics that provide the ratios of
	 * different comment types. This adds a lot of metrics.
	 */
	private final MetricDescriptor commentTypeMetrics = new MetricDescriptor("Comment type metrics",
			"Additional metrics that provide the ratio of different comment types. This adds a lot of metrics.", false,
			EConfigVisibility.ADVANCED);

	/** Finding for missing interface comments. */
	private final FindingDescriptor interfaceCommentCompletenessFinding = new FindingDescriptor(
			"Interface comment completeness", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Missing interface documentation makes it hard to get a quick overview of the interface provided by a class or API.");

	/** Whether interface comments must be doc comments. */
	@ConfigExposed(name = INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS, description = "Whether a comment must be a doc comment (e.g. JavaDoc) to be counted in the interface comment completeness findings.")
	private boolean interfaceCommentsMustBeDocComments = true;

	/** Regular expression for finding task tags in the code. */
	@ConfigExposed(name = "Task tag pattern", description = "Regex pattern for finding task tags in the code. If not "
			+ "specified defaults to (?i)(^|(?<=\\W))(TODO|FIXME|HACK)(\\b|\\W).*", visibility = EConfigVisibility.EXPERT)
	private String taskTagPattern = null;

	/** Whether comments inside the method are counted in the findings. */
	@ConfigExposed(name = "Comments allowed inside the method", description = "Whether a comment can appear inside the "
			+ "method definition to be counted in the interface comment completeness findings.")
	private boolean allowCommentInside = false;

	/** Selector expression for matching entities that require interface comments. */
	@ConfigExposed(name = REQUIRED_INTERFACE_COMMENTS_SELECTOR, validator = EntitySelectionExpressionValidator.class, description = "Selector expression that describes the code elements that require an interface comment.", multilineText = true)
	private String interfaceCommentCompletenessSelector = "public & (type | method | attribute) & !(simpleGetter | simpleSetter | annotated(Override) | override)";

	/**
	 * One of six findings whose enablement feeds the single comment-classification.enabled trigger
	 * parameter. It is YELLOW by default, so on unless reconfigured.
	 */
	private final FindingDescriptor unrelatedInterfaceCommentFinding = new FindingDescriptor(
			"Unrelated interface comment", EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.YELLOW,
			"Interface comments that have no overlap with the name of the documented entity hint at comment inconsistencies. The check requires at least one word to be shared between the comment and the identifier (after stemming).");

	/**
	 * OFF by default. Turning it on alone is enough to enable comment classification in the
	 * trigger.
	 */
	private final FindingDescriptor trivialInterfaceCommentFinding = new FindingDescriptor("Trivial interface comment",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.OFF,
			"Interface comments that contains the same information as the name of the documented entity provide no additional information and are unnecessary.");

	/**
	 * YELLOW by default. Like the unrelated-comment finding, it keeps comment classification on
	 * out of the box.
	 */
	private final FindingDescriptor emptyInterfaceCommentFinding = new FindingDescriptor("Empty interface comment",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Interface comments that are empty only provide visual clutter but no information. They should be completed or deleted.");

	/**
	 * OFF by default. It counts toward comment-classification.enabled once switched on.
	 */
	private final FindingDescriptor shortInlineCommentFinding = new FindingDescriptor("Short inline comment",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.OFF,
			"Very short inline comments hint at information that would be better encoded in identifiers of a local variable or method.");

	/**
	 * OFF by default. It counts toward comment-classification.enabled once switched on.
	 */
	private final FindingDescriptor longInlineCommentFinding = new FindingDescriptor("Long inline comment",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.OFF,
			"Very long inline comments hint at information that should rather be placed into documentation (either separate documents or at least doc comments).");

	/**
	 * OFF by default. It is the last of the six findings checked for
	 * comment-classification.enabled.
	 */
	private final FindingDescriptor exclamationQuestionMarkCommentFinding = new FindingDescriptor(
			"Comment with exclamation or question mark", EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.OFF,
			"Comments containing an exclamation or question mark can lead to confusion with the reader. It seems as if the comment author doubts his own comment.");

	/**
	 * Its enablement alone drives task-search.enabled. It is registered together with the
	 * taskTagPattern option under the "Task tags" group.
	 */
	private final FindingDescriptor taskTagFinding = new FindingDescriptor("Task tags", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Task tags (`TODO`, `FIXME`, etc.) can be harmful if there is no process to manage and get rid of them. If they accumulate over time, they are better placed into an issue tracker.");

	/**
	 * Create a new instance.
	 */
	public CommentAnalysisConfiguration() {
		// Runs at construction, before any of the getOptionForField lookups by field name further
		// down.
		autoExpose();
	}

	/**
	 * Order is trigger, then metrics, then findings. A ProjectConfigurationException in one step
	 * stops the steps after it.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createTrigger(proxy);
		createMetrics(proxy);
		createFindings(proxy);
	}

	private void createTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// PARALLEL concurrency is passed for the CommentAnalysis trigger.
		TriggerBuilder trigger = new TriggerBuilder(CommentAnalysis.class, ETriggerConcurrency.PARALLEL);

		// Block parameters are strings. Booleans below go through String.valueOf, so they arrive
		// as "true" or "false".
		trigger.addBlockParameter("comment-completeness.selector", interfaceCommentCompletenessSelector);
		trigger.addBlockParameter("comment-completeness.doc-comment",
				String.valueOf(interfaceCommentsMustBeDocComments));
		// Only offered in the UI for MATLAB projects, but always sent to the trigger with its
		// current value, false by default.
		trigger.addBlockParameter("comment-inside.allow", String.valueOf(allowCommentInside));

		// Null or empty leaves the task-tag.pattern parameter out entirely rather than sending an
		// empty pattern.
		if (!StringUtils.isEmpty(taskTagPattern)) {
			trigger.addBlockParameter("task-tag.pattern", taskTagPattern);
		}
		// With the default YELLOW enablement this sends "true". Only OFF gives "false".
		trigger.addBlockParameter("task-search.enabled", String.valueOf(isFindingEnabled(taskTagFinding)));
		// Character counting is needed if either the overall comment ratio or the per-type ratio
		// metrics are wanted.
		trigger.addBlockParameter("comment-metrics.enabled",
				String.valueOf(commentTypeMetrics.isMetricEnabled() || commentRatioMetric.isMetricEnabled()));
		// The completeness analysis runs when the finding is on or the overall assessment metric
		// is enabled, either one sufficing.
		trigger.addBlockParameter("comment-completeness-analysis.enabled", String.valueOf(
				(isFindingEnabled(interfaceCommentCompletenessFinding) || commentCompletenessAssessment
						.isMetricEnabled())));
		// Any one of the six classification findings being on is enough. With defaults, unrelated
		// and empty comments are YELLOW, so this is "true".
		trigger.addBlockParameter("comment-classification.enabled",
				String.valueOf(isFindingEnabled(unrelatedInterfaceCommentFinding)
						|| isFindingEnabled(trivialInterfaceCommentFinding)
						|| isFindingEnabled(shortInlineCommentFinding)
						|| isFindingEnabled(longInlineCommentFinding)
						|| isFindingEnabled(emptyInterfaceCommentFinding)
						|| isFindingEnabled(exclamationQuestionMarkCommentFinding)));

		// Handed to the proxy only after every block parameter has been added.
		proxy.createTrigger(trigger);
	}

	/** Returns true if a finding is enabled. */
	private static boolean isFindingEnabled(FindingDescriptor findingDescriptor) {
		// Any enablement other than OFF counts as enabled, for example YELLOW.
		return findingDescriptor.getEnablement() != EFindingEnablement.OFF;
	}

	private void createMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		// The same id serves as metric name and as index source key.
		String commentCompletness = "comment-completeness";

		// Character metrics come first and are added unconditionally, because the ratio metrics
		// built in that step divide by them.
		createCharacterCommentMetrics(schema);
		if (commentCompletenessAssessment.isMetricEnabled()) {
			// The assessment is summed when aggregating upward.
			schema.addMetric(commentCompletness, schema.createMetricIndexSource(commentCompletness),
					"Comment Completeness Assessment",
					"An assessment for the completeness of the interface documentation",
					EMetricValueType.ASSESSMENT, EAggregation.SUM);
		}
		// Per-element assessments are added after the overall one, each gated by its own
		// descriptor.
		createCommentMetricsForElements(schema);
	}

	/**
	 * Create comment metrics for different elements of the code, namely
	 * methods, attributes and types
	 */
	private void createCommentMetricsForElements(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The three checks are independent, so any subset of the per-element metrics can be
		// present.
		if (methodCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema, "comment-completeness-methods",
					"Comment Completeness Assessment for Methods",
					"An assessment for the completeness of the interface documentation for methods.");
		}
		if (attributesCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema, "comment-completeness-attributes",
					"Comment Completeness Assessment for Attributes",
					"An assessment for the completeness of the interface documentation for attributes.");
		}
		if (typeCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema, "comment-completeness-types",
					"Comment Completeness Assessment for Types",
					"An assessment for the completeness of the interface documentation for types.");
		}
	}

	/**
	 * Add a specific comment metric for an element (attributes, types,
	 * methods,...)
	 */
	private static void addCommentMetricForElement(MetricSchemaProxy schema, String metricName, String displayName,
			String displayDescription) throws ProjectConfigurationException {
		// The metric name doubles as the index source key, so it must match what the analysis
		// writes.
		schema.addMetric(metricName, schema.createMetricIndexSource(metricName), displayName, displayDescription,
				EMetricValueType.ASSESSMENT, EAggregation.SUM);
	}

	/**
	 * Create general comment metrics, based on the trigger's comment metrics.
	 */
	private void createCharacterCommentMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Order matters. Index 0 and 1 hold the comment and code totals, index 1 triggers the
		// overall ratio, and indices 2 to 8 get per-type ratios. Reordering would misplace both.
		String[] commentMetricNames = { "comment-chars", "code-chars", "comment-copyright-chars",
				"comment-header-chars", "comment-interface-chars", "comment-inline-chars", "comment-section-chars",
				"comment-task-chars", "commented-code-chars" };

		for (int i = 0; i < commentMetricNames.length; i++) {
			String name = commentMetricNames[i];
			// For example, "comment-task-chars" becomes "comment task chars", used as both display
			// name and description.
			String readableName = name.replace("-", " ");
			// Raw counts are hidden and summed; the visible figures are the ratios derived from
			// them.
			schema.addMetric(name, schema.createMetricIndexSource(name), readableName, readableName,
					EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.HIDDEN);

			// At i == 1, "code-chars" has just been added, so both operands of the division
			// already exist. For example, 200 comment chars over 800 code chars gives 0.25.
			if (i == 1 && commentRatioMetric.isMetricEnabled()) {
				schema.addMetric("comment-ratio", schema.createDivisionMetricSource("comment-chars", "code-chars"),
						"Comment Ratio", "Comment ratio based on character count", EMetricValueType.NUMERIC,
						EAggregation.NONE, EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
			}

			if (i >= 2 && commentTypeMetrics.isMetricEnabled()) {
				/* create new metrics for the different comment types */
				createSpecificCommentRatioMetric(schema, name);
			}
		}
	}

	/**
	 * Create comment metric based on the ratio of chars in each comment type
	 * relative to the overall comment chars.
	 */
	private static void createSpecificCommentRatioMetric(MetricSchemaProxy schema, String name)
			throws ProjectConfigurationException {
		// The label strips a leading "comment-", so "comment-task-chars" gives "task-chars". The
		// last entry, "commented-code-chars", does not start with "comment-" and is kept whole.
		String label = StringUtils.stripPrefix(name, "comment-");
		// For "comment-task-chars", the metric id is "comment-task-chars-ratio" and the display
		// name is "Comment: task-chars ratio". These ratios are not aggregated and are marked
		// quality neutral.
		schema.addMetric(name + "-ratio", schema.createDivisionMetricSource(name, "comment-chars"),
				"Comment: " + label + " ratio",
				"Ratio of chars in " + label + " comments relative to overall comments",
				EMetricValueType.NUMERIC, EAggregation.NONE, EMetricProperty.RATIO_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);
	}

	/**
	 * All eight findings get a schema entry under "Comments" whatever their enablement. Some
	 * display names differ from the descriptor names, for example "Unrelated Member Comment".
	 */
	private void createFindings(ProjectCreationProxy proxy) {
		proxy.addFindingsSchemaEntry("Comments", "Missing Interface Comment", interfaceCommentCompletenessFinding);
		proxy.addFindingsSchemaEntry("Comments", "Unrelated Member Comment", unrelatedInterfaceCommentFinding);
		proxy.addFindingsSchemaEntry("Comments", "Trivial Member Comment", trivialInterfaceCommentFinding);
		proxy.addFindingsSchemaEntry("Comments", "Empty Interface Comment", emptyInterfaceCommentFinding);
		proxy.addFindingsSchemaEntry("Comments", "Short Inline Comment", shortInlineCommentFinding);
		proxy.addFindingsSchemaEntry("Comments", "Long Inline Comment", longInlineCommentFinding);
		proxy.addFindingsSchemaEntry("Comments", "Exclamation or Question Mark in Comment",
				exclamationQuestionMarkCommentFinding);
		proxy.addFindingsSchemaEntry("Comments", "Task Tags", taskTagFinding);
	}

	/**
	 * Selector choice is checked in order: C++ only, JavaScript only, C# only, then any set
	 * containing Python. For {JAVA, PYTHON}, the Python branch runs. Other sets keep the field's
	 * default selector.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		if (isOnlySelectedLanguage(ELanguage.CPP, languages)) {
			setSelectorForInterfaceComments(CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION);
		} else if (isOnlySelectedLanguage(ELanguage.JAVASCRIPT, languages)) {
			setSelectorForInterfaceComments(JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION);
		} else if (isOnlySelectedLanguage(ELanguage.CS, languages)) {
			setSelectorForInterfaceComments(CS_DEFAULT_SELECTOR_EXPRESSION);
		} else if (languages.contains(ELanguage.PYTHON)) {
			setSelectorForInterfaceCommentsPython(languages);
		}

		// The "Comment Quality" group is registered with a null quality indicator and is skipped
		// only for PHP-only projects.
		if (!isOnlySelectedLanguage(ELanguage.PHP, languages)) {
			/* this quality indicator is not registered for PHP-only projects */
			template.registerConfigurationItems("Comment Quality", null,
					Arrays.<ConfigurationItemBase> asList(unrelatedInterfaceCommentFinding,
							trivialInterfaceCommentFinding, emptyInterfaceCommentFinding,
							shortInlineCommentFinding, longInlineCommentFinding,
							exclamationQuestionMarkCommentFinding));
		}
		// The task tag group is registered for every language set.
		template.registerConfigurationItems("Task tags", QUALITY_INDICATOR_NAME, Arrays.<ConfigurationItemBase> asList(
				taskTagFinding, getOptionForField("taskTagPattern")));

		// Registered last, after any selector change above has been applied.
		registerCommentCompletenessGroup(template, languages);
	}

	/**
	 * Sets the given selector as value and default value of the interface
	 * comment completeness selector option.
	 */
	private void setSelectorForInterfaceComments(String selector) {
		// A ProjectConfigurationException from either the lookup or the set is turned into an
		// assertion failure instead of being propagated.
		try {
			ConfigOptionDescriptorBase interfaceCommentCompletenessSelectorOption = getOptionForField(
					"interfaceCommentCompletenessSelector");
			interfaceCommentCompletenessSelectorOption.setValueAndDefaultValue(selector);
		} catch (ProjectConfigurationException e) {
			CCSMAssert.fail("Unexpected exception: " + e.toString());
		}
	}

	/**
	 * Registers the group for the comment completeness analysis including all
	 * necessary configuration options.
	 */
	private void registerCommentCompletenessGroup(ConfigurationTemplate template, Set<ELanguage> languages) {
		// The message names getCommentCompletenessGroup, not this method.
		CCSMAssert.isNotNull(languages,
				"Parameter 'languages' of method 'getCommentCompletenessGroup' must not be null");

		// ABAP-only projects get no comment completeness group at all.
		if (!isOnlySelectedLanguage(ELanguage.ABAP, languages)) {
			List<ConfigurationItemBase> items = new ArrayList<>();

			items.addAll(List.of(interfaceCommentCompletenessFinding,
					getOptionForField("interfaceCommentCompletenessSelector"),
					getOptionForField("interfaceCommentsMustBeDocComments"), commentCompletenessAssessment,
					commentRatioMetric, commentTypeMetrics));

			// The per-element assessments are only offered when the audit license check passes.
			// Their metrics are still created in createMetrics whenever the descriptors are
			// enabled.
			if (LicenseManager.getInstance().isAuditLicensed()) {
				items.add(typeCommentCompletenessAssessment);
				items.add(methodCommentCompletenessAssessment);
				items.add(attributesCommentCompletenessAssessment);
			}

			// The option allowing comments inside the method is only offered when MATLAB is among
			// the languages.
			if (languages.contains(ELanguage.MATLAB)) {
				items.add(getOptionForField("allowCommentInside"));
			}

			template.registerConfigurationItems(COMMENT_COMPLETENESS_ANALYSIS_GROUP_NAME, QUALITY_INDICATOR_NAME,
					items);
		}
	}

	/** Sets the selector for Python. */
	private void setSelectorForInterfaceCommentsPython(Set<ELanguage> languages) {
		CCSMAssert.isNotNull(languages,
				"Parameter 'languages' of method 'adaptInterfaceCommentCompletenessSelectorForPython' must not be null");

		// Lookup by field name. The value is read from, and written back to, the same option.
		ConfigOptionDescriptorBase selectorConfig = getOptionForField("interfaceCommentCompletenessSelector");
		CCSMAssert.isNotNull(selectorConfig,
				"'selectorConfig' in method 'adaptInterfaceCommentCompletenessSelectorForPython' must not be null");

		ConfigOptionDescriptorBase option = getOptionForField("interfaceCommentCompletenessSelector");
		// The current value, either the field default or one set earlier, is the base for
		// combining.
		String existingValue = option.retrieveValueAsString();
		// The check looks for "PYTHON", which createPythonSelector always writes inside
		// language(PYTHON). Calling this again therefore does not append the Python part a second
		// time.
		if (!existingValue.contains(ELanguage.PYTHON.name())) {

			String selector;
			// Here the set holds only Python, so the selector becomes just "language(PYTHON) &
			// (type | method)".
			if (languages.size() == 1) {
				selector = createPythonSelector(true, true);
			} else {
				// Mixed sets keep the existing rule and add Python with an OR: "(existing) |
				// (language(PYTHON) & (type | method))".
				StringBuilder newSelector = new StringBuilder();
				newSelector.append("(").append(existingValue).append(")");
				newSelector.append(" | ");
				newSelector.append("(").append(createPythonSelector(true, true)).append(")");
				selector = newSelector.toString();
			}
			try {
				// Sets both value and default, so the combined selector also becomes what a reset
				// returns to.
				selectorConfig.setValueAndDefaultValue(selector);
			} catch (ProjectConfigurationException e) {
				CCSMAssert.fail("Unexpected exception: " + e.toString());
			}
		}
	}

	/**
	 * Returns Python selection expression for the comment completeness option,
	 * where classes and/or methods are selected
	 */
	public static String createPythonSelector(boolean enableClassComment, boolean enableMethodComment) {
		// With both flags false, the result is an empty string.
		StringBuilder pattern = new StringBuilder();
		if (!enableClassComment && !enableMethodComment) {
			return pattern.toString();
		}
		// Traced: (true, false) gives "language(PYTHON) & (type)", (false, true) gives
		// "language(PYTHON) & (method)", and (true, true) gives "language(PYTHON) & (type |
		// method)".
		pattern.append("language(").append(ELanguage.PYTHON.name()).append(") & (");
		if (enableClassComment) {
			pattern.append("type");
		}
		if (enableMethodComment) {
			// The separator is only needed when "type" was written before.
			if (enableClassComment) {
				pattern.append(" | ");
			}
			pattern.append("method");
		}
		pattern.append(")");
		return pattern.toString();
	}

	/** Returns true iff only the given language is included in the given set. */
	private static boolean isOnlySelectedLanguage(ELanguage givenLanguage,
			Set<ELanguage> configuredLanguages) {
		// An empty set gives false, and so does {CPP, JAVA}. Only a one-element set equal to the
		// given language gives true.
		return configuredLanguages.size() == 1 && configuredLanguages.contains(givenLanguage);
	}

}
