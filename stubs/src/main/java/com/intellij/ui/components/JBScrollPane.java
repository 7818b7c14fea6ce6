// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/** Stand-in: the IDE's scroll pane. */
public class JBScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JBScrollPane(Component view) {
		super(view);
	}
}
