/*
 * Counts blocks of type MATLABFcn in a model. It uses the type-filtered depth-first listing with a
 * one-element type set and returns the list size as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of MATLAB functions in a model. */
@SimulinkMetricAnalysis(name = "MATLAB Functions",
		description = "Counts the number of MATLAB functions in a model.",
		internalName = "#matlab-functions",
		metricProperties = {}, qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class MatlabFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Collections.singleton gives an immutable one-element set, so only the MATLABFcn type is
		// matched. A model without such blocks yields 0.0.
		int matlabFunctions = SimulinkUtils
				.listBlocksOfTypesDepthFirst(model, Collections.singleton("MATLABFcn"), false, false).size();
		return (double) matlabFunctions;
	}
}
