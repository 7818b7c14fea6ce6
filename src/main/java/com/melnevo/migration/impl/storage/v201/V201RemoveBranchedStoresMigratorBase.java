/*
 * Removes the legacy branching layer from one named store by flattening every branch into the
 * top-level output store. migrate(IStore, IStore, IFactory) optionally wraps input and output in
 * CompressingStore, builds a LegacyBranchingLayer over the input and, for each commit it lists,
 * opens a reading store for that commit name and hands it to the per-commit migrate. The
 * per-commit step copies the value under COMMIT_KEY to an output key derived from the branch's
 * commit descriptor. The nested subclasses only fix the store name and turn compression on.
 */
package com.melnevo.migration.impl.storage.v201;

import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.core.migration.store.branching.LegacyBranchCommitInfo;
import com.melnevo.core.migration.store.branching.LegacyBranchingLayer;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;

/**
 * Removes the legacy branching layer from a store. For every commit of the
 * branching layer, the commit data of that branch is written to the top-level
 * output store, keyed by the serialized commit descriptor of the branch.
 */
@ThreadSafe
public abstract class V201RemoveBranchedStoresMigratorBase implements IBatchStorageMigrator {

	/**
	 * Key looked up inside each branch's reading store; its value is the commit data that gets
	 * moved to the top level.
	 */
	private static final byte @NonNull [] COMMIT_KEY = StringUtils.stringToBytes("#-#commit#-#");

	private final String storeName;
	/**
	 * When true, both input and output are wrapped in CompressingStore before any read or write;
	 * the nested subclasses all pass true.
	 */
	private final boolean compressing;

	protected V201RemoveBranchedStoresMigratorBase(String storeName, boolean compressing) {
		this.storeName = storeName;
		this.compressing = compressing;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		input = getCompressedStoreIfNeeded(input);
		output = getCompressedStoreIfNeeded(output);
		// Kept as a separate local because output is reassigned above, and the lambda below may
		// only capture effectively final variables.
		IStore finalOutput = output;

		LegacyBranchingLayer branchingLayer = new LegacyBranchingLayer(input);
		// Each commit gets its own reading store, created from its commit name, so the per-commit
		// migrate only sees that branch's keys.
		branchingLayer.getCommits().forEach(commitInfo -> migrate(commitInfo,
				branchingLayer.createReadingStore(commitInfo.getCommitName()), finalOutput));
	}

	/**
	 * Migrates a single "branch".
	 *
	 * @param branchCommit             The branch's commit info.
	 * @param commitSpecificInputStore The store for the branch.
	 * @param output                   Where to write the output to.
	 */
	protected void migrate(LegacyBranchCommitInfo branchCommit, IStore commitSpecificInputStore, IStore output)
			throws StorageException {
		// A branch whose store holds no COMMIT_KEY entry is skipped, and nothing is written for
		// it.
		byte[] data = commitSpecificInputStore.get(COMMIT_KEY);
		if (data == null) {
			return;
		}

		// The output key is the commit descriptor serialized with the compact branch-timestamp
		// form, so each branch commit lands under its own descriptor key.
		output.put(
				ICommitDescriptorSerializer.BranchTimestamp.COMPACT.serialize(branchCommit.toCommitDescriptor()),
				data
		);
	}

	private IStore getCompressedStoreIfNeeded(IStore store) {
		if (compressing) {
			return new CompressingStore(store);
		}
		return store;
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V201;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/**
	 * Migrates the "finding-blacklist-staging" store with compression enabled.
	 */
	@ThreadSafe
	public static class StorageVersion201FindingBlacklistStagingIndexMigrator
			extends V201RemoveBranchedStoresMigratorBase {

		public StorageVersion201FindingBlacklistStagingIndexMigrator() {
			super("finding-blacklist-staging", true);
		}
	}

	@ThreadSafe
	public static class StorageVersion201ElementReviewUploadIndexMigrator
			extends V201RemoveBranchedStoresMigratorBase {

		public StorageVersion201ElementReviewUploadIndexMigrator() {
			super("element-review-uploads", true);
		}
	}

	@ThreadSafe
	public static class StorageVersion201ExternalArchitectureUploadIndexMigrator
			extends V201RemoveBranchedStoresMigratorBase {

		public StorageVersion201ExternalArchitectureUploadIndexMigrator() {
			super("external-architecture-uploads", true);
		}

		@Override
		protected void migrate(LegacyBranchCommitInfo branchCommit, IStore commitSpecificInputStore, IStore output)
				throws StorageException {
			super.migrate(branchCommit, commitSpecificInputStore, output);
		}
	}
}
