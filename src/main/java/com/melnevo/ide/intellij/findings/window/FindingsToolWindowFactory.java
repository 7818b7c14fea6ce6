/*
 * Fills the findings tool window for a project by creating a FindingsToolWindow and initializing
 * it on the given tool window. DumbAware makes it available while indexing runs.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import org.jetbrains.annotations.NotNull;

public class FindingsToolWindowFactory implements ToolWindowFactory, DumbAware {
	public static final String TOOL_WINDOW_ID = "Findings";

	@Override
	public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
		new FindingsToolWindow(project).initToolWindow(toolWindow);
	}
}
