package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;

/** A data declaration (variable) of a Stateflow machine, chart, state or function. */
public class StateflowData extends StateflowElementBase<StateflowDeclContainerBase<?>> {

	/** Constructor. */
	public StateflowData(String id) {
		super(id);
	}

	/** Returns the name of the data. */
	public @Nullable String getName() {
		return getParameter("name");
	}

	@Override
	public String buildQualifiedName() {
		StateflowDeclContainerBase<?> parent = getParent();
		return (parent == null ? "" : parent.buildQualifiedName() + "/") + getName();
	}
}
