// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in: the text a component shows while it is empty, with optional links. */
public class StatusText {

	private final StringBuilder text = new StringBuilder();
	private final List<ActionListener> linkListeners = new CopyOnWriteArrayList<>();

	/** Removes all text and links. */
	public void clear() {
		text.setLength(0);
		linkListeners.clear();
	}

	/** Appends text. */
	public StatusText appendText(String fragment) {
		text.append(fragment);
		return this;
	}

	/** Appends a link that calls the listener when clicked. */
	public StatusText appendText(String fragment, SimpleTextAttributes attributes, ActionListener listener) {
		text.append(fragment);
		linkListeners.add(listener);
		return this;
	}

	/** Returns the text. */
	public String getText() {
		return text.toString();
	}

	/** Returns the listeners of the links. */
	public List<ActionListener> getLinkListeners() {
		return linkListeners;
	}
}
