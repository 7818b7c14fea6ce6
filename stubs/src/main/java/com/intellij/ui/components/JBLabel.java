// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.components;

import javax.swing.JLabel;

/** Stand-in: the IDE's label. */
public class JBLabel extends JLabel {

	private static final long serialVersionUID = 1L;
}
