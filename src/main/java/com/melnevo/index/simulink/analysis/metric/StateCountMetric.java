/*
 * Reports the number of Stateflow states in a model. It takes the model's Stateflow machine,
 * delegates the count to StateflowUtils.countStates, and widens the result to a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import org.solmerio.engine.index.shared.EMetricProperty;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Counts the number of stateflow states in a model. */
@SimulinkMetricAnalysis(name = "State Count",
		description = "Counts the number of Stateflow states in a model.",
		internalName = "#states",
		metricProperties = { EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL },
		qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class StateCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine returns 0.0 directly, so countStates is never called
		// with null.
		if (machine == null) {
			return 0.0;
		}

		// Which states are included is decided entirely by countStates; this method only converts
		// the result.
		return (double) StateflowUtils.countStates(machine);
	}
}
