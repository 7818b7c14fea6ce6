package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** A {@link PublicProjectId}, branch and path. */
@IndexValueClass(containedInBackup = true)
public class ProjectBranchPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The project or project alias */
	@JsonProperty
	private final @Nullable String projectOrAlias;

	/** The path as string to be serializable */
	@JsonProperty
	private final String path;

	/** The parsed path from {@link #path}. */
	private transient UniformPath parsedPath;

	/** The branch name. */
	@JsonProperty
	private final @Nullable String branch;

	/** The extended constructor - allowing the injection of a parsed path. */
	@JsonCreator
	public ProjectBranchPath(@JsonProperty @Nullable String projectOrAlias, @JsonProperty UniformPath path,
			@JsonProperty @Nullable String branch) {
		this.projectOrAlias = projectOrAlias;
		this.path = path.toString();
		this.parsedPath = path;
		this.branch = branch;
	}

	/**
	 * An empty or null project string yields null instead of an id.
	 */
	public PublicProjectId getProjectId() {
		if (StringUtils.isEmpty(projectOrAlias)) {
			return null;
		}
		return new PublicProjectId(projectOrAlias);
	}

	/** Returns the project or project alias as given, possibly <code>null</code> or empty. */
	public @Nullable String getProjectOrAlias() {
		return projectOrAlias;
	}

	public UniformPath getPath() {
		// Reads into a local so that the null check and the return use the same reference;
		// concurrent callers may each parse, with identical results.
		UniformPath tmpPath = parsedPath;
		if (tmpPath == null) {
			tmpPath = UniformPath.parse(path);
			parsedPath = tmpPath;

		}
		return tmpPath;
	}

	public @Nullable String getBranch() {
		return branch;
	}

	/**
	 * Equality and hashing use the path string, not the transient parsed form, so they agree
	 * before and after deserialization.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(projectOrAlias, path, branch);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ProjectBranchPath other)) {
			return false;
		}

		return Objects.equals(projectOrAlias, other.projectOrAlias) && Objects.equals(path, other.path)
				&& Objects.equals(branch, other.branch);
	}

}
