package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base class of Stateflow elements that may declare data (machines, charts, states and functions).
 *
 * @param <P>
 *            type of the parent
 */
public abstract class StateflowDeclContainerBase<P> extends StateflowElementBase<P> {

	/** The data declared in this element. */
	private final Set<StateflowData> data = new LinkedHashSet<>();

	/** Constructor. */
	protected StateflowDeclContainerBase(String id) {
		super(id);
	}

	/** Returns the data declared in this element. */
	public UnmodifiableSet<StateflowData> getData() {
		return CollectionUtils.asUnmodifiable(data);
	}

	/** Adds a data declaration to this element. */
	public void addData(StateflowData dataItem) {
		dataItem.setParent(this);
		data.add(dataItem);
	}
}
