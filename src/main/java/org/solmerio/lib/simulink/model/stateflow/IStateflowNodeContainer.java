package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * An element that contains Stateflow nodes and the transitions between them (charts and states).
 *
 * @param <P>
 *            type of the parent of the container
 */
public interface IStateflowNodeContainer<P> {

	/** Returns the nodes directly contained. */
	UnmodifiableSet<StateflowNodeBase> getNodes();

	/** Returns the transitions directly contained. */
	UnmodifiableSet<StateflowTransition> getTransitions();

	/** Returns the parent of the container or {@code null}. */
	@Nullable
	P getParent();

	/** Returns the chart this container belongs to. */
	StateflowChart accessChart();
}
