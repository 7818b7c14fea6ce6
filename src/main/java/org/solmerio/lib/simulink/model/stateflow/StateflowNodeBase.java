package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;

/**
 * A node of a Stateflow chart: the end points of transitions. Instances of this class itself are junctions; states
 * and functions are subclasses.
 */
public class StateflowNodeBase extends StateflowDeclContainerBase<IStateflowNodeContainer<?>> {

	/** Constructor. */
	public StateflowNodeBase(String id) {
		super(id);
	}

	/** Returns the chart containing the node. */
	public StateflowChart accessChart() {
		IStateflowNodeContainer<?> parent = getParent();
		if (parent == null) {
			throw new IllegalStateException("Stateflow node " + getId() + " is not part of a chart.");
		}
		return parent.accessChart();
	}

	/** Returns the machine containing the node. */
	public @Nullable StateflowMachine getMachine() {
		return accessChart().getMachine();
	}

	/** Returns the label of the node, e.g. the name and actions of a state. */
	public @Nullable String getLabel() {
		return getParameter("labelString");
	}

	/** The qualified name is the id of the chart's block followed by the id of the node within the chart. */
	@Override
	public String buildQualifiedName() {
		return accessChart().getResolvedId() + "/" + StateflowNodeUiData.extractId(getId());
	}
}
