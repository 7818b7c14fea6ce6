/*
 * Sets up the Simulink analysis for a project. The constructor registers descriptors for the
 * listed metric and finding analysis classes and exposes the threshold fields as options. During
 * project configuration, one change-processor trigger for SimulinkAnalysisRunner is built, and the
 * base-class helpers attach metrics and findings to it. The thresholds of enabled threshold-based
 * findings are then serialized into a Base64 trigger parameter, and only after that is the trigger
 * created. A lookup by simple class name ties the threshold fields both to that serialized map and
 * to the property descriptions shown for each finding.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisRunner;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/** Configuration for Simulink analysis */
public class SimulinkAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/**
	 * Each threshold field is read only through getThresholdsConfigurationForAnalysis, which
	 * selects it by the simple name of the matching finding class; a new field needs a branch
	 * there to have any effect.
	 */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	@ConfigExposed(name = "Library Link Count Thresholds", description = "Thresholds for library links.")
	private NumericThresholds libraryLinksThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Loop Thresholds", description = "Thresholds for loops.")
	private NumericThresholds loopThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "MATLAB Function Thresholds", description = "Thresholds for MATLAB functions.")
	private NumericThresholds matlabFunctionThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Maximum Blocks in Subsystem Thresholds", description = "Thresholds for maximum blocks in subsystem.")
	private NumericThresholds maximumBlocksInSubsystemThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "S-Function Thresholds", description = "Thresholds for S-functions.")
	private NumericThresholds sFunctionThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Stateflow Charts Thresholds", description = "Thresholds for stateflow charts.")
	private NumericThresholds stateflowChartsThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Subystem Thresholds", description = "Thresholds for subsystems.")
	private NumericThresholds subsystemThresholds = new NumericThresholds(10, 20);

	/** Category to be used in the Melnevo UI for Simulink analysis findings. */
	public static final String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

	/**
	 * These classes are passed to createMetricDescriptors in the constructor; a generic class
	 * array can only be created raw, hence the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends SimulinkMetricAnalysisBase>[] AVAILABLE_METRICS = new Class[]{
			BlockCountMetric.class, StateCountMetric.class, MatlabFunctionCountMetric.class,
			MaximumBlocksInSubsystemMetric.class, NestingDepthMetric.class, SubsystemCountMetric.class,
			LibraryLinkCountMetric.class, LoopCountMetric.class, SFunctionCountMetric.class,
			StateflowChartCountMetric.class};

	/**
	 * These classes are passed to createFindingDescriptors; each of the eight has a matching
	 * branch in getThresholdsConfigurationForAnalysis, so each can contribute thresholds and
	 * threshold property descriptions.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends SimulinkFindingAnalysisBase>[] AVAILABLE_FINDINGS = new Class[]{
			NestingDepthFinding.class, LibraryLinkCountFinding.class, LoopCountFinding.class,
			MatlabFunctionCountFinding.class, MaximumBlocksInSubsystemFinding.class, SFunctionCountFinding.class,
			StateflowChartCountFinding.class, SubsystemCountFinding.class};

	/** The name of the red threshold parameter of findings. */
	public static final String RED_THRESHOLD_PROPERTY_NAME = "Red Threshold";

	/** The name of the yellow threshold parameter of findings. */
	public static final String YELLOW_THRESHOLD_PROPERTY_NAME = "Yellow Threshold";

	/** Creates a new configuration for Simulink analyses. */
	public SimulinkAnalysisConfiguration() {
		createMetricDescriptors(AVAILABLE_METRICS);
		createFindingDescriptors(AVAILABLE_FINDINGS);
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Metrics, findings and the threshold parameter are all set on this one builder, so every
		// parameter must be added before createTrigger is called below.
		TriggerBuilder<SimulinkAnalysisRunner> trigger =
				TriggerBuilder.ofChangeProcessor(SimulinkAnalysisRunner.class).withDefaultConcurrency();
		configureMetrics(proxy, trigger);
		configureFindings(proxy, trigger, SIMULINK_CHECK_CATEGORY);

		// For example, if only NestingDepthFinding and LoopCountFinding are enabled, the map holds
		// two entries keyed "NestingDepthFinding" and "LoopCountFinding", mapped to
		// nestingDepthThresholds and loopThresholds.
		HashMap<String, NumericThresholds> thresholdsMap = buildThresholdParametersMap();
		try {
			// The map is serialized with StorageUtils and then Base64-encoded, so the binary form
			// can travel as a string trigger parameter under this name.
			trigger.setTriggerParameter("metricThresholds.serializedThresholds",
					Base64.getEncoder().encodeToString(StorageUtils.serialize(thresholdsMap)));
		} catch (IllegalArgumentException e) {
			// Wrapping the failure makes project configuration fail as a whole instead of creating
			// a trigger without thresholds.
			throw new ProjectConfigurationException(
					"IO Exception while serializing threshold parameters to pass them to analysis.", e);
		}

		// Created last, so the trigger already carries the metric, finding and threshold settings.
		proxy.createTrigger(trigger);
	}

	/**
	 * Builds a map with a threshold config for every enabled {@link ThresholdFindingAnalysisBase} with a
	 * configured set of threshold parameter. The map is keyed by the simple name of the analysis class, so the
	 * {@link NumericThresholds} for an analysis can be obtained from it by name.
	 */
	private HashMap<String, NumericThresholds> buildThresholdParametersMap() {
		HashMap<String, NumericThresholds> thresholdsMap = new HashMap<>();
		// Only findings that are enabled and whose class is a ThresholdFindingAnalysisBase subtype
		// are kept; collecting into a set collapses any repeated class.
		Set<Class<? extends SimulinkFindingAnalysisBase>> enabledThresholdAnalyses = findingAnalyses.stream()
				.filter(pair -> pair.getSecond().getEnablement().isEnabled())
				.filter(pair -> ThresholdFindingAnalysisBase.class.isAssignableFrom(pair.getFirst()))
				.map(ImmutablePair::getFirst).collect(Collectors.toSet());
		for (var analysisClass : enabledThresholdAnalyses) {
			NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(analysisClass.getSimpleName());
			// A null result means no threshold field matches this name; such analyses are left out
			// of the map rather than stored with a null value.
			if (thresholds != null) {
				thresholdsMap.put(analysisClass.getSimpleName(), thresholds);
			}
		}
		// When no threshold finding is enabled the map is empty, and it is still serialized and
		// set on the trigger.
		return thresholdsMap;
	}

	@Override
	protected PairList<String, String> getFindingPropertyDescriptions(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		// The base descriptions are kept as they are; yellow and red threshold entries are
		// appended only for findings that have a threshold field, and any other finding returns
		// the base list unchanged.
		PairList<String, String> descriptions = super.getFindingPropertyDescriptions(findingClass);
		NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(findingClass.getSimpleName());
		if (thresholds == null) {
			return descriptions;
		}

		// These property names are the public constants of this class, so the descriptions and any
		// code reading the thresholds by property name stay in step.
		descriptions.add(YELLOW_THRESHOLD_PROPERTY_NAME, "The threshold for yellow findings of this type.");
		descriptions.add(RED_THRESHOLD_PROPERTY_NAME, "The threshold for red findings of this type.");

		return descriptions;
	}

	/**
	 * Matches the given simple name against each finding class by exact string comparison and
	 * returns that class's threshold field. Any other name, such as "BlockCountMetric", falls
	 * through every branch to null.
	 */
	private NumericThresholds getThresholdsConfigurationForAnalysis(String simpleName) {
		if (simpleName.equals(NestingDepthFinding.class.getSimpleName())) {
			return nestingDepthThresholds;
		} else if (simpleName.equals(LibraryLinkCountFinding.class.getSimpleName())) {
			return libraryLinksThresholds;
		} else if (simpleName.equals(LoopCountFinding.class.getSimpleName())) {
			return loopThresholds;
		} else if (simpleName.equals(MatlabFunctionCountFinding.class.getSimpleName())) {
			return matlabFunctionThresholds;
		} else if (simpleName.equals(MaximumBlocksInSubsystemFinding.class.getSimpleName())) {
			return maximumBlocksInSubsystemThresholds;
		} else if (simpleName.equals(SFunctionCountFinding.class.getSimpleName())) {
			return sFunctionThresholds;
		} else if (simpleName.equals(StateflowChartCountFinding.class.getSimpleName())) {
			return stateflowChartsThresholds;
		} else if (simpleName.equals(SubsystemCountFinding.class.getSimpleName())) {
			return subsystemThresholds;
		}
		return null;
	}
}
