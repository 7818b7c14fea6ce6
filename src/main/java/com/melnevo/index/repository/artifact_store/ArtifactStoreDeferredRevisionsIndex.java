/*
 * Persists, for each revision string, the set of item paths that were deferred until that revision
 * becomes available. A DeferredRevisions instance gathers revision/path pairs in memory through
 * markDeferred, and recordDeferredRevisions then merges its map into the stored sets. Later,
 * getDeferredItemPaths unions the stored sets of revisions that are now ready, and
 * removeDeferredRevisions deletes those entries. All three store methods go through the delegate's
 * runLocked or computeLocked with the same lock key, so the read-merge-write in
 * recordDeferredRevisions runs under that one lock.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jspecify.annotations.NonNull;

/**
 * Index to track both deferred items and the revisions waiting on them.
 */
@Index(name = ArtifactStoreDeferredRevisionsIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class ArtifactStoreDeferredRevisionsIndex implements IProjectIndexWithDynamicName {

	/**
	 * Serves as the index name in the annotation and, combined with a connector id in
	 * createIndexName, yields a per-connector name.
	 */
	public static final String PLACEHOLDER = "artifact-store-deferred-revisions-placeholder";

	private final SimpleCrudIndex<String, Set<String>> deferredItemsPerRevisionDelegate;

	private String name;

	public ArtifactStoreDeferredRevisionsIndex(IStore store) {
		// Keeps its data in its own partition of the given store, mapping a revision string to a
		// serialized set of path strings.
		deferredItemsPerRevisionDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store,
				"deferred-items-per-revisions"), ISerializer.forString(), ISerializer.forSet(ISerializer.forString()));
	}

	public static @NonNull String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String indexName) {
		name = indexName;
	}

	public void recordDeferredRevisions(DeferredRevisions deferredRevisions) throws StorageException {
		deferredItemsPerRevisionDelegate.runLocked("", () -> {
			// Loads stored sets only for the revisions in this batch; revisions with nothing
			// stored get a fresh set from computeIfAbsent below.
			Map<String, Set<String>> storedDeferredItemsPerRevision = deferredItemsPerRevisionDelegate.getValuesByKeys(
					deferredRevisions.pathsByRevision.keySet());
			for (Map.Entry<String, ? extends Collection<String>> entry : deferredRevisions.pathsByRevision
					.entrySet()) {
				String revision = entry.getKey();
				Set<String> itemPaths = storedDeferredItemsPerRevision.computeIfAbsent(revision, s -> new HashSet<>());
				// Revisions whose stored paths did not change need not be written again
				if (!itemPaths.addAll(entry.getValue())) {
					storedDeferredItemsPerRevision.remove(revision);
				}
			}
			// Writes back only the revisions whose sets grew, each with its merged set of old and
			// new paths.
			deferredItemsPerRevisionDelegate.put(storedDeferredItemsPerRevision);
		});
	}

	/**
	 * Unions the stored path sets of the given revisions; revisions with no stored entry come back
	 * null and are filtered out, e.g. r1={a,b}, r2 absent, r3={b,c} gives {a,b,c}, and an empty
	 * input gives an empty set.
	 */
	public Set<String> getDeferredItemPaths(Collection<String> readyRevisions) throws StorageException {
		return deferredItemsPerRevisionDelegate.computeLocked("",
				() -> deferredItemsPerRevisionDelegate.get(readyRevisions).stream().filter(Objects::nonNull)
						.reduce(new HashSet<>(), (s1, s2) -> {
							s1.addAll(s2);
							return s1;
						}));
	}

	public void removeDeferredRevisions(Collection<String> readyRevisions) throws StorageException {
		// After this, getDeferredItemPaths no longer returns paths for these revisions.
		deferredItemsPerRevisionDelegate.runLocked("", () -> deferredItemsPerRevisionDelegate.remove(readyRevisions));
	}

	/**
	 * Uses concurrent collections, so markDeferred can be called from several threads while a
	 * batch is being collected.
	 */
	public static class DeferredRevisions {
		private final ConcurrentMap<String, Set<String>> pathsByRevision = new ConcurrentHashMap<>();
		private final Set<ArtifactStoreParsedRevisionIndex.ParsedRevision> deferredRevisions = ConcurrentHashMap.newKeySet();

		public void markDeferred(ArtifactStoreParsedRevisionIndex.ParsedRevision parsedRevision, String path) {
			// Throws NullPointerException for a ParsedRevision without a revision result, such as
			// EMPTY.
			String revision = Objects.requireNonNull(parsedRevision.revision(),
					"Only a revision parsed from an item path can be deferred.");
			deferredRevisions.add(parsedRevision);
			pathsByRevision.computeIfAbsent(revision, s -> ConcurrentHashMap.newKeySet()).add(path);
		}

		public Set<String> getRevisions() {
			// Returns an immutable snapshot, so later markDeferred calls do not change a set that
			// was already handed out.
			return Set.copyOf(pathsByRevision.keySet());
		}

		public boolean isDeferred(ArtifactStoreParsedRevisionIndex.ParsedRevision parsedRevision) {
			return deferredRevisions.contains(parsedRevision);
		}

		public Set<String> getPathsForRevision(String revision) {
			// An unknown revision yields an empty set rather than null.
			return Set.copyOf(pathsByRevision.getOrDefault(revision, Set.of()));
		}
	}
}
