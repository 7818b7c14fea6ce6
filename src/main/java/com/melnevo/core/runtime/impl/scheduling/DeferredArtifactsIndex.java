package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Keeps track of deferred change retriever scans that are waiting for a revision to be completed, and the paths that
 * are ready to be scanned afterwards.
 */
@NullMarked
@Index(name = DeferredArtifactsIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK },
		valueClasses = { DeferredArtifactsIndex.ChangeRetrieverScan.class })
public class DeferredArtifactsIndex extends IndexBase implements IProjectIndex {

	/** The index name. */
	protected static final String INDEX_NAME = "deferred-revisions";

	/**
	 * Maps each revision to the change retriever scans waiting for it. The map is maintained as a value index, meaning
	 * that the code always works only with loaded and stored copies of the deferred scans.
	 */
	private final ValueIndex<HashSet<ChangeRetrieverScan>> waitingScansByRevision;

	/** Maps each connector ID to the newly available paths that may be re-scanned for it. */
	private final ValueIndex<HashSet<String>> readyPathsByConnectorId;

	/**
	 * Maps the full name of each change retriever trigger to the completed revisions it was waiting for and has not
	 * processed yet.
	 */
	private final ValueIndex<HashSet<String>> readyRevisionsByChangeRetriever;

	/**
	 * Creates the index for the given store.
	 */
	public DeferredArtifactsIndex(IStore store) {
		super(store, false);

		// Both value indices share the one store but use separate partitions, so revision keys and
		// connector ID keys cannot collide.
		waitingScansByRevision = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "waiting"));
		readyPathsByConnectorId = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "ready"));
		readyRevisionsByChangeRetriever = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, "ready-revisions"));
	}

	/** Opens the index of the given project. */
	public static DeferredArtifactsIndex open(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(DeferredArtifactsIndex.class, projectId);
	}

	/**
	 * Returns the completed revisions the given change retriever was waiting for and has not processed yet (see
	 * {@link #removeReadyRevisions(TriggerId, Collection)}).
	 */
	public Set<String> getReadyRevisions(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever)
			throws StorageException {
		return computeLocked(INDEX_NAME, () -> loadReadyRevisions(changeRetriever));
	}

	/** Removes the given revisions from the ready revisions of the given change retriever (after processing them). */
	public void removeReadyRevisions(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever,
			Collection<String> revisions) throws StorageException {
		runLocked(INDEX_NAME, () -> {
			HashSet<String> readyRevisions = loadReadyRevisions(changeRetriever);
			if (!readyRevisions.removeAll(revisions)) {
				return;
			}
			if (readyRevisions.isEmpty()) {
				readyRevisionsByChangeRetriever.removeValue(changeRetriever.getFullName());
			} else {
				readyRevisionsByChangeRetriever.setValue(changeRetriever.getFullName(), readyRevisions);
			}
		});
	}

	/** Adds the given revision to the ready revisions of the given change retrievers. */
	private void addReadyRevision(String revision,
			Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> changeRetrievers) throws StorageException {
		for (TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever : changeRetrievers) {
			HashSet<String> readyRevisions = loadReadyRevisions(changeRetriever);
			if (readyRevisions.add(revision)) {
				readyRevisionsByChangeRetriever.setValue(changeRetriever.getFullName(), readyRevisions);
			}
		}
	}

	/** Loads (but does not write back) the ready revisions of the given change retriever. */
	private HashSet<String> loadReadyRevisions(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever)
			throws StorageException {
		return Objects.requireNonNullElseGet(readyRevisionsByChangeRetriever.getValue(changeRetriever.getFullName()),
				HashSet::new);
	}

	/** Registers a change retriever as waiting for every revision it yielded deferred paths for. */
	public void registerDeferredScans(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever,
			ArtifactPathsByRevision paths) throws StorageException {
		// All reads and writes run under the same index lock, so concurrent registrations for one
		// revision do not lose each other's scans in the load-modify-store cycle.
		runLocked(INDEX_NAME, () -> {
			for (String revision : paths.getRevisions()) {
				Set<String> revisionPaths = paths.getPathsForRevision(revision);
				registerDeferredScan(revision, new ChangeRetrieverScan(changeRetriever, revisionPaths));
			}
		});
	}

	/** Registers a single deferred scan for the given revision. */
	private void registerDeferredScan(String revision, ChangeRetrieverScan scan) throws StorageException {
		HashSet<ChangeRetrieverScan> scans = loadDeferredScans(revision);
		// Scans are records compared by retriever and paths, so registering an identical scan
		// again adds nothing.
		scans.add(scan);
		waitingScansByRevision.setValue(revision, scans);
	}

	/**
	 * Marks the revision as ready to be scanned, and returns the IDs of all change retrievers for which deferred scans
	 * have now finished and paths are ready to be consumed.
	 */
	public Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> completeRevision(String revision)
			throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			Set<ChangeRetrieverScan> scans = loadDeferredScans(revision);
			// An unknown or already completed revision yields no IDs and writes nothing.
			if (scans.isEmpty()) {
				return Collections.emptySet();
			}

			// The waiting entry is removed before paths are published, so each revision's scans
			// are released at most once.
			waitingScansByRevision.removeValue(revision);

			Map<String, Set<String>> pathsByConnectorId = groupPathsByConnectorId(scans);
			addNewPathsToReadyStore(pathsByConnectorId);
			Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> changeRetrievers = extractChangeRetrieverIds(scans);
			addReadyRevision(revision, changeRetrievers);
			return changeRetrievers;
		});
	}

	private static Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> extractChangeRetrieverIds(
			Set<ChangeRetrieverScan> scans) {
		return CollectionUtils.mapToSet(scans, ChangeRetrieverScan::changeRetriever);
	}

	private static Map<String, Set<String>> groupPathsByConnectorId(Set<ChangeRetrieverScan> scans) {
		return scans.stream().collect(
				Collectors.groupingBy(scan -> scan.changeRetriever().getConnectorId().orElseThrow(),
						Collectors.flatMapping(scan -> scan.paths().stream(), Collectors.toCollection(HashSet::new))));
	}

	/** Returns the entire map of all outstanding deferred scans by revision. */
	public SetMap<String, ChangeRetrieverScan> getAllWaitingScans() throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			SetMap<String, ChangeRetrieverScan> result = new SetMap<>();
			for (String revision : waitingScansByRevision.getAllKeys()) {
				result.addAll(revision, loadDeferredScans(revision));
			}
			return result;
		});
	}

	/** Returns the entire map of all outstanding paths by connector ID. */
	public SetMap<String, String> getAllReadyPaths() throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			SetMap<String, String> result = new SetMap<>();
			for (String connectorId : readyPathsByConnectorId.getAllKeys()) {
				result.addAll(connectorId, loadReadyPaths(connectorId));
			}
			return result;
		});
	}

	/** Returns the set of paths to scan for the given connector, and removes them, if it is not empty. */
	public Set<String> getAndClearReadyPaths(String connectorId) throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			Set<String> readyPaths = loadReadyPaths(connectorId);
			// Removing only when non-empty avoids a needless write; the caller receives the paths
			// and becomes responsible for scanning them.
			if (!readyPaths.isEmpty()) {
				readyPathsByConnectorId.removeValue(connectorId);
			}
			return readyPaths;
		});
	}

	/** Adds a new set of paths to the store of paths that are newly ready to be scanned, for each connector. */
	private void addNewPathsToReadyStore(Map<String, Set<String>> pathsByConnectorId) throws StorageException {
		// New paths are merged with those already ready, so paths from earlier completed revisions
		// that were not yet consumed are kept.
		PairList<String, HashSet<String>> pathsToWrite = new PairList<>();
		for (Map.Entry<String, Set<String>> pathByConnectorId : pathsByConnectorId.entrySet()) {
			String connectorId = pathByConnectorId.getKey();
			HashSet<String> paths = new HashSet<>(pathByConnectorId.getValue());
			paths.addAll(loadReadyPaths(connectorId));
			pathsToWrite.add(connectorId, paths);
		}
		// All connectors are written in one batch after merging.
		readyPathsByConnectorId.setValues(pathsToWrite);
	}

	/** Function to load, but not write back, deferred scans. */
	private HashSet<ChangeRetrieverScan> loadDeferredScans(String revision) throws StorageException {
		// A missing entry becomes a fresh empty set, so callers may mutate the result without a
		// null check; changes persist only through an explicit setValue.
		return Objects.requireNonNullElseGet(waitingScansByRevision.getValue(revision), HashSet::new);
	}

	/** Function to load ready paths. */
	private HashSet<String> loadReadyPaths(String connectorId) throws StorageException {
		return Objects.requireNonNullElseGet(readyPathsByConnectorId.getValue(connectorId), HashSet::new);
	}

	/** A change retriever scan for the given change retriever on the given paths. */
	@IndexValueClass
	public record ChangeRetrieverScan(
			TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever,
			Set<String> paths) implements Serializable {

		/**
		 * Changing this breaks deserialization of scans already stored in the index.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a scan for the change retriever and paths. This makes a defensive copy of the passed paths.
		 */
		public ChangeRetrieverScan(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever,
				Set<String> paths) {
			this.changeRetriever = changeRetriever;
			// The copy keeps the stored record independent of later changes to the caller's set
			// and guarantees a HashSet, which is Serializable.
			this.paths = new HashSet<>(paths);
		}
	}
}
