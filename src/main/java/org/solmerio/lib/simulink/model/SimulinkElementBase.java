package org.solmerio.lib.simulink.model;

import org.jspecify.annotations.Nullable;

/**
 * Base class of the elements that live in a Simulink system (blocks and annotations). Each element has an id that is
 * the slash-separated path of names from the model down to the element; a slash within a name is doubled, as
 * Simulink does.
 */
public abstract class SimulinkElementBase extends ParameterizedElement {

	/** Returns the name of the element. */
	public @Nullable String getName() {
		return getParameter("Name");
	}

	/** Returns the block whose system contains this element or {@code null} for the model. */
	public abstract @Nullable SimulinkBlock getParent();

	/** Returns the model containing this element. */
	public SimulinkModel getModel() {
		SimulinkElementBase element = this;
		while (element.getParent() != null) {
			element = element.getParent();
		}
		return (SimulinkModel) element;
	}

	/** Returns the slash-separated path of names from the model to this element. */
	public String getId() {
		SimulinkBlock parent = getParent();
		String escapedName = String.valueOf(getName()).replace("/", "//");
		if (parent == null) {
			return escapedName;
		}
		return parent.getId() + "/" + escapedName;
	}

	@Override
	public String buildQualifiedName() {
		return getId();
	}
}
