// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Stand-in: a tool window panel with a content and a toolbar. */
public class SimpleToolWindowPanel extends JPanel implements DataProvider {

	private static final long serialVersionUID = 1L;

	private final boolean vertical;

	/** Constructor; a vertical panel has its toolbar at the top, else at the left. */
	public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
		super(new BorderLayout());
		this.vertical = vertical;
	}

	/** Sets the content. */
	public void setContent(JComponent content) {
		add(content, BorderLayout.CENTER);
	}

	/** Sets the toolbar. */
	public void setToolbar(JComponent toolbar) {
		add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
	}

	/** The panel itself provides no data; subclasses do. */
	@Override
	public Object getData(String dataId) {
		return null;
	}
}
