package com.melnevo.index.architecture.external;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Combines the changes of several architecture uploads into one change per architecture: e.g. an addition followed
 * by a deletion cancels out, a deletion followed by an addition is an edit, and the last content wins.
 */
public class ArchitectureChangeSquasher {

	/** The combined change by architecture path. */
	private final Map<UniformPath, UniformPathChange> operationsByPath = new LinkedHashMap<>();

	/** Reports an added architecture or, if it existed before, an edited one. */
	public void reportAddOrEdit(UniformPath uniformPath, String content, boolean isEdit) {
		UniformPathChange previous = operationsByPath.get(uniformPath);
		ERepositoryChangeType type = isEdit ? ERepositoryChangeType.EDIT : ERepositoryChangeType.ADD;
		if (previous != null) {
			type = previous.getRepositoryChangeType() == ERepositoryChangeType.ADD ? ERepositoryChangeType.ADD
					: ERepositoryChangeType.EDIT;
		}
		operationsByPath.put(uniformPath, new UniformPathChange(type, content));
	}

	/** Reports a deleted architecture. */
	public void reportDelete(UniformPath uniformPath) {
		UniformPathChange previous = operationsByPath.get(uniformPath);
		if (previous != null && previous.getRepositoryChangeType() == ERepositoryChangeType.ADD) {
			operationsByPath.remove(uniformPath);
		} else {
			operationsByPath.put(uniformPath, new UniformPathChange(ERepositoryChangeType.DELETE, null));
		}
	}

	/** Returns the combined change by architecture path. */
	public Map<UniformPath, UniformPathChange> getOperationsByPath() {
		return operationsByPath;
	}

	/** The combined change of one architecture. */
	public static class UniformPathChange {

		/** The kind of change. */
		private final ERepositoryChangeType repositoryChangeType;

		/** The content after the change ({@code null} for deletions). */
		private final @Nullable String content;

		/** Constructor. */
		public UniformPathChange(ERepositoryChangeType repositoryChangeType, @Nullable String content) {
			this.repositoryChangeType = repositoryChangeType;
			this.content = content;
		}

		/** Returns the kind of change. */
		public ERepositoryChangeType getRepositoryChangeType() {
			return repositoryChangeType;
		}

		/** Returns the content after the change (empty for deletions). */
		public Optional<String> getContent() {
			return Optional.ofNullable(content);
		}
	}
}
