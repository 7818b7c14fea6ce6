/*
 * Finds the file currently selected in the given project by asking the IDE for the data context of
 * the Swing component that holds keyboard focus. The result is empty when nothing has focus, when
 * focus sits inside the excluded component, when that context has no live project or names another
 * project, or when the context carries no file.
 */
package com.melnevo.ide.intellij.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Utilities to handle current selection. */
public class SelectionUtils {

  /**
   * Returns the currently selected file in the project, or empty if the focus lies within the
   * given excluded component.
   */
  public static Optional<VirtualFile> getCurrentlySelectedFile(
      @NonNull Project project, @Nullable JComponent exceptComponent) {
    Component focusOwner =
        KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focusOwner == null) {
      return Optional.empty();
    }

    // isDescendingFrom is also true when the focus owner is the excluded component itself, so
    // focus on that component or any child of it gives no selection.
    if (exceptComponent != null &&
        SwingUtilities.isDescendingFrom(focusOwner, exceptComponent)) {
      return Optional.empty();
    }

    DataContext context = DataManager.getInstance().getDataContext(focusOwner);
    Project contextProject = CommonDataKeys.PROJECT.getData(context);
    // A disposed project is treated like no project, so no file is read from its context.
    if (contextProject == null || contextProject.isDisposed()) {
      return Optional.empty();
    }
    // Focus in another project's window yields empty rather than that project's selection.
    if (!contextProject.equals(project)) {
      return Optional.empty();
    }

    VirtualFile selection = CommonDataKeys.VIRTUAL_FILE.getData(context);
    return Optional.ofNullable(selection);
  }
}
