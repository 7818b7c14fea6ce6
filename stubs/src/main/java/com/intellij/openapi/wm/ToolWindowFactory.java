// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Stand-in: fills a tool window of a project. */
public interface ToolWindowFactory {

	/** Creates the window's content. */
	void createToolWindowContent(Project project, ToolWindow toolWindow);
}
