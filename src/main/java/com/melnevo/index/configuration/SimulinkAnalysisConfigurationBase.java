/*
 * Builds the Simulink metric and finding configuration from annotated analysis classes. Subclasses
 * pass arrays of metric and finding classes to createMetricDescriptors and
 * createFindingDescriptors. These read each class's annotation, register a descriptor with the
 * base configuration and record the class/descriptor pair in metricAnalyses or findingAnalyses.
 * configureMetrics and configureFindings later walk those pairs, add schema entries only for
 * enabled descriptors, and hand the enabled class names to a trigger as list parameters.
 * registerQualityIndicators places every recorded descriptor into quality-model groups. The create
 * methods must run first, because the later methods only see what the pair lists hold.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.metrics.source.IMetricSource;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisRunnerBase;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

public abstract class SimulinkAnalysisConfigurationBase extends AnalysisConfigurationBase {

	/** Get the annotation of a metric. */
	public static SimulinkMetricAnalysis getMetricAnalysisAnnotation(
			Class<? extends SimulinkMetricAnalysisBase> metricClass) {
		SimulinkMetricAnalysis annotation = metricClass.getAnnotation(SimulinkMetricAnalysis.class);
		// Fails through an assertion when the class lacks the annotation, so every class passed to
		// createMetricDescriptors must carry SimulinkMetricAnalysis; the check repeats wherever
		// configureMetrics and addMetricsToAnalysisGroups read the annotation again.
		CCSMAssert.isNotNull(annotation, "Metric annotation missing for " + metricClass);
		return annotation;
	}

	/** Get the annotation of a finding. */
	public static SimulinkFindingAnalysis getFindingAnalysisAnnotation(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		SimulinkFindingAnalysis annotation = findingClass.getAnnotation(SimulinkFindingAnalysis.class);
		CCSMAssert.isNotNull(annotation, "Finding annotation missing for " + findingClass);
		return annotation;
	}

	/** The metrics that are provided by the configuration. */
	protected final PairList<Class<? extends SimulinkMetricAnalysisBase>, MetricDescriptor> metricAnalyses = new PairList<>();

	/** The findings that are provided by the configuration. */
	protected final PairList<Class<? extends SimulinkFindingAnalysisBase>, FindingDescriptor> findingAnalyses = new PairList<>();

	/**
	 * Cache metric descriptors corresponding to metrics of the provided metric
	 * types.
	 */
	protected void createMetricDescriptors(Class<? extends SimulinkMetricAnalysisBase>[] availableMetrics) {
		// Each metric is registered under the default code scope only, and array order becomes
		// pair-list order, which in turn fixes the order of the "metric.class" and
		// "metric.valueType" trigger lists.
		for (Class<? extends SimulinkMetricAnalysisBase> metricClass : availableMetrics) {
			SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricClass);
			MetricDescriptor descriptor = new MetricDescriptor(annotation.name(), annotation.description());
			addMetricDescriptor(descriptor, CodeScopeAware.DEFAULT_CODE_SCOPE);
			metricAnalyses.add(metricClass, descriptor);
		}
	}

	/**
	 * Cache finding descriptors corresponding to findings of the provided
	 * finding types.
	 */
	protected void createFindingDescriptors(Class<? extends SimulinkFindingAnalysisBase>[] availableFindings) {
		for (Class<? extends SimulinkFindingAnalysisBase> findingClass : availableFindings) {
			SimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingClass);
			// The descriptor is tied to the MELNEVO tool and the SIMULINK language only; its
			// default enablement comes from the annotation and its text from
			// getFindingDescription.
			FindingDescriptor descriptor = new FindingDescriptor(annotation.name(), EAnalysisTool.MELNEVO,
					EnumSet.of(ELanguage.SIMULINK), annotation.enablement(),
					getFindingDescription(findingClass, annotation));
			// Property descriptions come from the overridable getFindingPropertyDescriptions and
			// are copied onto the descriptor before it is registered, so a subclass can change
			// them per finding class.
			getFindingPropertyDescriptions(findingClass)
					.forEach((propertyName, propertyDescription) -> descriptor.setPropertyDescription(propertyName,
							propertyDescription));
			addFindingDescriptor(descriptor);
			findingAnalyses.add(findingClass, descriptor);
		}
	}

	/** Getting finding property descriptions. */
	protected PairList<String, String> getFindingPropertyDescriptions(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		PairList<String, String> descriptions = new PairList<>();
		// By default every finding gets this single "Value" property; an override replaces the
		// whole list unless it adds this entry itself.
		descriptions.add("Value", "The actual value of the metric.");
		return descriptions;
	}

	/**
	 * Get finding description from the {@link SimulinkFindingAnalysis}
	 * annotation.
	 *
	 * @param findingClass
	 *            The class that implements the finding.
	 * @param annotation
	 *            The annotation of the provided class.
	 * @return The description String.
	 */
	protected static String getFindingDescription(Class<? extends SimulinkFindingAnalysisBase> findingClass,
			SimulinkFindingAnalysis annotation) {
		return annotation.description();
	}

	/**
	 * Adds the enabled metrics to the metric schema and passes their classes
	 * and value types to the trigger.
	 */
	protected void configureMetrics(ProjectCreationProxy proxy,
			TriggerBuilder<? extends SimulinkAnalysisRunnerBase> trigger) throws ProjectConfigurationException {
		// The two lists are filled in lockstep, so index k of metricClasses belongs to index k of
		// metricValueTypes; for example, if only pairs 0 and 2 are enabled, both lists hold two
		// entries, from pair 0 then pair 2.
		List<String> metricClasses = new ArrayList<>();
		List<EMetricValueType> metricValueTypes = new ArrayList<>();
		for (int i = 0; i < metricAnalyses.size(); i++) {
			// Disabled metrics are skipped entirely: they get no schema entry and are not passed
			// to the trigger.
			if (metricAnalyses.getSecond(i).isMetricEnabled()) {
				metricClasses.add(metricAnalyses.getFirst(i).getName());
				SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses.getFirst(i));
				metricValueTypes.add(annotation.valueType());
				// The internal name is both the key of the index source and the schema key, while
				// name and description are the display values.
				MetricSchemaProxy metricSchema = proxy.getCodeMetricSchema();
				IMetricSource metricSource = metricSchema.createMetricIndexSource(annotation.internalName());
				metricSchema.addMetric(annotation.internalName(), metricSource, annotation.name(),
						annotation.description(), annotation.valueType(), annotation.aggregation(),
						annotation.metricProperties());
			}
		}

		// Both parameters are set even when no metric is enabled, in which case they carry empty
		// lists.
		trigger.setTriggerParameter("metric.class", ITriggerParameter.of(metricClasses));
		trigger.setTriggerParameter("metric.valueType", ITriggerParameter.of(metricValueTypes));
	}

	/**
	 * Adds findings schema entries for the enabled findings and passes their
	 * classes to the trigger.
	 */
	protected void configureFindings(ProjectCreationProxy proxy,
			TriggerBuilder<? extends SimulinkAnalysisRunnerBase> trigger, String findingIndexPartition) {
		List<String> findingClasses = new ArrayList<>();
		for (int i = 0; i < findingAnalyses.size(); i++) {

			// Findings are filtered through their enablement state, whereas metrics use
			// isMetricEnabled.
			if (findingAnalyses.getSecond(i).getEnablement().isEnabled()) {
				findingClasses.add(findingAnalyses.getFirst(i).getName());
				// Each enabled finding gets one schema entry per code scope, all in the given
				// partition and keyed by the finding's name; for example, 3 code scopes and 2
				// enabled findings produce 6 entries.
				for (CodeScopeName codeScopeName : proxy.getCodeScopeNames()) {
					proxy.addFindingsSchemaEntry(findingIndexPartition, findingAnalyses.getSecond(i).getName(),
							findingAnalyses.getSecond(i), codeScopeName);
				}
			}
		}
		// Set even when no finding is enabled, giving the trigger an empty list.
		trigger.setTriggerParameter("finding.class", ITriggerParameter.of(findingClasses));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Registration happens before the language check, so the template knows this configuration
		// even without Simulink; only the metric and finding items are skipped.
		template.registerConfiguration(this);
		if (!languages.contains(ELanguage.SIMULINK)) {
			return;
		}

		addMetricsToAnalysisGroups(template);
		addFindingsToAnalysisGroups(template);
	}

	@Override
	public boolean isGlobalAnalysis() {
		return true;
	}

	/**
	 * Each metric becomes its own group, named after its descriptor and placed under the category
	 * named by the annotation's quality indicator.
	 */
	private void addMetricsToAnalysisGroups(ConfigurationTemplate template) {
		for (int i = 0; i < metricAnalyses.size(); i++) {
			SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses.getFirst(i));
			template.registerConfigurationItems(metricAnalyses.getSecond(i).getName(),
					annotation.qualityIndicator().getName(),
					Collections.singleton((ConfigurationItemBase) metricAnalyses.getSecond(i)));
		}
	}

	/** Add findings to analysis groups. */
	protected void addFindingsToAnalysisGroups(ConfigurationTemplate template) {
		for (int i = 0; i < findingAnalyses.size(); i++) {
			// A fresh list per finding keeps each threshold option grouped with its own finding
			// rather than accumulating across findings.
			List<ConfigurationItemBase> items = new ArrayList<>();
			FindingDescriptor finding = findingAnalyses.getSecond(i);

			SimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingAnalyses.getFirst(i));

			// Exact Class identity is compared, so only these eight classes get a threshold
			// option, and a subclass of one of them does not; any other finding is registered with
			// its descriptor alone.
			if (findingAnalyses.getFirst(i) == NestingDepthFinding.class) {
				// The same option name is passed to getOptionForField and to the linking call, so
				// the two strings must stay identical.
				items.add(getOptionForField("nestingDepthThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "nestingDepthThresholds");
			} else if (findingAnalyses.getFirst(i) == LibraryLinkCountFinding.class) {
				items.add(getOptionForField("libraryLinksThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "libraryLinksThresholds");
			} else if (findingAnalyses.getFirst(i) == LoopCountFinding.class) {
				items.add(getOptionForField("loopThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "loopThresholds");
			} else if (findingAnalyses.getFirst(i) == MatlabFunctionCountFinding.class) {
				items.add(getOptionForField("matlabFunctionThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "matlabFunctionThresholds");
			} else if (findingAnalyses.getFirst(i) == MaximumBlocksInSubsystemFinding.class) {
				items.add(getOptionForField("maximumBlocksInSubsystemThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "maximumBlocksInSubsystemThresholds");
			} else if (findingAnalyses.getFirst(i) == StateflowChartCountFinding.class) {
				items.add(getOptionForField("stateflowChartsThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "stateflowChartsThresholds");
			} else if (findingAnalyses.getFirst(i) == SubsystemCountFinding.class) {
				items.add(getOptionForField("subsystemThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "subsystemThresholds");
			} else if (findingAnalyses.getFirst(i) == SFunctionCountFinding.class) {
				items.add(getOptionForField("sFunctionThresholds"));
				linkFindingDescriptorOptionsWithoutCodeScopeSupport(finding, "sFunctionThresholds");
			}

			// The descriptor is appended last, so a threshold option, when present, precedes its
			// finding in the registered list.
			items.add(finding);

			QualityModel.EGroup group = annotation.group();
			// A group without a category is registered with a null category name.
			template.registerConfigurationItems(group.getName(),
					group.getCategory().map(QualityModel.ECategory::getName).orElse(null), items);
		}
	}

}
