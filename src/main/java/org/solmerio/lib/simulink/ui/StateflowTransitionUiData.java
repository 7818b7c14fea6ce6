package org.solmerio.lib.simulink.ui;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

import com.fasterxml.jackson.annotation.JsonProperty;

/** UI data of a Stateflow transition: its label and the ids of its source and destination. */
public class StateflowTransitionUiData extends SimulinkUiDataBase {

	/** The id of the transition within its chart. */
	@JsonProperty("id")
	private final String id;

	/** The id of the source node; {@code null} for default transitions. */
	@JsonProperty("srcId")
	private final @Nullable String srcId;

	/** The id of the destination node. */
	@JsonProperty("dstId")
	private final @Nullable String dstId;

	/** Constructor. */
	public StateflowTransitionUiData(StateflowTransition transition) {
		super("StateflowTransition", transition, transition.getLabel());
		this.id = StateflowNodeUiData.extractId(transition.getId());
		this.srcId = nodeId(transition.getSrc());
		this.dstId = nodeId(transition.getDst());
	}

	private static @Nullable String nodeId(@Nullable StateflowNodeBase node) {
		if (node == null) {
			return null;
		}
		return StateflowNodeUiData.extractId(node.getId());
	}
}
