/*
 * Decides whether a file belongs to a project. A null or disposed project owns no file. Otherwise
 * the file counts when its path equals the project's base path, or when the project's file index
 * finds a content root for it.
 */
package com.melnevo.ide.intellij.util.project;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/** Utilities to work with projects. */
public class ProjectUtils {
  /** Checks if the file belongs to the project. */
  public static boolean belongsToProject(VirtualFile file, @Nullable Project project) {
    if (project == null || project.isDisposed()) {
      return false;
    }

    String projectBasePath = project.getBasePath();
    // The plain path comparison lets the project directory itself count even when no content root
    // contains it.
    boolean belongsToProject = file.getPath().equals(projectBasePath) ||
        ProjectRootManager.getInstance(project).getFileIndex()
            .getContentRootForFile(file) != null;
    return belongsToProject;
  }
}
