/*
 * Counts Stateflow charts as the size of the chart collection held by the model's Stateflow
 * machine, returned as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/** Counts the number of charts in the stateflow machine. */
@SimulinkMetricAnalysis(name = "Stateflow Charts",
		description = "Counts the number of stateflow charts in a model.",
		internalName = "#stateflow-charts",
		metricProperties = {}, qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class StateflowChartCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine yields 0.0, which also keeps getCharts from being
		// called on null.
		if (machine == null) {
			return 0.0;
		}

		// A machine with an empty chart collection also gives 0.0.
		return (double) machine.getCharts().size();
	}
}
