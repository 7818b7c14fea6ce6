package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;

/** A transition between two nodes of a Stateflow chart; a default transition has no source. */
public class StateflowTransition extends StateflowElementBase<IStateflowNodeContainer<?>> {

	/** The source node or {@code null} for default transitions. */
	private final @Nullable StateflowNodeBase src;

	/** The destination node. */
	private final @Nullable StateflowNodeBase dst;

	/** Constructor. */
	public StateflowTransition(String id, @Nullable StateflowNodeBase src, @Nullable StateflowNodeBase dst) {
		super(id);
		this.src = src;
		this.dst = dst;
	}

	/** Returns the source node or {@code null}. */
	public @Nullable StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the destination node or {@code null}. */
	public @Nullable StateflowNodeBase getDst() {
		return dst;
	}

	/** Returns the label of the transition (event, condition and actions). */
	public @Nullable String getLabel() {
		return getParameter("labelString");
	}

	/** Returns the chart containing the transition. */
	public StateflowChart accessChart() {
		IStateflowNodeContainer<?> parent = getParent();
		if (parent == null) {
			throw new IllegalStateException("Stateflow transition " + getId() + " is not part of a chart.");
		}
		return parent.accessChart();
	}

	@Override
	public String buildQualifiedName() {
		return accessChart().getResolvedId() + "/" + StateflowNodeUiData.extractId(getId());
	}
}
