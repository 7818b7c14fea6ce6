// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/** Stand-in: reacts to double clicks with the left button. */
public abstract class DoubleClickListener {

	/** Handles the double click; returns whether it was handled. */
	protected abstract boolean onDoubleClick(MouseEvent event);

	/** Starts listening to the component. */
	public void installOn(Component component) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event) && onDoubleClick(event)) {
					event.consume();
				}
			}
		});
	}
}
