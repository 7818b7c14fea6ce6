package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * UI data of a Stateflow node (state, function or junction). States whose contents are shown in place list their
 * nodes and transitions; subcharts and functions are opened in a view of their own.
 */
public class StateflowNodeUiData extends SimulinkUiDataBase {

	/** The id of the node within its chart. */
	@JsonProperty("id")
	private final String id;

	/** The kind of node: the state type, "TRUTH_TABLE" or "JUNCTION". */
	@JsonProperty("nodeType")
	private final String nodeType;

	/** The label of the node. */
	@JsonProperty("label")
	private final @Nullable String label;

	/** Whether the contents of the node are shown in a view of their own. */
	@JsonProperty("hasSubViewer")
	private final boolean hasSubViewer;

	/** The nodes within the node. */
	@JsonProperty("nodes")
	private final List<StateflowNodeUiData> nodes = new ArrayList<>();

	/** The transitions within the node. */
	@JsonProperty("transitions")
	private final List<StateflowTransitionUiData> transitions = new ArrayList<>();

	/** Constructor. */
	public StateflowNodeUiData(StateflowNodeBase node) {
		super("StateflowNode", node, node instanceof StateflowState state ? state.getLabel() : null);
		this.id = extractId(node.getId());
		this.label = node.getLabel();
		if (node instanceof StateflowTruthTable) {
			nodeType = "TRUTH_TABLE";
		} else if (node instanceof StateflowState state) {
			nodeType = state.getType();
		} else {
			nodeType = "JUNCTION";
		}
		hasSubViewer = node instanceof StateflowState state && (state.isSubChart() || "FUNC_STATE".equals(nodeType));
		if (node instanceof StateflowState state && !hasSubViewer) {
			for (StateflowNodeBase child : state.getNodes()) {
				nodes.add(new StateflowNodeUiData(child));
			}
			for (StateflowTransition transition : state.getTransitions()) {
				transitions.add(new StateflowTransitionUiData(transition));
			}
		}
	}

	/**
	 * Returns the id of a Stateflow element within its chart. Ids in model files may be qualified by the SID of the
	 * chart's block (e.g. "12:5"), in which case the part after the last colon is the id.
	 */
	public static String extractId(String id) {
		return id.substring(id.lastIndexOf(':') + 1);
	}
}
