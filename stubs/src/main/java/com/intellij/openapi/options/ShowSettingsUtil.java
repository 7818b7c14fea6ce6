// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/** Stand-in: shows a settings page in a dialog and applies its changes on OK. */
public class ShowSettingsUtil {

	private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

	/** Returns the utility. */
	public static ShowSettingsUtil getInstance() {
		return INSTANCE;
	}

	/** Shows the page of the given class; without a display nothing is shown. */
	public void showSettingsDialog(Project project, Class<? extends Configurable> configurableClass) {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		Configurable configurable;
		try {
			configurable = configurableClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create settings page " + configurableClass, e);
		}
		int choice = JOptionPane.showConfirmDialog(null, configurable.createComponent(),
				configurable.getDisplayName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (choice == JOptionPane.OK_OPTION && configurable.isModified()) {
			configurable.apply();
		}
	}
}
