/*
 * Splits the flat AI-review store into two partitions of one migrated store. Every original entry
 * is copied unchanged into partition r, and partition l receives one record per merge request
 * holding its latest review timestamp. migrate copies first; collectLastReviewTimestamps then
 * scans the original keys, and writeLastReviewStates serializes the per-request maximum with the
 * helper set up in the constructor. The original store is only read, and it is read twice.
 */
package com.melnevo.migration.impl.storage.v235;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.migration.impl.storage.ClassNameMigrator;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * Migrates the AI-review index into review and last-review partitions.
 * <p>
 * Each key represents one review record ({@code mergeRequestId#-#timestamp}). Existing records are copied to the
 * review partition and the latest timestamp for each merge request is written to the last-review partition.
 */
@ThreadSafe
public class StorageVersion235AiReviewPartitionMigrator implements IBatchStorageMigrator {

	private static final String REVIEW_STORE_NAME = "ai-merge-request-review";

	private static final String REVIEWS_PARTITION = "r";

	private static final String LAST_REVIEW_PARTITION = "l";

	private static final String KEY_SEPARATOR = "#-#";

	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	public StorageVersion235AiReviewPartitionMigrator() {
		// Pairs each intermediate class with the given index class name; serialize in
		// writeLastReviewStates relies on these registrations to write the records.
		classNameMigrator.registerIntermediateClass(
				"com.melnevo.index.ai.merge_request.MergeRequestAiReviewState",
				V235MergeRequestAiReviewState.class);
		classNameMigrator.registerIntermediateClass(
				"com.melnevo.index.ai.merge_request.EAiReviewState",
				V235EAiReviewState.class);
	}

	@Override
	public String getStoreName() {
		return REVIEW_STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V235;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public void migrate(IStore reviewStore, IStore migratedStore,
			IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		StorageUtils.copyStore(reviewStore, new DelegatingPartitionStore(migratedStore, REVIEWS_PARTITION));

		Map<String, Long> lastReviewTimestamps = collectLastReviewTimestamps(reviewStore);
		writeLastReviewStates(lastReviewTimestamps, new DelegatingPartitionStore(migratedStore, LAST_REVIEW_PARTITION));
	}

	private static Map<String, Long> collectLastReviewTimestamps(IStore reviewStore) throws StorageException {
		Map<String, Long> lastReviewTimestamps = new HashMap<>();
		for (String reviewKey : StorageUtils.listStringKeys(reviewStore)) {
			// Splits at the last separator, so a merge-request id that itself contains #-# stays
			// whole.
			Pair<String, String> mergeRequestAndTimestamp = StringUtils.splitAtLast(reviewKey, KEY_SEPARATOR);
			Long timestamp = parseTimestamp(mergeRequestAndTimestamp.getSecond());
			if (timestamp != null) {
				// Keeps the largest timestamp per merge request. For example, keys mr1#-#100,
				// mr1#-#250 and mr2#-#x leave mr1 mapped to 250 and no entry for mr2.
				lastReviewTimestamps.merge(mergeRequestAndTimestamp.getFirst(), timestamp, Math::max);
			}
		}
		return lastReviewTimestamps;
	}

	private static @Nullable Long parseTimestamp(@Nullable String timestamp) {
		try {
			// A null or non-numeric part makes parseLong throw NumberFormatException, which turns
			// into null so that the key is skipped.
			return Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void writeLastReviewStates(Map<String, Long> lastReviewTimestamps, IStore lastReviewStore)
			throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(lastReviewTimestamps.size());
		for (Map.Entry<String, Long> lastReview : lastReviewTimestamps.entrySet()) {
			// Each last-review value holds the per-request maximum timestamp with state COMPLETED
			// and is keyed by the merge-request id as bytes.
			entries.add(StringUtils.stringToBytes(lastReview.getKey()),
					classNameMigrator.serialize(new V235MergeRequestAiReviewState(lastReview.getValue(),
							V235EAiReviewState.COMPLETED)));
		}
		// All last-review entries are written in one batch put, so the map's iteration order does
		// not matter.
		lastReviewStore.put(entries);
	}
}
