package com.melnevo.index.resource.reparsing_dependency;

import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stores, per commit, the uniform paths of files that potentially need to be reparsed, either because their tokens
 * might have changed or because their include tree contains a changed file.
 */
@Index(name = ReparseRequiredIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED}, valueClasses = String.class)
public class ReparseRequiredIndex extends IndexBase implements IBranchTimestampRollbackableIndex, IProjectIndex {

	public static final String INDEX_NAME = "reparsing-required";

	// The branch-and-timestamp serializer lets performRollback get the branch and timestamp back
	// from a key prefix.
	private static final ICommitDescriptorSerializer.BranchTimestamp COMMIT_DESCRIPTOR_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;

	public ReparseRequiredIndex(IStore store) {
		super(store);
	}

	private enum EStorageKeyPrefix {
		/**
		 * The tokens of the file might have changed. This only indicates the possibility of a change.
		 */
		POTENTIAL_TOKEN_CHANGE((byte) 1),

		/**
		 * The file transitively includes a file whose tokens might have changed.
		 */
		CHANGED_INCLUDE_TREE((byte) 2);

		private final byte[] byteValue;

		EStorageKeyPrefix(byte prefix) {
			byteValue = new byte[]{prefix};
		}
	}

	/**
	 * Stores the paths of files that potentially need to be reparsed in the given commit.
	 *
	 * @param pathsWithPotentialTokenChange Paths of files whose tokens might have changed.
	 * @param pathsIncludingChangedFiles    Paths of files that transitively include a potentially changed file.
	 */
	public void storeAdditionalUniformPathsForReparsing(
			CommitDescriptor commit,
			Set<String> pathsWithPotentialTokenChange,
			Set<String> pathsIncludingChangedFiles
	) throws StorageException {
		byte[] commitRepresentation = COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit);
		PairList<byte[], byte[]> newEntries = new PairList<>();

		for (String uniformPath : pathsWithPotentialTokenChange) {
			// Values are empty; each entry carries its meaning only in its key. Storing the same
			// path twice for a commit overwrites the entry, so duplicates collapse.
			newEntries.add(buildKey(commitRepresentation, EStorageKeyPrefix.POTENTIAL_TOKEN_CHANGE, uniformPath),
					new byte[0]);
		}

		for (String uniformPath : pathsIncludingChangedFiles) {
			newEntries.add(buildKey(commitRepresentation, EStorageKeyPrefix.CHANGED_INCLUDE_TREE, uniformPath),
					new byte[0]);
		}

