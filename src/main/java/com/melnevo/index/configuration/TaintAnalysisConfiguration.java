/*
 * Sets up an ABAP taint analysis: one finding descriptor per ETaintSinkType, sorted into a
 * directory-traversal group (USER_FILE, SERVER_FILE) or a potential-injection group, then five
 * project indices and four change-processor triggers at project setup. The constructor must call
 * registerGlobalOptions before the descriptor loop, because that method only accepts empty group
 * lists. The boolean option fields are folded into the shared configurationOptions set, which is
 * rebuilt from the fields at construction and again during project setup, and then filtered per
 * runner when passed as trigger parameters. Projects without ABAP get no registration, and project
 * setup stops early when no descriptor is enabled.
 */
package com.melnevo.index.configuration;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.EXPERIMENTAL;
import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.EXPERT;
import static org.solmerio.engine.index.core.trigger.ETriggerConcurrency.PARALLEL;
import static com.melnevo.index.configuration.ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY;
import static com.melnevo.index.configuration.ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS;
import static com.melnevo.index.configuration.ETaintAnalysisOptions.TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE;
import static com.melnevo.index.configuration.ETaintAnalysisOptions.TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE;
import static com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType.SERVER_FILE;
import static com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType.USER_FILE;
import static eu.galriro.check.framework.core.QualityModel.EGroup.DIRECTORY_TRAVERSAL;
import static eu.galriro.check.framework.core.QualityModel.EGroup.POTENTIAL_INJECTION;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphBarrierIndex;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 *   Configuration for the Dataflow Analysis.
 */
