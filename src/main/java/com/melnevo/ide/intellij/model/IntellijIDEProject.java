/*
 * Adapts an IntelliJ Project to IIDEProject, taking its root directory from the project's base
 * directory converted to a ResourceReference. Equality and hashing use that root when it exists
 * and the Project instance when it does not, which keeps the two consistent.
 */
package com.melnevo.ide.intellij.model;

import com.intellij.openapi.project.Project;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;
import java.util.Optional;

/** Implementation of {@link IIDEProject} for IntelliJ. */
public class IntellijIDEProject implements IIDEProject {

	private final Project project;

	/** Constructor. */
	public IntellijIDEProject(Project project) {
		this.project = project;
	}

	@Override
	public ResourceReference getRootDirectory() {
		// Throws IllegalStateException when the base directory is null or cannot be converted, for
		// example a mock directory.
		return Optional.ofNullable(rootDirectoryOrNull())
				.orElseThrow(() -> new IllegalStateException("Project without a root directory"));
	}

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		IntellijIDEProject that = (IntellijIDEProject) other;
		// Two projects are equal when they share a root directory, even if the Project instances
		// differ; projects without a root directory are compared by their Project instances.
		ResourceReference root = rootDirectoryOrNull();
		ResourceReference otherRoot = that.rootDirectoryOrNull();
		if (root == null || otherRoot == null) {
			// Only when both roots are missing do the Project instances decide; one missing and
			// one present root is never equal.
			return root == otherRoot && Objects.equals(project, that.project);
		}
		return Objects.equals(root, otherRoot);
	}

	private ResourceReference rootDirectoryOrNull() {
		return Optional.ofNullable(project.getBaseDir()).flatMap(ResourceReferences::fromVirtualFile)
				.orElse(null);
	}

	@Override
	public int hashCode() {
		ResourceReference root = rootDirectoryOrNull();
		// Mirrors equals, and recomputes the root on each call, so it follows the current base
		// directory.
		return root == null ? Objects.hash(project) : Objects.hash(root);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
