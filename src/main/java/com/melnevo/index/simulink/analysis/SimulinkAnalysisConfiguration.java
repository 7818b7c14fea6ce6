/*
 * Builds the project configuration for Simulink analysis. The constructor registers descriptors
 * for the metric and finding classes and then calls autoExpose. configureProject puts metric and
 * finding setup on one trigger for SimulinkAnalysisRunner. It then serializes a map from finding
 * simple name to NumericThresholds, encodes it as Base64 and attaches it as a block parameter.
 * getThresholdsConfigurationForAnalysis is the single lookup from simple class name to thresholds
 * field. Both the threshold map and the finding property descriptions use it, so a finding gets
 * thresholds in both places or in neither.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.configuration.SimulinkAnalysisConfigurationBase;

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

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/** Project specific configuration for Simulink projects. */
public class SimulinkAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/** The nesting depth thresholds set by the user for this project. */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	/** The library link count thresholds set by the user for this project. */
	@ConfigExposed(name = "Library Link Count Thresholds", description = "Thresholds for library links.")
	private NumericThresholds libraryLinksThresholds = new NumericThresholds(10, 20);

	/** The thresholds of loops set by the user for this project. */
	@ConfigExposed(name = "Loop Thresholds", description = "Thresholds for loops.")
	private NumericThresholds loopThresholds = new NumericThresholds(10, 20);

	/** The thresholds of MATLAB functions set by the user for this project. */
	@ConfigExposed(name = "MATLAB Function Thresholds", description = "Thresholds for MATLAB functions.")
	private NumericThresholds matlabFunctionThresholds = new NumericThresholds(10, 20);

	/** The thresholds for maximum blocks in a subsystem set by the user for this project. */
	@ConfigExposed(name = "Maximum Blocks in Subsystem Thresholds", description = "Thresholds for maximum blocks in " +
			"subsystem.")
	private NumericThresholds maximumBlocksInSubsystemThresholds = new NumericThresholds(10, 20);

	/** The thresholds for S functions set by the user for this project. */
	@ConfigExposed(name = "S-Function Thresholds", description = "Thresholds for S-functions.")
	private NumericThresholds sFunctionThresholds = new NumericThresholds(10, 20);

	/** The thresholds for stateflow charts set by the user for this project. */
	@ConfigExposed(name = "Stateflow Charts Thresholds", description = "Thresholds for stateflow charts.")
	private NumericThresholds stateflowChartsThresholds = new NumericThresholds(10, 20);

	/** The thresholds for subsystems set by the user for this project. */
	@ConfigExposed(name = "Subystem Thresholds", description = "Thresholds for subsystems.")
	private NumericThresholds subsystemThresholds = new NumericThresholds(10, 20);

	/** The category for simulink analysis. */
	static final String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

	/** The metrics that we have. */
	private static final Class<? extends SimulinkMetricAnalysisBase>[] AVAILABLE_METRICS = new Class[]{
			BlockCountMetric.class,
			StateCountMetric.class,
			MatlabFunctionCountMetric.class,
			MaximumBlocksInSubsystemMetric.class,
			NestingDepthMetric.class,
			SubsystemCountMetric.class,
			LibraryLinkCountMetric.class,
			LoopCountMetric.class,
			SFunctionCountMetric.class,
			StateflowChartCountMetric.class
	};

	/** The findings that we have. */
	private static final Class<? extends SimulinkFindingAnalysisBase>[] AVAILABLE_FINDINGS = new Class[]{
			NestingDepthFinding.class,
			LibraryLinkCountFinding.class,
			LoopCountFinding.class,
			MatlabFunctionCountFinding.class,
			MaximumBlocksInSubsystemFinding.class,
			SFunctionCountFinding.class,
			StateflowChartCountFinding.class,
			SubsystemCountFinding.class
	};

	/**
	 * Key under which getFindingPropertyDescriptions adds the red threshold description, only for
	 * findings that have a thresholds field.
	 */
	public static final String RED_THRESHOLD_PROPERTY_NAME = "Red Threshold";

	/**
	 * Key for the yellow threshold description, added just before the red one.
	 */
	public static final String YELLOW_THRESHOLD_PROPERTY_NAME = "Yellow Threshold";

	/**
	 * Creates descriptors for the ten metric classes and the eight finding classes before
	 * autoExpose is called. The threshold fields keep their declared defaults: 3 and 5 for nesting
	 * depth, 10 and 20 for the others.
	 */
	public SimulinkAnalysisConfiguration() {
		createMetricDescriptors(AVAILABLE_METRICS);
		createFindingDescriptors(AVAILABLE_FINDINGS);
		autoExpose();
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Metric setup, finding setup and the thresholds parameter all go onto this one trigger.
		TriggerBuilder trigger = new TriggerBuilder(SimulinkAnalysisRunner.class);
		configureMetrics(proxy, trigger);
		configureFindings(proxy, trigger, SIMULINK_CHECK_CATEGORY);

		// For example, if NestingDepthFinding is the only enabled threshold finding, the map has
		// one entry, "NestingDepthFinding", holding the nesting depth thresholds (3 and 5 unless
		// changed).
		HashMap<String, NumericThresholds> thresholdsMap = buildThresholdParametersMap();

		try {
			// Serialization yields bytes, so they are Base64-encoded into a string and stored as
			// the serializedThresholds parameter of the metricThresholds block. An empty map is
			// still encoded and sent.
			trigger.addBlockParameter("metricThresholds", "serializedThresholds",
					Base64.getEncoder().encodeToString(StorageUtils.serialize(thresholdsMap)));
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from serializing or adding the parameter becomes a
			// ProjectConfigurationException, and the trigger is then not created.
			throw new ProjectConfigurationException("IO Exception while serializing threshold parameters to pass " +
					"them to analysis.", e);
		}

		// Runs last, so the trigger passed to the proxy already holds the metrics, the findings
		// and the thresholds parameter.
		proxy.createTrigger(trigger);
	}

	/**
	 * Maps the simple name of each enabled threshold finding to its configured thresholds; the
	 * keys are the same strings that getThresholdsConfigurationForAnalysis matches.
	 */
	private HashMap<String, NumericThresholds> buildThresholdParametersMap() {
		HashMap<String, NumericThresholds> thresholdsMap = new HashMap<>();

		// Keeps a finding class only if its descriptor is enabled and the class extends
		// ThresholdFindingAnalysisBase. Collecting into a set means a class that appears twice
		// yields one entry.
		Set<Class<? extends SimulinkFindingAnalysisBase>> enabledThresholdAnalyses = findingAnalyses.stream()
				.filter(pair -> pair.getSecond().getEnablement().isEnabled())
				.filter(pair -> ThresholdFindingAnalysisBase.class.isAssignableFrom(pair.getFirst()))
				.map(ImmutablePair::getFirst)
				.collect(Collectors.toSet());

		for (Class<? extends SimulinkFindingAnalysisBase> analysisClass : enabledThresholdAnalyses) {
			NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(analysisClass.getSimpleName());
			// A threshold finding with no matching thresholds field gets no entry, rather than an
			// entry with a null value.
			if (thresholds != null) {
				thresholdsMap.put(analysisClass.getSimpleName(), thresholds);
			}
		}

		return thresholdsMap;
	}

	/**
	 * Extends the base descriptions with yellow and red threshold entries for findings that have a
	 * thresholds field.
	 */
	@Override
	protected PairList<String, String> getFindingPropertyDescriptions(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		PairList<String, String> descriptions = super.getFindingPropertyDescriptions(findingClass);
		NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(findingClass.getSimpleName());
		// Findings without a thresholds field, or with names the lookup does not know, keep the
		// base descriptions unchanged.
		if (thresholds == null) {
			return descriptions;
		}

		// Adds to the list returned by the base class, yellow first and then red.
		descriptions.add(YELLOW_THRESHOLD_PROPERTY_NAME, "The threshold for yellow findings of this type.");
		descriptions.add(RED_THRESHOLD_PROPERTY_NAME, "The threshold for red findings of this type.");

		return descriptions;

	}

	/**
	 * Compares the name against the simple name of each finding that has a thresholds field and
	 * returns the matching field. The name must not be null, since equals is called on it.
	 */
	private NumericThresholds getThresholdsConfigurationForAnalysis(String simpleName) {
		if (simpleName.equals(NestingDepthFinding.class.getSimpleName())) {
			return nestingDepthThresholds;
		}

		if (simpleName.equals(LibraryLinkCountFinding.class.getSimpleName())) {
			return libraryLinksThresholds;
		}

		if (simpleName.equals(LoopCountFinding.class.getSimpleName())) {
			return loopThresholds;
		}

		if (simpleName.equals(MatlabFunctionCountFinding.class.getSimpleName())) {
			return matlabFunctionThresholds;
		}

		if (simpleName.equals(MaximumBlocksInSubsystemFinding.class.getSimpleName())) {
			return maximumBlocksInSubsystemThresholds;
		}

		if (simpleName.equals(SFunctionCountFinding.class.getSimpleName())) {
			return sFunctionThresholds;
		}

		if (simpleName.equals(StateflowChartCountFinding.class.getSimpleName())) {
			return stateflowChartsThresholds;
		}

		if (simpleName.equals(SubsystemCountFinding.class.getSimpleName())) {
			return subsystemThresholds;
		}

		// Any other name, such as a finding without thresholds, gives null; both callers read null
		// as "no thresholds".
		return null;

	}
}
