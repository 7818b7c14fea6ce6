/*
 * Rebuilds a branched store of external analysis results as per-commit result and commit stores.
 * First, a scan of commit entries builds a graph of the commits that have commit info, and their
 * commit info is copied to the output. Next, each root's tree is walked breadth-first while a
 * per-partition path-to-reference view is carried along, and every commit's full view is written
 * out while each reference is counted. Last, only values with a positive count are copied, and
 * then the counts are written. The value and count steps depend on the map filled by the graph
 * copy, so `migrate` must run the steps in this order.
 */
package com.melnevo.core.migration.migrators;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Migrates snapshot external analysis results into commit isolated external
 * analysis results stores.
 */
@ThreadSafe
public class MigrateVersion215CommitIsolatedExternalAnalysisResults implements IBatchStorageMigrator {

	/**
	 * Joined after the one-letter store names below, so every migrated key starts with a name plus
	 * this separator.
	 */
	private static final byte[] SEPARATOR_BYTES = StringUtils.stringToBytes("$%$");

	/**
	 * In the input, per-commit entries are keyed as commit key, this separator, then a suffix:
	 * either the legacy commit-info key or a partition prefix plus a path.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_COMMIT_KEY_SEPARATOR = StringUtils.stringToBytes("#-#");

	/**
	 * Keys under this prefix are commit entries; the rest of the key is the commit key, and the
	 * value is an LZ4-compressed serialized commit info holding the parent.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#COMMIT#-#");

	/**
	 * Keys under this prefix hold values; the rest of the key is the uncompressed reference hash,
	 * and the value is stored compressed.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_DATA_KEY_PREFIX = StringUtils.stringToBytes("#-#DATA#-#");

	/**
	 * Stored values are compared byte-for-byte with this compressed marker, so an entry counts as
	 * deleted only when its raw bytes are exactly this.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_COMPRESSED_TOMB_STONE_MARKER = LZ4Utils
			.compress(new byte[] { (byte) 0xFF });

	private static final byte @NonNull [] LEGACY_INDEX_COMMIT_INFO_KEY = StringUtils.stringToBytes("#-#commit#-#");
	/**
	 * Ends the partition name in `Node.inputPrefix`, so that a scan for one partition does not
	 * match another partition whose name only starts with it.
	 */
	private static final byte @NonNull [] LEGACY_INDEX_PARTITION_SEPARATOR = StringUtils.stringToBytes("##");

