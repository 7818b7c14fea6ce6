// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

/** Stand-in: a content of a tool window. */
public class Content implements Disposable {

	private final JComponent component;
	private final String displayName;
	private volatile boolean disposed;

	/** Constructor. */
	Content(JComponent component, String displayName) {
		this.component = component;
		this.displayName = displayName;
	}

	/** Returns the component. */
	public JComponent getComponent() {
		return component;
	}

	/** Returns the name. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns whether the content was disposed. */
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void dispose() {
		disposed = true;
	}
}
