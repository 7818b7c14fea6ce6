package org.solmerio.lib.simulink.model;

import org.jspecify.annotations.Nullable;

/** A text annotation placed in a Simulink system. */
public class SimulinkAnnotation extends SimulinkElementBase {

	/** The block whose system shows the annotation. */
	private final SimulinkBlock parent;

	/** Constructor; adds the annotation to the parent. */
	public SimulinkAnnotation(SimulinkBlock parent) {
		this.parent = parent;
		parent.addAnnotation(this);
	}

	@Override
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the text of the annotation. */
	public @Nullable String getText() {
		String text = getParameter("Text");
		if (text == null) {
			return getName();
		}
		return text;
	}

	/** Annotations are identified by their SID (or their text) below their system. */
	@Override
	public String getId() {
		String sid = getParameter("SID");
		return parent.getId() + "/" + (sid != null ? sid : String.valueOf(getText()).replace("/", "//"));
	}
}
