// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;

import java.util.function.Consumer;

/** Stand-in: a status bar widget that follows the selected editor of its project once installed. */
public abstract class EditorBasedWidget implements StatusBarWidget {

	/** The project. */
	protected final Project myProject;

	/** The status bar the widget is installed in, or null. */
	protected StatusBar myStatusBar;

	private final Consumer<FileEditorManagerEvent> selectionListener = this::selectionChanged;

	/** Constructor. */
	protected EditorBasedWidget(Project project) {
		myProject = project;
	}

	@Override
	public void install(StatusBar statusBar) {
		myStatusBar = statusBar;
		FileEditorManager.getInstance(myProject).addSelectionListener(selectionListener);
	}

	/** The selected editor changed. */
	public abstract void selectionChanged(FileEditorManagerEvent event);

	@Override
	public void dispose() {
		FileEditorManager.getInstance(myProject).removeSelectionListener(selectionListener);
		myStatusBar = null;
	}
}
