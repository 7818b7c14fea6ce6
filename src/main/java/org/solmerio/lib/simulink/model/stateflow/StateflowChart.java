package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A Stateflow chart. Besides the charts of Stateflow blocks, each state shown in a view of its own (subcharts and
 * functions) has a chart as its sub-viewer; such a chart has the state as parent and shows the state's contents.
 */
public class StateflowChart extends StateflowDeclContainerBase<StateflowNodeBase>
		implements IStateflowNodeContainer<StateflowNodeBase> {

	/** The nodes of a top-level chart. */
	private final Set<StateflowNodeBase> nodes = new LinkedHashSet<>();

	/** The transitions of a top-level chart. */
	private final Set<StateflowTransition> transitions = new LinkedHashSet<>();

	/** The machine of a top-level chart. */
	private @Nullable StateflowMachine machine;

	/** The block of a top-level chart. */
	private @Nullable StateflowBlock stateflowBlock;

	/** Constructor for top-level charts. */
	public StateflowChart(String id) {
		super(id);
	}

	/** Constructor for the sub-viewer of a state. */
	/* package */ StateflowChart(StateflowState viewedState) {
		super(viewedState.getId());
		setParent(viewedState);
	}

	/** Returns the state viewed by this chart or {@code null} for top-level charts. */
	private @Nullable StateflowState getViewedState() {
		if (getParent() instanceof StateflowState state) {
			return state;
		}
		return null;
	}

	@Override
	public UnmodifiableSet<StateflowNodeBase> getNodes() {
		StateflowState viewedState = getViewedState();
		if (viewedState != null) {
			return viewedState.getNodes();
		}
		return CollectionUtils.asUnmodifiable(nodes);
	}

	@Override
	public UnmodifiableSet<StateflowTransition> getTransitions() {
		StateflowState viewedState = getViewedState();
		if (viewedState != null) {
			return viewedState.getTransitions();
		}
		return CollectionUtils.asUnmodifiable(transitions);
	}

	/** Adds a node to a top-level chart. */
	public void addNode(StateflowNodeBase node) {
		node.setParent(this);
		nodes.add(node);
	}

	/** Adds a transition to a top-level chart. */
	public void addTransition(StateflowTransition transition) {
		transition.setParent(this);
		transitions.add(transition);
	}

	@Override
	public StateflowChart accessChart() {
		StateflowState viewedState = getViewedState();
		if (viewedState != null) {
			return viewedState.accessChart();
		}
		return this;
	}

	/** Returns the machine the chart belongs to. */
	public @Nullable StateflowMachine getMachine() {
		StateflowChart chart = accessChart();
		return chart.machine;
	}

	/** Sets the machine of a top-level chart. */
	/* package */ void setMachine(StateflowMachine machine) {
		this.machine = machine;
	}

	/** Returns the Simulink block showing the chart. */
	public StateflowBlock getStateflowBlock() {
		StateflowChart chart = accessChart();
		if (chart.stateflowBlock == null) {
			throw new IllegalStateException("Stateflow chart " + getId() + " has no block.");
		}
		return chart.stateflowBlock;
	}

	/** Sets the block of a top-level chart. */
	public void setStateflowBlock(StateflowBlock stateflowBlock) {
		this.stateflowBlock = stateflowBlock;
	}

	/** Returns the name of the chart. */
	public @Nullable String getName() {
		return getParameter("name");
	}

	/**
	 * Returns the id by which elements of the chart are addressed: the id of the chart's block, followed by the id of
	 * the viewed state for sub-viewers.
	 */
	public String getResolvedId() {
		StateflowState viewedState = getViewedState();
		if (viewedState != null) {
			return viewedState.buildQualifiedName();
		}
		return getStateflowBlock().getId();
	}

	@Override
	public String buildQualifiedName() {
		return getResolvedId();
	}
}
