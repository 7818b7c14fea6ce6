// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

/** Stand-in: an empty component that takes up space in a grid. */
public class Spacer extends JComponent {

	private static final long serialVersionUID = 1L;
}
