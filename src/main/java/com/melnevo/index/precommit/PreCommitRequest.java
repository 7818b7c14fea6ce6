package com.melnevo.index.precommit;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A pre-commit request of a developer: the changed files of the workspace and the revisions the workspace may be based
 * on.
 *
 * @param changes       the content of each added or changed file by uniform path; {@code null} for deleted files
 * @param revisionHints the revisions the workspace may be based on, the most likely first
 * @param reset         whether the pre-commit branch of the developer is started anew
 */
@IndexValueClass
public record PreCommitRequest(Map<String, @Nullable String> changes, List<String> revisionHints, boolean reset)
		implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Copies the changes and hints (the changes map may hold {@code null} values). */
	public PreCommitRequest {
		changes = new HashMap<>(changes);
		revisionHints = List.copyOf(revisionHints);
	}

	/** Returns the paths of the added or changed files. */
	public List<String> getModifiedPaths() {
		return changes.entrySet().stream().filter(entry -> entry.getValue() != null).map(Map.Entry::getKey).toList();
	}

	/** Returns the paths of the deleted files. */
	public List<String> getDeletedPaths() {
		return changes.entrySet().stream().filter(entry -> Objects.isNull(entry.getValue())).map(Map.Entry::getKey)
				.toList();
	}
}
