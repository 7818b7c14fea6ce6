// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.components;

import javax.swing.JPasswordField;

/** Stand-in: the IDE's password field. */
public class JBPasswordField extends JPasswordField {

	private static final long serialVersionUID = 1L;
}
