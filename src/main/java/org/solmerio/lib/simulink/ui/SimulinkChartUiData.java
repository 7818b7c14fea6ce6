package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

import com.fasterxml.jackson.annotation.JsonProperty;

/** UI data of a Stateflow chart (or of the view of a subchart or function): its nodes and transitions. */
public class SimulinkChartUiData extends SimulinkUiDataBase {

	/** The nodes of the chart. */
	@JsonProperty("nodes")
	private final List<StateflowNodeUiData> nodes = new ArrayList<>();

	/** The transitions of the chart. */
	@JsonProperty("transitions")
	private final List<StateflowTransitionUiData> transitions = new ArrayList<>();

	/** Constructor. */
	public SimulinkChartUiData(StateflowChart chart) {
		super("StateflowChart", chart, chart.getName());
		for (StateflowNodeBase node : chart.getNodes()) {
			nodes.add(new StateflowNodeUiData(node));
		}
		for (StateflowTransition transition : chart.getTransitions()) {
			transitions.add(new StateflowTransitionUiData(transition));
		}
	}
}
