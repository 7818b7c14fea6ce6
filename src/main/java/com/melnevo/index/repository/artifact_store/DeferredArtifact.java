package com.melnevo.index.repository.artifact_store;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.NullMarked;

/**
 * Represents an artifact to check in, or to delete, for which scanning is deferred until a commit is scanned.
 */
@NullMarked
public record DeferredArtifact(
		/** The path of the file for which scanning is deferred. */
		String artifactPath,
		/** The revision of the file for which scanning is deferred. */
		String revision
) implements Serializable {

	/**
	 * Bump this when the record components change, since instances are serialized.
	 */
	@Serial
	private static final long serialVersionUID = 1;

}
