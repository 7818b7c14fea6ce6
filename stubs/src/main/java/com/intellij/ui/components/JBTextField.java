// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.components;

import javax.swing.JTextField;

/** Stand-in: the IDE's text field. */
public class JBTextField extends JTextField {

	private static final long serialVersionUID = 1L;
}
