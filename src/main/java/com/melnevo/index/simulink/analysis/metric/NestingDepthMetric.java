/*
 * Measures how deeply SubSystem blocks nest below a starting block. getDeepestSubsystem picks the
 * listed subsystem with the highest level, and calculateSubsystemDepth subtracts the start block's
 * level from that. getLevel counts ancestors recursively up to the root, skipping blocks that
 * SimulinkUtils.isUserVisible rejects. The metric applies this to the whole model with MAX
 * aggregation.
 */
package com.melnevo.index.simulink.analysis.metric;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the maximum number of nested subsystems per model. */
@SimulinkMetricAnalysis(name = "Model Nesting Depth", description = "Calculates the subsystem nesting depth in a model.",
		internalName = "#nesting",
		metricProperties = {}, aggregation = MetricDirectorySchemaEntry.EAggregation.MAX,
		qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class NestingDepthMetric extends SimulinkMetricAnalysisBase {

	// Each comparison recomputes getLevel, so each comparison walks both blocks' parent chains.
	private static final Comparator<SimulinkBlock> BY_LEVEL_COMPARATOR = Comparator.comparingInt(NestingDepthMetric::getLevel);

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		return (double) calculateSubsystemDepth(model);
	}

	/**
	 * Calculates the depth of the deepest subsystem starting from the given block.
	 */
	public static int calculateSubsystemDepth(SimulinkBlock block) {
		// When no subsystem is found, the start block itself is used, so the depth is 0 rather
		// than an empty result.
		SimulinkBlock deepestSubsystem = getDeepestSubsystem(block).orElse(block);
		// Example: a start block at level 0 and a deepest subsystem at level 3 give a depth of 3.
		return getLevel(deepestSubsystem) - getLevel(block);
	}

	/** Returns the deepest subsystem for a given subsystem. */
	public static Optional<SimulinkBlock> getDeepestSubsystem(SimulinkBlock block) {
		List<SimulinkBlock> subsystems = SimulinkUtils.listBlocksOfTypesDepthFirst(block, Collections.singleton("SubSystem"), false, false);
		// With no subsystems listed, max over the empty stream returns an empty Optional.
		return subsystems.stream().max(BY_LEVEL_COMPARATOR);
	}

	/** Calculates the subsystem level of the given block. */
	public static int getLevel(SimulinkBlock block) {
		// A parentless block is the root and sits at level 0, which ends the recursion.
		if (block.getParent() == null) {
			return 0;
		}
		if (!SimulinkUtils.isUserVisible(block)) {
			// Blocks that are not user-visible add nothing to the level but still pass the walk on
			// to their parent.
			return getLevel(block.getParent());
		}
		// Example: a visible block B whose visible parent A sits under the root R gives 1 + (1 +
		// 0) = 2.
		return 1 + getLevel(block.getParent());
	}
}
