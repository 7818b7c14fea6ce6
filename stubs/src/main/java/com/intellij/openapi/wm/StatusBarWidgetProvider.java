// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Stand-in: provides a status bar widget for each project. */
public interface StatusBarWidgetProvider {

	/** Returns the project's widget. */
	StatusBarWidget getWidget(Project project);

	/** Returns where the widget is placed. */
	String getAnchor();
}
