package com.melnevo.index.precommit;

import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Bi-directional mapping between VCS revisions that are ready for pre-commit analysis and their corresponding commit
 * descriptors in the repository.
 */
@NullMarked
@Index(name = EligibleBaseRevisionsIndex.INDEX_NAME, valueClasses = byte[].class, options = EStorageOption.COMMIT_ISOLATED)
public class EligibleBaseRevisionsIndex implements IProjectIndex, IBranchTimestampRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "eligible-base-revisions";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Serializer for {@link CommitDescriptor}s. */
	private static final ICommitDescriptorSerializer DESCRIPTOR_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;

	/**
	 * Maps serialized descriptors to revisions; scanned by descriptor range during rollback, so
	 * entries of one branch sort together by timestamp.
	 */
	private final IStore descriptorToRevisionStore;

	/**
	 * Reverse mapping used by getEligibleDescriptor; kept in step with descriptorToRevisionStore so each pair
	 * is written and removed from both.
	 */
	private final IStore revisionToDescriptorStore;

	/**
	 * Both stores share one underlying store, separated by the "descriptor" and "revision"
	 * partition prefixes.
	 */
	public EligibleBaseRevisionsIndex(IStore store) {
		descriptorToRevisionStore = new DelegatingPartitionStore(store, "descriptor");
		revisionToDescriptorStore = new DelegatingPartitionStore(store, "revision");
	}

	/**
	 * Marks the {@link CommitDescriptor} for the respective revision as eligible as a base commit for pre-commit
	 * analysis.
	 *
	 * @param revision   The {@link String} revision of the (VCS) origin commit.
	 * @param descriptor The {@link CommitDescriptor} of the (partition) target commit.
	 */
	public void markEligible(String revision, CommitDescriptor descriptor) throws StorageException {
		byte[] serializedRevision = StringUtils.stringToBytes(revision);
		byte[] serializedDescriptor = DESCRIPTOR_SERIALIZER.serialize(descriptor);
		// Both directions are written so that lookups by revision and rollbacks by descriptor see
		// the same pairs; re-marking a revision overwrites its earlier reverse entry but leaves
		// the old descriptor entry in place.
		descriptorToRevisionStore.put(serializedDescriptor, serializedRevision);
		revisionToDescriptorStore.put(serializedRevision, serializedDescriptor);
		LOGGER.info("Revision {} (descriptor {}) marked eligible as base commit "
				+ "for pre-commit analysis", revision, descriptor);
	}

	/**
	 * Returns the corresponding {@link CommitDescriptor} if the <code>revision</code> is eligible as a base commit for
	 * pre-commit analysis, otherwise returns {@link Optional#empty()}.
	 */
	public Optional<CommitDescriptor> getEligibleDescriptor(String revision) throws StorageException {
		// Revisions are compared as exact byte strings, so a hint that differs in case or length
		// from the stored revision is not found.
		byte[] serializedDescriptor = revisionToDescriptorStore.get(StringUtils.stringToBytes(revision));
		if (serializedDescriptor == null) {
			return Optional.empty();
		}
		return Optional.of(DESCRIPTOR_SERIALIZER.deserialize(serializedDescriptor));
	}

	@Override
	public void performRollback(Map<String, Long> rollbackTargets, UUID rollbackId) throws StorageException {
		for (Map.Entry<String, Long> rollbackTarget : rollbackTargets.entrySet()) {
			String targetBranch = rollbackTarget.getKey();
			long targetTimestamp = rollbackTarget.getValue();
			// The scan starts one millisecond after the target, so the entry at exactly the
			// rollback timestamp is kept.
			CommitDescriptor firstCommitAfterTarget = new CommitDescriptor(targetBranch, targetTimestamp + 1);
			// Long.MAX_VALUE plus the prefix end key makes the range cover every later timestamp
			// on the branch.
			CommitDescriptor lastCommit = new CommitDescriptor(targetBranch, Long.MAX_VALUE);
			descriptorToRevisionStore.scan(DESCRIPTOR_SERIALIZER.serialize(firstCommitAfterTarget), StorageUtils.generatePrefixEndKey(DESCRIPTOR_SERIALIZER.serialize(lastCommit)),
					this::removeEntriesFromStore);
			// The supplier defers building the descriptor until info logging is enabled.
			LOGGER.info("Rolled back revisions (up to descriptor {}) eligible as base commit for pre-commit analysis",
					() -> new CommitDescriptor(targetBranch, targetTimestamp));
		}
	}

	/**
	 * Scan callback; the StorageException is wrapped because the callback cannot throw checked
	 * exceptions, so a failed removal aborts the rollback with a RuntimeException.
	 */
	private void removeEntriesFromStore(byte[] descriptor, byte @Nullable [] revision) {
		try {
			descriptorToRevisionStore.remove(descriptor);
			// A null value leaves nothing to remove from the reverse store; the descriptor entry
			// is still removed.
			if (revision != null) {
				revisionToDescriptorStore.remove(revision);
			}
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
	}
}