public class TaintAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * registerQualityIndicators compares the project languages against this set and does nothing
	 * when they share no element.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);

	/**
	 * Group item lists hold both option items and descriptors and are handed to the template,
	 * while the descriptor lists are used only to find the enabled findings.
	 */
	private final List<ConfigurationItemBase> directoryTraversalGroupItems = new ArrayList<>();
	private final List<FindingDescriptor> directoryFindingDescriptors = new ArrayList<>();
	private final List<ConfigurationItemBase> potentialInjectionGroupItems = new ArrayList<>();
	private final List<FindingDescriptor> potentialInjectionDescriptors = new ArrayList<>();

	/**
	 * Maps to SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS in configurationOptions when true.
	 */
	@ConfigExposed(name = "Support sideeffects on unused fields", visibility = EXPERIMENTAL, description = "If this option is disabled, the analysis will track field changes done by called methods only if"
			+ "\tthe respective field is\t" +
			"referenced in the current method.")
	private boolean supportSideeffectsOnUnusedFields = false;

	@ConfigExposed(name = "Store partial graph on abort", visibility = EXPERIMENTAL, description = "If this option is enabled, we will store a (partial) method taint graph even if the generation is aborted (e.g., due to timeout).")
	private boolean storePartialGraphOnAbort = false;

	@ConfigExposed(name = "Assume that unknown methods clear taints", visibility = EXPERIMENTAL, description = "Assume that methods for which we don't have implementations do not propagate taints.")
	private boolean assumeUnknownMethodsClearTaints = false;

	/**
	 * True by default, so IGNORE_CALLS_TO_SAP_LIBRARY is in configurationOptions unless this is
	 * turned off.
	 */
	@ConfigExposed(name = "Ignore calls to SAP library methods", visibility = EXPERIMENTAL, description = "Assume that calls to SAP library methods don't propagate taints and that we never have their implementation.")
	private boolean ignoreCallsToSapLibrary = true;

	/**
	 * True by default; together with the next option and ignoreCallsToSapLibrary, this makes three
	 * options set from the defaults.
	 */
	@ConfigExposed(name = "Treat parameters (except EXPORTING) of function modules that can be called via RFC as potential taint sources", visibility = EXPERIMENTAL, description = "Whether we should treat parameters of function modules that can be called via RFC as potential taint sources. This applies to all parameters except EXPORTING parameters. "
			+ "There is another configuration option for EXPORTING. "
			+ "This can have a big impact on the analysis performance.")
	private boolean treatParametersOfRfcEnabledFunctionModulesAsTaintSource = true;

	@ConfigExposed(name = "Treat EXPORTING parameters of function modules that can be called via RFC as potential taint sources", visibility = EXPERIMENTAL, description = "Whether we should treat parameters (with EXPORTING modifier) of function modules that can be called via RFC as potential taint sources. "
			+ "This can have a big impact on the analysis performance.")
	private boolean treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource = true;

	/**
	 * Passed unchanged to the TaintAnalysisRunner trigger as "sanitizer-patterns"; the defaults
	 * name four functions each for USER_FILE and SERVER_FILE and none for other sink types.
	 */
	@ConfigExposed(name = "Sanitizer functions", visibility = EXPERT, description =
			"List of function names describing sanitizer functions (functions that clear tainted input variables). "
					+ "Each line contains a pattern. If a line starts with a sink-type name and a colon, the sanitizer only applies to that sink type (e.g. \"SQL_INJECTION: escapeSQL\"). "
					+ "Valid sink-type names are: "
					+ "USER_FILE, SERVER_FILE, OS_COMMAND, SQL_INJECTION, USER_DEPENDENT_DB_ACCESS, OTHER, GENERIC_MODULE_EXECUTION, ABAP_COMMAND_INJECTION.")
	public List<String> sanitizerPatterns = Arrays.asList("USER_FILE: FILE_GET_NAME", "USER_FILE: file_get_name_and_validate", "USER_FILE: FILE_GET_NAME_AND_LOGICAL_PATH", "USER_FILE: FILE_VALIDATE_NAME", "SERVER_FILE: FILE_GET_NAME", "SERVER_FILE: file_get_name_and_validate", "SERVER_FILE: FILE_GET_NAME_AND_LOGICAL_PATH", "SERVER_FILE: FILE_VALIDATE_NAME");

	/**
	 * Not part of configurationOptions; it reaches TaintAnalysisRunner as the "path-limit" trigger
	 * parameter.
	 */
	@ConfigExposed(name = "Max. number of paths between statements", visibility = EXPERIMENTAL, description = "Config parameter for the maximum number of paths " +
			"considered between two statements.")
	private int maxPathsBetweenStatements = 5;

	/**
	 * Filled from the boolean fields by processConfigurationOptions; it is cleared and refilled
	 * on each call.
	 */
	public final EnumSet<ETaintAnalysisOptions> configurationOptions = EnumSet
			.noneOf(ETaintAnalysisOptions.class);

	/**
	 * Order matters: autoExpose creates the options that registerGlobalOptions looks up, and that
	 * must run while the group lists are still empty.
	 */
	public TaintAnalysisConfiguration() {
		autoExpose();
		registerGlobalOptions();

		for (ETaintSinkType taintSinkType : ETaintSinkType.values()) {
			// Name, enablement and description all come from the sink type, with a
			// Markdown-escaped copy of the name as the second argument.
			FindingDescriptor descriptor = new FindingDescriptor(taintSinkType.getFindingGroupName(),
					StringUtils.escapeMarkdownChars(taintSinkType.getFindingGroupName()),
					EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES,
					taintSinkType.getFindingEnablement(), taintSinkType.getFindingDescription());
			// All eight options are linked to every descriptor, including the two RFC options that
			// registerGlobalOptions does not put into the groups.
			linkFindingDescriptorOptionsWithoutCodeScopeSupport(descriptor, "supportSideeffectsOnUnusedFields",
					"storePartialGraphOnAbort", "assumeUnknownMethodsClearTaints", "ignoreCallsToSapLibrary", "sanitizerPatterns", "maxPathsBetweenStatements",
					"treatParametersOfRfcEnabledFunctionModulesAsTaintSource",
					"treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource");

			// USER_FILE and SERVER_FILE go to directory traversal; every other sink type goes to
			// potential injection.
			if (EnumSet.of(USER_FILE, SERVER_FILE).contains(taintSinkType)) {
				directoryFindingDescriptors.add(descriptor);
				directoryTraversalGroupItems.add(descriptor);
			} else {
				potentialInjectionDescriptors.add(descriptor);
				potentialInjectionGroupItems.add(descriptor);
			}
			// Each descriptor is also registered with the base class, whatever group it was put
			// in.
			addFindingDescriptor(descriptor);
		}
		// Fills configurationOptions from the default field values when the object is created.
		processConfigurationOptions();
	}

	private void registerGlobalOptions() {
		// Both lists must still be empty, so calling this after the descriptor loop or a second
		// time throws IllegalStateException.
		if (potentialInjectionGroupItems.isEmpty() && directoryTraversalGroupItems.isEmpty()) {
			// Only these six options join the groups; each is added to both groups.
			for (String property : List.of("supportSideeffectsOnUnusedFields",
					"storePartialGraphOnAbort", "assumeUnknownMethodsClearTaints",
					"ignoreCallsToSapLibrary", "sanitizerPatterns", "maxPathsBetweenStatements")) {
				potentialInjectionGroupItems.add(getOptionForField(property));
				directoryTraversalGroupItems.add(getOptionForField(property));
			}
		} else {
			throw new IllegalStateException("Global options must be registered first");
		}
	}

	/**
	 * Turns each element into its toString form, e.g. option enum constants into their string
	 * form, for a string-list trigger parameter.
	 */
	private static List<String> toStringList(Collection<?> values) {
		return values.stream().map(Object::toString).collect(Collectors.toList());
	}

	private void processConfigurationOptions() {
		// Clearing first makes the set reflect only the current field values, whatever it held
		// before.
		configurationOptions.clear();
		if (supportSideeffectsOnUnusedFields) {
			configurationOptions.add(SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);
		}
		if (storePartialGraphOnAbort) {
			configurationOptions.add(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT);
		}
		if (assumeUnknownMethodsClearTaints) {
			configurationOptions.add(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS);
		}
		if (ignoreCallsToSapLibrary) {
			configurationOptions.add(IGNORE_CALLS_TO_SAP_LIBRARY);
		}
		if (treatParametersOfRfcEnabledFunctionModulesAsTaintSource) {
			configurationOptions.add(TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
		}
		if (treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource) {
			configurationOptions.add(TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configurationTemplate, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Returns without registering anything when the project languages contain no ABAP.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// The configuration is registered first, then the two group item lists under their quality
		// groups.
		configurationTemplate.registerConfiguration(this);
		configurationTemplate.registerConfigurationItems(POTENTIAL_INJECTION, this.potentialInjectionGroupItems);
		configurationTemplate.registerConfigurationItems(DIRECTORY_TRAVERSAL, this.directoryTraversalGroupItems);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Only descriptors whose enablement is on are kept, from both groups.
		Set<FindingDescriptor> enabledDescriptors =
				Stream.concat(directoryFindingDescriptors.stream(), potentialInjectionDescriptors.stream())
						.filter(it -> it.getEnablement().isEnabled())
						.collect(Collectors.toSet());
		// With no enabled finding, no schema entries, indices or triggers are created.
		if (enabledDescriptors.isEmpty()) {
			return;
		}
		// One schema entry is added for each code scope and enabled descriptor, e.g. 2 scopes and
		// 3 enabled descriptors give 6 entries under "Dataflow".
		for (CodeScopeName name : proxy.getCodeScopeNames()) {
			for (FindingDescriptor descriptor : enabledDescriptors) {
				proxy.addFindingsSchemaEntry("Dataflow", descriptor.getName(), descriptor, name);
			}
		}

		// The set is rebuilt here from the current field values, so an option enabled at
		// construction is dropped if its field is later turned off.
		processConfigurationOptions();
		// Indices are created before the triggers.
		createIndices(proxy);
		createTriggers(proxy);
	}

	/**
	 * Creates the five project indices, each identified by its class.
	 */
	private static void createIndices(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(MethodIndex.class);
		proxy.createProjectIndex(MethodCallIndex.class);
		proxy.createProjectIndex(MethodTaintGraphIndex.class);
		proxy.createProjectIndex(EnrichedMethodTaintGraphIndex.class);
		proxy.createProjectIndex(MethodTaintGraphBarrierIndex.class);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// MethodIndexSynchronizer runs in parallel, while MethodCallIndexSynchronizer uses
		// OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(MethodIndexSynchronizer.class).withConcurrency(PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(MethodCallIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));

		// The graph-generation runner receives only the options that filterOptionsFor selects for
		// its class, passed as a set rather than as strings.
		TriggerBuilder<MethodTaintGraphGenerationAnalysisRunner> taintGraphSynchronizerTriggerBuilder = TriggerBuilder
				.ofChangeProcessor(MethodTaintGraphGenerationAnalysisRunner.class).withConcurrency(PARALLEL);
		taintGraphSynchronizerTriggerBuilder.setTriggerParameter("taint-analysis-options", // cqse-java-lint: disable-line:spring-field-in-trigger
				ITriggerParameter.of(
						ETaintAnalysisOptions.filterOptionsFor(MethodTaintGraphGenerationAnalysisRunner.class, configurationOptions)));
		proxy.createTrigger(taintGraphSynchronizerTriggerBuilder);

		// The findings runner gets its own filtered options as strings, plus the sanitizer
		// patterns and the path limit.
		TriggerBuilder<TaintAnalysisRunner> taintFindingsSynchronizerTriggerBuilder = TriggerBuilder
				.ofChangeProcessor(TaintAnalysisRunner.class).withConcurrency(PARALLEL);
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("taint-analysis-options", // cqse-java-lint: disable-line:spring-field-in-trigger
				ITriggerParameter.of(toStringList(
						ETaintAnalysisOptions.filterOptionsFor(TaintAnalysisRunner.class, configurationOptions))));
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("sanitizer-patterns", ITriggerParameter.of(sanitizerPatterns));
		// maxPathsBetweenStatements is passed as a plain int, without ITriggerParameter.of.
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("path-limit", maxPathsBetweenStatements);
		proxy.createTrigger(taintFindingsSynchronizerTriggerBuilder);
	}

	public int getMaxPathsBetweenStatements() {
		return maxPathsBetweenStatements;
	}

	@Override
	public boolean isGlobalAnalysis() {
		return true;
	}
}
