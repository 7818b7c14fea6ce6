package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Detects models with a nesting depth beyond a defined threshold and marks these models in Melnevo. Preserves the
 * path of the deepest subsystem for the model and up to 5 deep subsystems.
 */
@SimulinkFindingAnalysis(name = "Deep Nesting", description = """
		Marks model with deep subsystem nesting. <br><br> \
		A violating subsystem nesting path for the model can be found in the finding properties. <br> \
		Up to 5 entries for subsystems with violating nesting depth can also be found in the finding properties.\
		""", group = QualityModel.EGroup.MODEL_NESTING_DEPTH, enablement = EFindingEnablement.AUTO)
public class NestingDepthFinding extends ThresholdFindingAnalysisBase {

	/**
	 * The placeholder is filled with the model's overall subsystem depth.
	 */
	private static final String FINDING_MESSAGE = "Model violates subsystem nesting depth threshold: %d";
	private static final String DEEP_SUBSYSTEM_PROPERTY_NAME = "\"%s\" violates subsystem depth threshold.";
	private static final String DEEP_SUBSYSTEM_PROPERTY_INFO = "Subsystem Level: %d | Subsystem Depth: %d | Violating path: %s";
	/**
	 * Ascending by depth; callers reverse the sorted list to get the deepest first, with depth
	 * recomputed on each comparison.
	 */
	private static final Comparator<SimulinkBlock> BY_DEPTH_COMPARATOR = Comparator
			.comparingInt(NestingDepthMetric::calculateSubsystemDepth);

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// The model-level depth decides whether any finding exists; subsystems are examined only
		// after that.
		int depth = NestingDepthMetric.calculateSubsystemDepth(model);
		subsystemDepthViolation(depth).ifPresent(assessment -> createAndReportNestingDepthFinding(model, assessment,
				depth));
	}

	/**
	 * Creates a nesting depth finding for the current model and adds a properties section that describes each nesting
	 * violation (deepest subsystem and top 5 deep subsystems). Additionally, any subsystems that violate nesting depth
	 * listed in the properties section will be added as secondary findings and will be marked with a secondary icon in
	 * TS, as well.
	 *
	 * @param model      the model for which nesting depth has been violated.
	 * @param assessment the traffic light signal for the current model that specifies the severity of nesting depth
	 *                   violation.
	 * @param depth      the calculated subsystem nesting depth of the current model.
	 */
	private void createAndReportNestingDepthFinding(SimulinkBlock model, ETrafficLightColor assessment, int depth) {
		// The finding is built first and reported last so that properties and secondary locations
		// are attached before it is published.
		IndexFinding finding = createFindingForBlock(model, String.format(FINDING_MESSAGE, depth), assessment);

		// Property order follows insertion: base properties, then the model's own entry, then up
		// to five subsystem entries.
		setFindingProperties(finding, depth);
		finding.addProperties(createNestingViolationProperty(model, depth));
		addSubsystemTableToFindingProperties(model, finding);
		reportFinding(finding);
	}

	/**
	 * The logic used to check if the depth of a subsystem violates the subsystem depth threshold. If the depth of the
	 * subsystem reaches the {@link NumericThresholds#getRedThreshold()} it returns a RED traffic light signal. If the
	 * depth of the subsystem reaches the {@link NumericThresholds#getYellowThreshold()} the function returns a YELLOW
	 * traffic light signal. Subsystems with a lower depth are not marked with any traffic light signal and therefore no
	 * finding is created for them.
	 *
	 * @param depth The calculated depth of a Subsystem
	 * @return The optional traffic light signal that matches the Subsystem depth threshold violated. This may be empty,
	 * if the depth threshold violation does not match the expected traffic light signal statuses.
	 */
	private Optional<ETrafficLightColor> subsystemDepthViolation(int depth) {
		NumericThresholds thresholds = getThresholds();
		// Unlike the count findings, these thresholds are inclusive: with a red threshold of 6, a
		// depth of exactly 6 is red.
		if (depth >= thresholds.getRedThreshold()) {
			return Optional.of(ETrafficLightColor.RED);
		} else if (depth >= thresholds.getYellowThreshold()) {
			return Optional.of(ETrafficLightColor.YELLOW);
		}
		// Empty means below yellow, so callers create nothing.
		return Optional.empty();
	}

	/**
	 * Extracts all subsystems from the specified model. Then the method chooses the top 5 deepest subsystems, and any
	 * one that has a nesting depth equal to or greater than the set thresholds is added to the finding properties as a
	 * viewer. Additionally, each subsystem in the table is added as a secondary location when it is in TS and will be
	 * marked with a secondary icon if it is viewed.
	 *
	 * @param model   the model for which nesting depth has been violated.
	 * @param finding the {@link IndexFinding} to which the properties should be added.
	 */
	private void addSubsystemTableToFindingProperties(SimulinkBlock model, IndexFinding finding) {
		// A copy is made because the list is sorted and truncated in place.
		ArrayList<SimulinkBlock> subsystems = new ArrayList<>(SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("SubSystem"), false, false));
		// Sorting ascending and then reversing gives descending depth; ties keep reversed list
		// order.
		subsystems.sort(BY_DEPTH_COMPARATOR);
		Collections.reverse(subsystems);

		// The cut to five happens before filtering, so fewer than five entries can be added when
		// some of the deepest five fall below yellow.
		if (subsystems.size() > 5) {
			subsystems.subList(5, subsystems.size()).clear();
		}

		// Each kept subsystem is checked against the same thresholds as the model; ones below
		// yellow add neither a property nor a secondary location.
		for (SimulinkBlock subsystem : subsystems) {
			int childDepth = NestingDepthMetric.calculateSubsystemDepth(subsystem);
			subsystemDepthViolation(childDepth).ifPresent(assessment -> {
				finding.addProperties(createNestingViolationProperty(subsystem, childDepth));
				addSecondaryLocationForBlock(finding, subsystem);
			});
		}
	}

	/**
	 * Creates a property that shows the deepest nested child for the current model.
	 * Includes the child's full subsystem path and level, which is used for interacting with the subsystem inside the
	 * model.
	 *
	 * @param block   the block whose subsystem depth have been violated.
	 * @param depth   the subsystem depth of the block.
	 * @return property that includes both the subsystem path and level of the child subsystem in the model that
	 * caused this nesting depth violation.
	 */
	private static Map<String, Object> createNestingViolationProperty(SimulinkBlock block, int depth) {
		// The qualified name makes the property key, so two blocks with the same qualified name
		// would produce the same key.
		String propertyName = String.format(DEEP_SUBSYSTEM_PROPERTY_NAME, block.buildQualifiedName());
		// When no deeper subsystem exists, the block itself is shown as the violating path.
		SimulinkBlock deepestSubsystem = NestingDepthMetric.getDeepestSubsystem(block).orElse(block);
		String deepestNestedChildPath = String.format(DEEP_SUBSYSTEM_PROPERTY_INFO,
				NestingDepthMetric.getLevel(block), depth,
				deepestSubsystem.buildQualifiedName());

		// The map is immutable and holds one entry per violating block.
		return Map.of(propertyName, deepestNestedChildPath);
	}
}
