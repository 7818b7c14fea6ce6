/*
 * Counts iterator-type blocks in a model by filtering the depth-first block listing to a fixed set
 * of three type names, then returning the list size as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of loops in a model. */
@SimulinkMetricAnalysis(name = "Loops", description = "Calculates the number of loops in a model.",
		internalName = "#loops",
		metricProperties = {}, qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class LoopCountMetric extends SimulinkMetricAnalysisBase {

	// Only blocks whose type is one of these three names are listed. A block with any other type
	// name, even a similar one, is not counted.
	private static final Set<String> LOOP_TYPES = CollectionUtils.asHashSet("ForIterator", "ForEach",
			"WhileIterator");

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// The count is the size of the filtered list. For example, two ForIterator blocks and one
		// WhileIterator block give 3.0.
		int loops = SimulinkUtils.listBlocksOfTypesDepthFirst(model, LOOP_TYPES, false, false).size();
		return (double) loops;
	}
}
