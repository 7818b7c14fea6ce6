package com.melnevo.core.analysis.trigger;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The paths of artifacts grouped by the revision they belong to.
 */
public final class ArtifactPathsByRevision implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The paths by revision. */
	private final Map<String, Set<String>> pathsByRevision = new TreeMap<>();

	/** Constructor. */
	public ArtifactPathsByRevision(Map<String, ? extends Collection<String>> pathsByRevision) {
		pathsByRevision.forEach((revision, paths) -> this.pathsByRevision.put(revision, new TreeSet<>(paths)));
	}

	/** Returns the revisions that have paths. */
	public Set<String> getRevisions() {
		return pathsByRevision.keySet();
	}

	/** Returns the paths of the given revision (empty if it has none). */
	public Set<String> getPathsForRevision(String revision) {
		return pathsByRevision.getOrDefault(revision, Set.of());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ArtifactPathsByRevision that && pathsByRevision.equals(that.pathsByRevision);
	}

	@Override
	public int hashCode() {
		return pathsByRevision.hashCode();
	}

	@Override
	public String toString() {
		return pathsByRevision.toString();
	}
}
