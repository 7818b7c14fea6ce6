package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A state of a Stateflow chart. Functions (graphical, MATLAB and truth table functions) and boxes are states as well,
 * distinguished by their type. A state may contain nodes and transitions.
 */
public class StateflowState extends StateflowNodeBase implements IStateflowNodeContainer<IStateflowNodeContainer<?>> {

	/** The nodes contained in the state. */
	private final Set<StateflowNodeBase> nodes = new LinkedHashSet<>();

	/** The transitions contained in the state. */
	private final Set<StateflowTransition> transitions = new LinkedHashSet<>();

	/** The chart that shows the contents of this state in a separate view; created on demand. */
	private StateflowChart subViewer;

	/** Constructor. */
	public StateflowState(String id) {
		super(id);
	}

	@Override
	public UnmodifiableSet<StateflowNodeBase> getNodes() {
		return CollectionUtils.asUnmodifiable(nodes);
	}

	@Override
	public UnmodifiableSet<StateflowTransition> getTransitions() {
		return CollectionUtils.asUnmodifiable(transitions);
	}

	/** Adds a node to the state. */
	public void addNode(StateflowNodeBase node) {
		node.setParent(this);
		nodes.add(node);
	}

	/** Adds a transition to the state. */
	public void addTransition(StateflowTransition transition) {
		transition.setParent(this);
		transitions.add(transition);
	}

	/** Returns the type of the state, e.g. OR_STATE, AND_STATE, FUNC_STATE or GROUP_STATE. */
	public String getType() {
		String type = getParameter("type");
		if (type == null) {
			return "OR_STATE";
		}
		return type;
	}

	/** Returns whether the state is shown as a subchart. */
	public boolean isSubChart() {
		return "SUBCHART".equals(getParameter("superState"));
	}

	/** Returns whether the state is a MATLAB function. */
	public boolean isMatlabFunction() {
		return "FUNC_STATE".equals(getType()) && "1".equals(getParameter("eml.isEML"));
	}

	/** Returns whether the state is a function of any kind. */
	public boolean isFunction() {
		return "FUNC_STATE".equals(getType());
	}

	/** Returns the chart showing the contents of this state in a separate view. */
	public StateflowChart getSubViewer() {
		if (subViewer == null) {
			subViewer = new StateflowChart(this);
		}
		return subViewer;
	}

	/** Returns the name of the state, which is the first line of its label up to any action. */
	public String getName() {
		String label = getLabel();
		if (label == null) {
			return "";
		}
		return label.split("[\\n/{\\[]", 2)[0].trim();
	}
}