		store.put(newEntries);
	}

	/**
	 * Builds the store key for an uniform path in a commit.
	 */
	private static byte[] buildKey(byte[] commitRepresentation, EStorageKeyPrefix prefix, String uniformPath) {
		// The length prefix lets readers find where the variable-length commit ends and the type
		// byte begins. A type byte of 1 or 2 separates the two path kinds under the same commit.
		byte[] commitRepresentationLength = ByteArrayUtils.intToByteArray(commitRepresentation.length);
		// | commit length | commit | prefix | uniformPath |
		return ByteArrayUtils.concat(commitRepresentationLength, commitRepresentation, prefix.byteValue,
				StringUtils.stringToBytes(uniformPath)
		);
	}

	/**
	 * Loads the paths of files stored as potentially having token changes in the given commit.
	 *
	 * @param commit the commit for which the paths should be loaded
	 * @return the paths of files whose tokens might have changed
	 */
	public List<String> getAdditionalReparsingRequiredPaths(CommitDescriptor commit) throws StorageException {
		byte[] commitRepresentation = COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit);
		byte[] commitRepresentationLength = ByteArrayUtils.intToByteArray(commitRepresentation.length);

		// | commit length | commit | prefix |
		byte[] keyPrefix = ByteArrayUtils.concat(commitRepresentationLength, commitRepresentation,
				EStorageKeyPrefix.POTENTIAL_TOKEN_CHANGE.byteValue);
		// A prefix scan only works because the length-prefixed commit plus the type byte makes the
		// prefix unique to one commit and one kind. An unknown commit gives an empty list.
		return loadUniformPathsWithKeyPrefix(keyPrefix);
	}

	/**
	 * Loads the paths of files stored as transitively including a potentially changed file in the given commit.
	 *
	 * @param commit the commit for which the paths should be loaded
	 * @return the paths that potentially transitively include any changed file
	 * @throws StorageException if something goes wrong when loading the paths
	 */
	public List<String> getPathsWithChangeInIncludeTree(CommitDescriptor commit) throws StorageException {
		byte[] commitRepresentation = COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit);
		byte[] commitRepresentationLength = ByteArrayUtils.intToByteArray(commitRepresentation.length);

		// | commit length | commit | prefix |
		byte[] keyPrefix = ByteArrayUtils.concat(commitRepresentationLength, commitRepresentation,
				EStorageKeyPrefix.CHANGED_INCLUDE_TREE.byteValue);
		return loadUniformPathsWithKeyPrefix(keyPrefix);
	}

	private @NonNull List<String> loadUniformPathsWithKeyPrefix(byte[] keyPrefix) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(keyPrefix);
		List<String> uniformPaths = new ArrayList<>();
		for (byte[] key : entries.getFirstList()) {
			// The path runs to the end of the key, so pathLength is simply the remainder, and the
			// copy's end is key.length.
			int pathLength = key.length - keyPrefix.length;
			uniformPaths.add(StringUtils.bytesToString(
					Arrays.copyOfRange(key, keyPrefix.length, keyPrefix.length + pathLength)
			));
		}
		return uniformPaths;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// An empty map would name no branch, so nothing can be rolled back.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		// collect all keys that begin with one of the rollback branches; we know that all keys we're going
		// to delete must be on one of these branches
		List<byte[]> prefixesForRollbackBranches = new ArrayList<>(timestampByBranch.size());
		// Every key starts with the commit length field, which buildKey puts before the serialized
		// commit, so each branch-only prefix is preceded by the length of that branch's commits.
		ISerializer<String, byte[]> branchOnlySerializer = COMMIT_DESCRIPTOR_SERIALIZER.branchOnlyPrefixSerializer();
		for (String branchName : timestampByBranch.keySet()) {
			int commitLength = COMMIT_DESCRIPTOR_SERIALIZER.serialize(new CommitDescriptor(branchName, 0)).length;
			prefixesForRollbackBranches.add(ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(commitLength),
					branchOnlySerializer.serialize(branchName)));
		}

		List<byte[]> allKeysOnRollbackBranches = new ArrayList<>();
		store.scanKeys(prefixesForRollbackBranches, new KeyCollectingCallback(allKeysOnRollbackBranches));

		List<byte[]> invalidKeys = new ArrayList<>();
		for (byte[] key : allKeysOnRollbackBranches) {
			CommitDescriptor commit = extractCommitFromKey(key);

			// if we have a passed timestamp for our given branch, check if the current key
			// is from a commit that has been rolled back, in which case we want to delete it
			Long newestValidTimestampForBranch = timestampByBranch.get(commit.getBranchName());

			// A key is removed only if it is strictly newer than the valid timestamp; entries at
			// exactly that timestamp are kept. Keys whose branch is missing from the map are left
			// alone.
			if (newestValidTimestampForBranch != null && commit.getTimestamp() > newestValidTimestampForBranch) {
				invalidKeys.add(key);
			}
		}

		store.remove(invalidKeys);
	}

	private static CommitDescriptor extractCommitFromKey(byte[] key) {
		// The first Integer.BYTES bytes hold the commit length written by buildKey; the commit
		// occupies the bytes from there to length plus Integer.BYTES.
		int commitDescriptorBytesLength = ByteArrayUtils.readIntFromStartOfArray(key);
		return COMMIT_DESCRIPTOR_SERIALIZER.deserialize(
				Arrays.copyOfRange(key, Integer.BYTES, commitDescriptorBytesLength + Integer.BYTES)
		);
	}

	/**
	 * Computes for each commit the set of files that transitively include a potentially changed file but whose own
	 * tokens are not marked as potentially changed.
	 */
	public Map<CommitDescriptor, Set<String>> computeFilesThatDontNeedToBeReparsed() throws StorageException {
		Set<String> errorMessage = ConcurrentHashMap.newKeySet();
		Map<CommitDescriptor, Set<String>> filesWithPotentialTokenChange = new ConcurrentHashMap<>();
		Map<CommitDescriptor, Set<String>> filesWithPotentialIncludeTreeChange = new ConcurrentHashMap<>();
		// The callback may run on several threads, so the collections it writes to are concurrent.
		store.scan(new byte[0], new @ThreadSafe IKeyValueCallback() {
			@Override
			public void callback(byte[] key, byte @Nullable [] value) {
				int commitDescriptorBytesLength = ByteArrayUtils.readIntFromStartOfArray(key);
				int offset = Integer.BYTES + commitDescriptorBytesLength;
				CommitDescriptor commit =
						COMMIT_DESCRIPTOR_SERIALIZER.deserialize(Arrays.copyOfRange(key, Integer.BYTES, offset));

				byte storageKeyPrefix = key[offset];
				offset++;

				if (storageKeyPrefix == EStorageKeyPrefix.POTENTIAL_TOKEN_CHANGE.byteValue[0]) {
					filesWithPotentialTokenChange.computeIfAbsent(commit, k -> ConcurrentHashMap.newKeySet())
							.add(StringUtils.bytesToString(Arrays.copyOfRange(key, offset, key.length)));
				} else if (storageKeyPrefix == EStorageKeyPrefix.CHANGED_INCLUDE_TREE.byteValue[0]) {
					filesWithPotentialIncludeTreeChange.computeIfAbsent(commit, k -> ConcurrentHashMap.newKeySet())
							.add(StringUtils.bytesToString(Arrays.copyOfRange(key, offset, key.length)));
				} else if (errorMessage.isEmpty()) {
					errorMessage.add("Commit %s: Found index entry with invalid storage key prefix %s"
							.formatted(commit, storageKeyPrefix));
				}
			}
		});

		if (!errorMessage.isEmpty()) {
			throw new StorageException(errorMessage.stream().findAny().get());
		}

		Map<CommitDescriptor, Set<String>> result = new HashMap<>();
		// Only commits that have include-tree entries appear in the result. A commit with token
		// changes only is absent, not mapped to an empty set.
		for (Map.Entry<CommitDescriptor, Set<String>> entry : filesWithPotentialIncludeTreeChange.entrySet()) {
			CommitDescriptor commit = entry.getKey();
			Set<String> pathsIncludingChangedFiles = entry.getValue();
			Set<String> pathsWithPotentialTokenChange =
					filesWithPotentialTokenChange.getOrDefault(commit, new HashSet<>());
			// Files that also have their own tokens marked are removed, since the token-change
			// path already triggers their reparse.
			result.put(commit, CollectionUtils.differenceSet(pathsIncludingChangedFiles, pathsWithPotentialTokenChange));
		}
		return result;
	}
}
