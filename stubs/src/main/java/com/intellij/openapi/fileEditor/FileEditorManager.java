// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in: the editors of a project; the last opened one is selected. */
public class FileEditorManager {

	private final List<Consumer<FileEditorManagerEvent>> selectionListeners = new CopyOnWriteArrayList<>();
	private volatile EditorEx selectedEditor;
	private volatile VirtualFile selectedFile;

	/** Returns the project's editor manager. */
	public static FileEditorManager getInstance(Project project) {
		return project.getService(FileEditorManager.class);
	}

	/** Opens the file in a new editor and selects it; the selection listeners are told. */
	public EditorEx openFile(VirtualFile file, boolean focusEditor) {
		EditorEx editor = new EditorEx(FileDocumentManager.getInstance().getDocument(file), EditorKind.MAIN_EDITOR);
		FileEditorManagerEvent event = new FileEditorManagerEvent(this, selectedFile, file);
		selectedEditor = editor;
		selectedFile = file;
		selectionListeners.forEach(listener -> listener.accept(event));
		return editor;
	}

	/** Returns the selected editor, or null. */
	public EditorEx getSelectedTextEditor() {
		return selectedEditor;
	}

	/** Registers a listener for changes of the selected editor. */
	public void addSelectionListener(Consumer<FileEditorManagerEvent> listener) {
		selectionListeners.add(listener);
	}

	/** Unregisters the listener. */
	public void removeSelectionListener(Consumer<FileEditorManagerEvent> listener) {
		selectionListeners.remove(listener);
	}
}