	private static final byte @NonNull [] MIGRATED_INDEX_COMMIT_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("c"), SEPARATOR_BYTES);

	/**
	 * The result and reference prefixes have equal bytes; reference keys therefore begin with "r"
	 * plus separator twice, while value and count keys begin with it once.
	 */
	private static final byte @NonNull [] MIGRATED_INDEX_RESULT_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("r"), SEPARATOR_BYTES);

	private static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_REFERENCE_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("r"), SEPARATOR_BYTES);
	private static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_VALUE_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("v"), SEPARATOR_BYTES);
	private static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_REFERENCE_COUNT_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("u"), SEPARATOR_BYTES);

	/**
	 * Builds the graph, then copies per-commit views and fills the reference counts, copies the
	 * referenced values, and finally writes the counts.
	 */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// extract commit graph
		SimpleCommitGraph commitGraph = extractCommitGraph(input, output);

		// copy value references per commit
		Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount = copyGraph(input, output, commitGraph);

		// copy values
		copyUsedValues(input, output, compressedReferenceCount);

		// copy reference counts
		writeReferenceCounts(output, compressedReferenceCount);
	}

	private static SimpleCommitGraph extractCommitGraph(IStore input,
														IStore output) throws StorageException {
		// The callback copies commit info to the output while it scans, so this step already
		// writes data.
		CommitGraphBuildingCallback callback = new CommitGraphBuildingCallback(input, output);
		input.scan(BRANCHED_STORE_COMMIT_KEY_PREFIX, callback);
		return callback.getGraph();
	}

	private static @Nullable UnsafeByteArrayWrapper extractParent(byte[] data) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(data);
			SerializedClass commitInfoClass = entityPool
					.findClass("org.solmerio.engine.persistence.store.branched.BranchCommitInfo");
			SerializedObject commitInfoObject = Iterables
					.getOnlyElement(entityPool.getEntities(commitInfoClass));
			// A null field or handle 0 means the commit has no parent; any other integer handle
			// points to a serialized byte array that is copied one element at a time into a new
			// key.
			return switch (commitInfoObject.getFieldValue("parentCommitName")) {
				case null -> null;
				case Integer handle when handle.intValue() == 0 -> null;
				case Integer handle -> {
					SerializedArrayObject entity = entityPool.getEntity(handle, SerializedArrayObject.class);
					byte[] res = new byte[entity.size()];
					for (int i = 0; i < entity.size(); i++) {
						res[i] = (Byte) entity.getValue(i);
					}
					yield new UnsafeByteArrayWrapper(res);
				}
				case Object fieldType -> throw new UnsupportedOperationException("Unknown field type: " + fieldType.getClass());
			};
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Reads the partition name from the single `ExternalAnalysisCommitInfo` entity; the field may
	 * be a handle to a string entity, a plain string or a string object, and a null field throws.
	 */
	private static String extractPartition(byte[] data) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(data);
			SerializedClass commitInfoClass = entityPool
					.findClass("com.melnevo.index.external.ExternalAnalysisCommitInfo");
			SerializedObject commitInfoObject = entityPool.getEntities(commitInfoClass).stream()
					.collect(CollectionUtils.toOnlyElement());
			return switch (commitInfoObject.getFieldValue("partition")) {
				case null -> throw new NullPointerException();
				case Integer handle -> entityPool.getEntity(handle, SerializedStringObject.class).getValue();
				case String partition -> partition;
				case SerializedStringObject partition -> partition.getValue();
				case Object fieldType -> throw new UnsupportedOperationException("Unknown field type: " + fieldType.getClass());
			};
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private static Map<UnsafeByteArrayWrapper, Integer> copyGraph(IStore input, IStore output,
																  SimpleCommitGraph graph) throws StorageException {
		// One count map is shared by all roots, so a reference used in several trees is summed
		// across all of them.
		Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount = new HashMap<>();
		for (SimpleCommitGraph.Node root : graph.roots) {
			copyTree(input, output, root, compressedReferenceCount);
		}
		return compressedReferenceCount;
	}

	private static void copyTree(IStore input, IStore output, SimpleCommitGraph.Node root,
										 Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount)
			throws StorageException {
		// Each state owns its own partition-to-view maps, so processing one node never changes the
		// view of a sibling still in the queue.
		record State(SimpleCommitGraph.Node node, Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition){}
		Queue<State> open = new LinkedList<>();
		open.add(new State(root, new HashMap<>()));
		while (!open.isEmpty()) {
			State state = open.remove();
			SimpleCommitGraph.Node node = state.node;
			Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition = state.referencesPerPartition;
			// The view is taken from the state's map, so changes made by `copyNode` are present
			// when the successors' copies are made below. A partition first seen at this node
			// starts empty; for example, root A in partition p, child B in q and grandchild C in p
			// leave B's q view empty, while C inherits A's p view.
			Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> existingReferences = referencesPerPartition.computeIfAbsent(node.partition,
					s -> new HashMap<>());
			// copy path entries for current partition
			copyNode(input, output, node, compressedReferenceCount, existingReferences);
			// collect successors
			for (SimpleCommitGraph.Node successor : node.successors) {
				// Each successor gets its own copy of the path maps, so sibling branches never see
				// each other's updates. Sharing one map would leak files added on one branch into
				// the other. Copying every partition's view keeps other partitions' views as inherited.
				Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> successorMap = new HashMap<>();
				// Only the inner maps are copied; the wrapper keys and values are shared, which
				// works because neither is ever changed after creation.
				referencesPerPartition.forEach((partition, references) -> successorMap.put(partition, new HashMap<>(references)));
				open.add(new State(successor, successorMap));
			}
		}
	}

	private static void copyNode(IStore input, IStore output, SimpleCommitGraph.Node node,
								 Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount,
								 Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> existingCompressedValueReferences
	) throws StorageException {
		// apply updates for commit
		byte[] prefix = node.inputPrefix();
		// Keys under the prefix end in the file path, which becomes the map key; a tombstone
		// removes the path from the view, and any other value replaces the path's reference.
		input.scan(prefix, (key, compressedValueReference) -> {
			UnsafeByteArrayWrapper pathPart = new UnsafeByteArrayWrapper(ByteArrayUtils.removePrefix(prefix, key));
			if (isTombStone(compressedValueReference)) {
				// remove file from partition view
				existingCompressedValueReferences.remove(pathPart);
			} else {
				// add file to partition view
				existingCompressedValueReferences.put(pathPart, new UnsafeByteArrayWrapper(compressedValueReference));
			}
		});

		// write updates to output store
		for (Map.Entry<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> e : existingCompressedValueReferences.entrySet()) {
			UnsafeByteArrayWrapper path = e.getKey();
			UnsafeByteArrayWrapper compressedValueReference = e.getValue();
			writeValueReference(node.commitKey, path.bytes, compressedValueReference.bytes, output);
			compressedReferenceCount.merge(compressedValueReference, 1, Integer::sum);
		}
	}

	private static void writeValueReference(byte[] commitPrefix, byte[] key, byte[] referenceHash,
											IStore output) throws StorageException {
		// Key layout: result prefix, reference prefix, commit key, then path; the value stays the
		// compressed reference, just as in the input.
		byte[] referenceKey = ByteArrayUtils.concat(
				MIGRATED_INDEX_RESULT_STORE_PREFIX,
				VALUE_DEDUPLICATING_STORE_REFERENCE_STORE_PREFIX,
				commitPrefix,
				key);
		output.put(referenceKey, referenceHash);
	}

	private static void copyUsedValues(IStore input, IStore output,
									   Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount)
			throws StorageException {
		var callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] compressedValue) throws StorageException {
				// Data keys hold the uncompressed hash, while the counts are keyed by the
				// compressed references read from commit entries, so the hash is compressed before
				// the lookup.
				byte[] uncompressedReferenceHash = ByteArrayUtils.removePrefix(BRANCHED_STORE_DATA_KEY_PREFIX, key);
				UnsafeByteArrayWrapper compressedReferenceHash = new UnsafeByteArrayWrapper(
						LZ4Utils.compress(uncompressedReferenceHash));
				// Values that no written commit view refers to are skipped, including values that
				// only deleted or unreachable entries point to.
				if (compressedReferenceCount.getOrDefault(compressedReferenceHash, 0) > 0) {
					writeValue(compressedValue, uncompressedReferenceHash, output);
				}
			}
		};
		input.scan(BRANCHED_STORE_DATA_KEY_PREFIX, callback);
		// The scan callback stores thrown exceptions instead of throwing them, and this call
		// rethrows them once the scan ends.
		callback.throwCaughtException();
	}

	private static void writeValue(byte[] compressedValue, byte[] uncompressedReferenceHash,
								   IStore output) throws StorageException {
		// Keyed by the uncompressed hash, so it matches the count keys written in
		// `writeReferenceCounts`, which decompress the counted reference.
		byte[] valueKey = ByteArrayUtils.concat(MIGRATED_INDEX_RESULT_STORE_PREFIX,
				VALUE_DEDUPLICATING_STORE_VALUE_STORE_PREFIX, uncompressedReferenceHash);
		// already compressed -> no LZ4 compression
		output.put(valueKey, compressedValue);
	}

	private static void writeReferenceCounts(IStore output,
											 Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount
											 ) throws StorageException {
		for (Map.Entry<UnsafeByteArrayWrapper, Integer> entry : compressedReferenceCount.entrySet()) {
			byte[] referenceCountKey = ByteArrayUtils.concat(MIGRATED_INDEX_RESULT_STORE_PREFIX,
					VALUE_DEDUPLICATING_STORE_REFERENCE_COUNT_STORE_PREFIX,
					LZ4Utils.decompress(entry.getKey().bytes));
			// Each count is stored as the byte form of an int, LZ4-compressed like the other
			// values.
			output.put(referenceCountKey,
					LZ4Utils.compress(ByteArrayUtils.intToByteArray(entry.getValue())));
		}
	}

	private static boolean isTombStone(byte[] compressedValue) {
		return Arrays.equals(compressedValue, BRANCHED_STORE_COMPRESSED_TOMB_STONE_MARKER);
	}

	/**
	 * Holds only commits with commit info; a commit whose direct parents lack it is linked to its
	 * nearest ancestor that has it.
	 */
	private static class SimpleCommitGraph {
		private static class Node {
			final byte[] commitKey;
			final String partition;
			final Set<Node> successors = new HashSet<>();

			public Node(UnsafeByteArrayWrapper commitKey, String partition) {
				this.commitKey = commitKey.bytes;
				this.partition = partition;
			}

			/**
			 * Commit key, separator, partition name and partition separator, so a scan returns
			 * only this commit's entries in this node's partition.
			 */
			public byte[] inputPrefix() {
				return ByteArrayUtils.concat(commitKey, BRANCHED_STORE_COMMIT_KEY_SEPARATOR,
						StringUtils.stringToBytes(partition), LEGACY_INDEX_PARTITION_SEPARATOR);
			}
		}

		/** Nodes that do not have any parents. */
		final Set<Node> roots = new HashSet<>();
	}

	/**
	 * Record equality for an array component would compare references, so `equals` and `hashCode`
	 * are overridden to use the contents, which lets the wrapper serve as a map key. The array is
	 * held as given, so changing it after insertion would break map lookups.
	 */
	private record UnsafeByteArrayWrapper(byte[] bytes) {
		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof UnsafeByteArrayWrapper(byte[] otherBytes)
					&& Objects.deepEquals(bytes, otherBytes));
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public String toString() {
			return StringUtils.encodeAsHex(bytes);
		}
	}

	@ThreadSafe
	private static class CommitGraphBuildingCallback extends ExceptionHandlingKeyValueCallbackBase {
		private final IStore input;
		private final IStore output;

		private record Node(
				UnsafeByteArrayWrapper key,
				@Nullable UnsafeByteArrayWrapper parent,
				@Nullable String partition) {
			private Node {
				Objects.requireNonNull(key, "key");
			}

			public boolean isIncomplete() {
				return partition == null;
			}
		}

		private final Map<UnsafeByteArrayWrapper, Node> nodes = new HashMap<>();

		public CommitGraphBuildingCallback(IStore input, IStore output) {
			this.input = input;
			this.output = output;
		}

		@Override
		protected void callbackWithException(byte[] key, byte[] compressedValue) throws StorageException {
			UnsafeByteArrayWrapper commitKey = new UnsafeByteArrayWrapper(
					ByteArrayUtils.removePrefix(BRANCHED_STORE_COMMIT_KEY_PREFIX, key));
			UnsafeByteArrayWrapper parentCommitKey = extractParent(LZ4Utils.decompress(compressedValue));
			byte[] compressedCommitInfoReference =
					input.get(ByteArrayUtils.concat(commitKey.bytes, BRANCHED_STORE_COMMIT_KEY_SEPARATOR,
							LEGACY_INDEX_COMMIT_INFO_KEY));
			if (compressedCommitInfoReference == null || isTombStone(compressedCommitInfoReference)) {
				addNode(new Node(commitKey, parentCommitKey, null));
				return;
			}
			byte[] compressedCommitInfo = input.get(ByteArrayUtils.concat(BRANCHED_STORE_DATA_KEY_PREFIX,
					LZ4Utils.decompress(compressedCommitInfoReference)));
			if (compressedCommitInfo == null) {
				// A reference that points to no stored data stops the migration instead of
				// producing a commit without a partition.
				throw new IllegalStateException("No data stored for reference");
			}
			String partition = extractPartition(LZ4Utils.decompress(compressedCommitInfo));
			addNode(new Node(commitKey, parentCommitKey, partition));
			// The commit info is written exactly as stored, still compressed.
			output.put(ByteArrayUtils.concat(MIGRATED_INDEX_COMMIT_STORE_PREFIX, commitKey.bytes),
					compressedCommitInfo);
		}

		private void addNode(Node node) {
			// A commit key seen twice aborts the scan with an exception that names both nodes.
			Node existing = nodes.putIfAbsent(node.key, node);
			if (existing != null) {
				throw new IllegalStateException("Duplicate nodes for key %s: %s and %s".formatted(node.key, node, existing));
			}
		}

		public SimpleCommitGraph getGraph() throws StorageException {
			// Must be called after the scan so that errors caught during it surface before a graph
			// is built from partial data.
			throwCaughtException();
			return new GraphExtractor(nodes).generate();
		}

		private static class GraphExtractor {
			private final SimpleCommitGraph graph = new SimpleCommitGraph();
			private final Map<UnsafeByteArrayWrapper, SimpleCommitGraph.Node> createdNodes = new HashMap<>();
			private final Map<UnsafeByteArrayWrapper, Node> detectedNodes;

			public GraphExtractor(Map<UnsafeByteArrayWrapper, Node> detectedNodes) {
				this.detectedNodes = detectedNodes;
			}

			public SimpleCommitGraph generate() {
				for (Node node : detectedNodes.values()) {
					addWithAncestors(node);
				}
				return graph;
			}

			/**
			 * Walks from the node up through its parents, creating graph nodes for complete
			 * commits and linking each one to the last created child. The walk stops at the first
			 * commit already created and attaches the pending child there. Example: C (complete)
			 * with parent B (incomplete) with parent A (complete, no parent) gives A → C with A as
			 * root; a later call for B finds A already created and adds nothing.
			 */
			private void addWithAncestors(Node node) {
				SimpleCommitGraph.Node pendingChild = null;
				Node current = node;
				while (current != null) {
					SimpleCommitGraph.Node existing = createdNodes.get(current.key());
					if (existing != null) {
						if (pendingChild != null) {
							existing.successors.add(pendingChild);
						}
						return;
					}
					// Incomplete nodes do not have data; they are skipped in favour of the next
					// nearest complete parent.
					if (!current.isIncomplete()) {
						SimpleCommitGraph.Node created = new SimpleCommitGraph.Node(current.key(), current.partition());
						createdNodes.put(current.key, created);
						if (pendingChild != null) {
							created.successors.add(pendingChild);
						}
						pendingChild = created;
					}
					current = findParent(current);
				}
				// The chain reached a commit with no parent, or only incomplete ancestors above
				// the last created node.
				if (pendingChild != null) {
					graph.roots.add(pendingChild);
				}
			}

			private @Nullable Node findParent(Node node) {
				if (node.parent() == null) {
					return null;
				}
				Node parentNode = detectedNodes.get(node.parent());
				if (parentNode == null) {
					// Every parent named by a commit must itself be among the scanned commits;
					// otherwise the build fails.
					throw new IllegalStateException("Parent of node (%s) does not exist".formatted(node));
				}
				return parentNode;
			}
		}
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V215;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

}
