package org.solmerio.lib.simulink.ui;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Finds the element of a model addressed by a qualified name: a slash-separated path of block names (optionally
 * starting with the model name), followed for Stateflow blocks by the ids of Stateflow elements. A Stateflow block
 * resolves to its chart, a subchart or function to the chart showing its contents.
 */
public final class SimulinkQualifiedNameResolver {

	private SimulinkQualifiedNameResolver() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the element with the qualified name, the model for an empty name, or {@code null}. */
	public static @Nullable ParameterizedElement findElementInModel(SimulinkModel model, String qualifiedName) {
		String path = qualifiedName;
		if (path.equals(model.getName())) {
			path = "";
		} else if (path.startsWith(model.getName() + "/")) {
			path = SimulinkUtils.stripModelName(path);
		}
		if (path.isEmpty()) {
			return model;
		}
		String[] parts = SimulinkUtils.splitBlockPath(path);
		SimulinkBlock block = model;
		for (int i = 0; i < parts.length; i++) {
			SimulinkBlock subBlock = block.getSubBlock(parts[i]);
			if (subBlock != null) {
				block = subBlock;
				continue;
			}
			if (block instanceof StateflowBlock stateflowBlock && stateflowBlock.getChart() != null) {
				return findStateflowElement(stateflowBlock.getChart(), parts, i);
			}
			return null;
		}
		if (block instanceof StateflowBlock stateflowBlock && stateflowBlock.getChart() != null) {
			return stateflowBlock.getChart();
		}
		return block;
	}

	private static @Nullable ParameterizedElement findStateflowElement(IStateflowNodeContainer<?> container,
			String[] ids, int start) {
		ParameterizedElement element = null;
		IStateflowNodeContainer<?> current = container;
		for (int i = start; i < ids.length; i++) {
			if (current == null) {
				return null;
			}
			element = findById(current, ids[i]);
			current = element instanceof StateflowState state ? state : null;
		}
		if (element instanceof StateflowState state && (state.isSubChart() || state.isFunction())) {
			return state.getSubViewer();
		}
		return element;
	}

	/** Finds a node or transition with the id anywhere below the container. */
	private static @Nullable ParameterizedElement findById(IStateflowNodeContainer<?> container, String id) {
		for (StateflowTransition transition : container.getTransitions()) {
			if (StateflowNodeUiData.extractId(transition.getId()).equals(id)) {
				return transition;
			}
		}
		for (StateflowNodeBase node : container.getNodes()) {
			if (StateflowNodeUiData.extractId(node.getId()).equals(id)) {
				return node;
			}
			if (node instanceof StateflowState state) {
				ParameterizedElement found = findById(state, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
