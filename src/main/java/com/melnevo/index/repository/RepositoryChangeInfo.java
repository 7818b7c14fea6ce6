package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Basis for {@link RepositoryChangeEntry}s. Contains the type of change and the origin if there is one.
 */
@IndexValueClass
public class RepositoryChangeInfo implements Serializable {

	/** ID required by {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/** Type of change. */
	@JsonProperty
	protected ERepositoryChangeType changeType;

	/**
	 * Path in the repository this path was copied from.
	 */
	@JsonProperty
	protected final @Nullable UniformPath originPath;

	/**
	 * Repository location this path was copied from.
	 */
	@JsonProperty
	protected final @Nullable CommitDescriptor originCommit;

	/** Constructor. */
	public RepositoryChangeInfo(@Nullable UniformPath originPath, @Nullable CommitDescriptor originCommit,
			ERepositoryChangeType changeType) {
		this.originPath = originPath;
		this.originCommit = originCommit;

		// Unlike the origin fields, the change type is mutable through setChangeType after
		// construction.
		this.changeType = changeType;
	}

	/** {@see #originPath} */
	public @Nullable UniformPath getOriginPath() {
		return originPath;
	}

	/** {@see #originCommit} */
	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** {@see #changeType} */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** {@see #changeType} */
	public void setChangeType(ERepositoryChangeType changeType) {
		// Changing the type of an entry already used as a hash key changes its hashCode in the
		// subclass.
		this.changeType = changeType;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(changeType);
		// The origin is printed only when an origin commit is present; a path without commit is
		// not shown.
		if (originCommit != null) {
			result.append(" (origin: ");
			result.append(originPath);
			result.append('@');
			result.append(originCommit);
			result.append(')');
		}
		return result.toString();
	}
}
