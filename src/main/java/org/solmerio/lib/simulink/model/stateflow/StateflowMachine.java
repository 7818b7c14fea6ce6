package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** The Stateflow machine of a model: holds all charts of the model. */
public class StateflowMachine extends StateflowDeclContainerBase<SimulinkModel> {

	/** The charts of the machine. */
	private final List<StateflowChart> charts = new ArrayList<>();

	/** Constructor; sets the machine as the model's machine. */
	public StateflowMachine(String id, SimulinkModel model) {
		super(id);
		setParent(model);
		model.setStateflowMachine(this);
	}

	/** Returns the model of the machine. */
	public SimulinkModel getModel() {
		return getParent();
	}

	/** Returns the charts of the machine. */
	public UnmodifiableList<StateflowChart> getCharts() {
		return CollectionUtils.asUnmodifiable(charts);
	}

	/** Adds a chart to the machine. */
	public void addChart(StateflowChart chart) {
		chart.setMachine(this);
		charts.add(chart);
	}

	@Override
	public String buildQualifiedName() {
		return getModel().getId();
	}
}
