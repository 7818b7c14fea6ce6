package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.ParameterizedElement;

/**
 * Base class of Stateflow elements: each has an id from the model file and a parent element.
 *
 * @param <P>
 *            type of the parent
 */
public abstract class StateflowElementBase<P> extends ParameterizedElement {

	/** The id of the element in the model file. */
	private final String id;

	/** The parent element. */
	private @Nullable P parent;

	/** Constructor. */
	protected StateflowElementBase(String id) {
		this.id = id;
	}

	/** Returns the id of the element in the model file. */
	public String getId() {
		return id;
	}

	/** Returns the parent of the element or {@code null}. */
	public @Nullable P getParent() {
		return parent;
	}

	/** Sets the parent of the element. */
	/* package */ void setParent(@Nullable P parent) {
		this.parent = parent;
	}
}
