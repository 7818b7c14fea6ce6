package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Stores meta information about a Simulink model, i.e. which blocks and charts it
 * contains.
 */
public class SimulinkModelInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the Simulink model */
	private final String modelName;

	/** The fully resolved ids for all blocks and charts within this Simulink model */
	private final List<String> blockIds = new ArrayList<>();

	/** Creates a new {@link SimulinkModelInfo} for the given {@link SimulinkModel} */
	public SimulinkModelInfo(SimulinkModel model) {
		modelName = model.getName();
		// Block IDs are collected depth-first. The final order is set by the sort below.
		blockIds.addAll(CollectionUtils.map(SimulinkUtils.listBlocksDepthFirst(model), SimulinkElementBase::getId));
		// A model without a Stateflow machine contributes only its block IDs.
		if (model.getStateflowMachine() != null) {
			for (StateflowChart chart : model.getStateflowMachine().getCharts()) {
				listChartElements(chart);
			}
		}
		// The sort runs after every block, node and transition has been added, so the stored order
		// does not depend on traversal order.
		Collections.sort(blockIds);
	}

	/** Adds all chart elements of the given chart to this list of block ids */
	private void listChartElements(StateflowChart chart) {
		listNodes(chart, chart.getNodes());
		for (StateflowTransition transition : SimulinkUtils.getAllTransitions(chart)) {
			// Each transition ID is prefixed with the resolved ID of its chart and a "/".
			blockIds.add(chart.getResolvedId() + "/" + StateflowNodeUiData.extractId(transition.getId()));
		}
	}

	/**
	 * Adds the given Stateflow nodes to the list of block ids. Recurses for child nodes
	 * and sub-charts.
	 */
	private void listNodes(StateflowChart chart, Collection<StateflowNodeBase> nodes) {
		for (StateflowNodeBase node : nodes) {
			blockIds.add(chart.getResolvedId() + "/" + StateflowNodeUiData.extractId(node.getId()));
			if (node instanceof StateflowState) {
				// Child nodes are listed under the same chart. A sub-chart then lists its own
				// nodes and transitions under its own resolved ID.
				listNodes(chart, ((StateflowState) node).getNodes());
				if (((StateflowState) node).isSubChart()) {
					listChartElements(((StateflowState) node).getSubViewer());
				}
			}
		}
	}

	/** Returns the name of this Simulink model */
	public String getModelName() {
		return modelName;
	}

	/** Returns the fully resolved ids of all blocks and charts within this model */
	public List<String> getBlockIds() {
		// Returns the stored mutable list, not a copy.
		return blockIds;
	}

}
