/*
 * Keeps, for each report partition name, a serialized record of the connector the partition was
 * imported from, in a branched store that abbreviates strings. On a write, each origin becomes a
 * key made from its abbreviated partition name and a serialized value. The current values for all
 * those keys are read in one batch, and only changed pairs are put, with a warning when an
 * existing entry is replaced. A load scans the whole store and rebuilds a map from the partition
 * name inside each value, so keys are never turned back into strings.
 */
package com.melnevo.index.resource;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Stores the origin connector for each partition. Entries are keyed by the (abbreviated) partition name.
 */
@Index(
		name = ReportPartitionOriginIndex.INDEX_NAME,
		options = { EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS },
		valueClasses = {
				ReportPartitionOriginIndex.ReportPartitionOrigin.class
		}
)
public class ReportPartitionOriginIndex implements IProjectIndex {

	public static final String INDEX_NAME = "report-partition-origin";
	private static final Logger LOGGER = LogManager.getLogger();
	private final IStore store;
	private final IStorageAbbreviator abbreviator;


	/**
	 * Instantiates a new index, which is backed by the given store.
	 */
	public ReportPartitionOriginIndex(IStore store) {
		super();
		this.store = store;
		// The store must offer the abbreviation capability, or orElseThrow makes construction
		// fail. All keys are built by this one abbreviator.
		this.abbreviator = store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator();
	}

	/**
	 * Associates each given {@link ReportPartitionOrigin} with its partition name. Only entries that differ from the
	 * previously stored ones are written; overwriting an existing entry logs a warning.
	 */
	public void storePartitionOrigins(Set<ReportPartitionOrigin> reportPartitionOrigins) throws StorageException {
		// Returning early on an empty set skips both the batched read and the put.
		if (reportPartitionOrigins.isEmpty()) {
			return;
		}

		PairList<byte[], byte[]> newEntries = new PairList<>();
		for (ReportPartitionOrigin reportPartitionOrigin : reportPartitionOrigins) {
			// Null elements are skipped instead of failing the whole write.
			if (reportPartitionOrigin == null) {
				continue;
			}
			// The key depends only on the partition name. Two records for the same partition that
			// differ in connector or deletion behavior therefore share one key.
			byte[] key = createKey(reportPartitionOrigin);
			byte[] value = serializeValue(reportPartitionOrigin);
			newEntries.add(key, value);
		}
		PairList<byte[], byte[]> entriesToWrite = collectEntriesToWrite(newEntries);
		if (!entriesToWrite.isEmpty()) {
			store.put(entriesToWrite);
			logWrittenEntries(entriesToWrite);
		}
	}

	private static void logWrittenEntries(PairList<byte[], byte[]> entriesToWrite) {
		// The supplier runs only when trace is enabled. A deserialization failure is logged as the
		// exception itself, since the entries are already written by then.
		LOGGER.trace("Wrote new entries: [{}]", () -> {
			try {
				return deserializeEntries(entriesToWrite);
			} catch (Exception e) {
				return e;
			}
		});
	}

	@NullMarked
	private PairList<byte[], byte[]> collectEntriesToWrite(PairList<byte[], byte[]> newEntries)
			throws StorageException {
		// The loop relies on the values coming back in the same order as the keys, with null where
		// no entry exists yet.
		List<byte @Nullable []> oldValues = store.get(newEntries.getFirstList());

		PairList<byte[], byte[]> keysValuesToWrite = new PairList<>();
		for (int i = 0; i < oldValues.size(); i++) {
			byte[] oldValue = oldValues.get(i);
			byte[] newValue = newEntries.getSecond(i);

			// Comparison is on serialized bytes. Identical old and new bytes are skipped. A null
			// old value differs from any new one, so a first entry is written without a warning.
			// Differing non-null bytes cause a warning and then the write.
			if (!Arrays.equals(oldValue, newValue)) {
				if (oldValue != null) {
					logWarningForPartitionOriginOverwrite(newValue, oldValue);
				}
				keysValuesToWrite.add(newEntries.getFirst(i), newValue);
			}
		}
		return keysValuesToWrite;
	}

	@NullMarked
	private static void logWarningForPartitionOriginOverwrite(byte[] newPartitionOrigin, byte[] oldPartitionOrigin)
			throws StorageException {
		try {
			ReportPartitionOrigin newValue = deserializeValue(newPartitionOrigin);
			ReportPartitionOrigin oldValue = deserializeValue(oldPartitionOrigin);
			// Any difference in the bytes triggers this message, for example a changed deletion
			// behavior, even though it names only the old and new connector IDs.
			LOGGER.warn(
					"Overwriting partition origin for partition {}. " +
							"Previously this partition was imported from connector {}. " +
							"Now it is imported from connector {}. " +
							"This should happen only when you moved reports from one connector to another one " +
							"(i.e., at special points in the project history). " +
							"If it happens frequently, this might lead to unexpected results.",
					newValue.partitionName(), oldValue.originConnectorId(), newValue.originConnectorId());
		} catch (IOException | ClassNotFoundException e) {
			// A failure here aborts storePartitionOrigins before anything is put.
			throw new StorageException(e);
		}
	}

	private static byte[] serializeValue(ReportPartitionOrigin reportPartitionOrigin) throws StorageException {
		try {
			// Equality in collectEntriesToWrite depends on equal records serializing to the same
			// bytes.
			return SerializationUtils.serializeToByteArray(reportPartitionOrigin);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private static @NonNull ReportPartitionOrigin deserializeValue(byte @NonNull [] serializedOrigin)
			throws IOException, ClassNotFoundException {
		return SerializationUtils.deserializeFromByteArray(serializedOrigin);
	}

	private byte[] createKey(ReportPartitionOrigin reportPartitionOrigin) throws StorageException {
		// The stored key is the abbreviator's byte form of the name, not the raw string bytes.
		return abbreviator.abbreviate(reportPartitionOrigin.partitionName()).toByteArray();
	}

	/**
	 * Returns a copy of all stored partition origins.
	 */
	public Map<String, ReportPartitionOrigin> loadAllPartitionOrigins() throws StorageException {
		EntryMessage entryMessage = LOGGER.traceEntry("Loading partition origins.");
		try {
			PairList<byte[], byte[]> resultList = new PairList<>();
			// An empty prefix makes the scan visit every entry. The callback appends each key and
			// value pair to resultList.
			store.scan(new byte[0], new KeyValueCollectingCallback(resultList));
			return LOGGER.traceExit(entryMessage, deserializeEntries(resultList));
		} catch (Exception e) {
			// Any failure is wrapped in a new StorageException and recorded as the trace exit
			// before it is thrown, including a StorageException from the scan.
			throw LOGGER.traceExit(entryMessage, new StorageException(e));
		}
	}

	private static @NonNull Map<String, ReportPartitionOrigin> deserializeEntries(
			PairList<byte[], byte[]> resultList) throws IOException, ClassNotFoundException {
		Map<String, ReportPartitionOrigin> deserializedResults = new HashMap<>();
		// Stored keys are ignored, and the map key comes from the record's own partitionName. If
		// two values carry the same name, the later one replaces the earlier in the HashMap.
		for (byte[] serializedOrigin : resultList.getSecondList()) {
			ReportPartitionOrigin reportPartitionOrigin = deserializeValue(serializedOrigin);
			deserializedResults.put(reportPartitionOrigin.partitionName, reportPartitionOrigin);
		}
		return deserializedResults;
	}

	/**
	 * Stores the {@link ReportPartitionOrigin#partitionName}, its origin connector, and the report deletion behavior.
	 *
	 * @param partitionName                             The partition name.
	 * @param originConnectorId                         The ID of the connector this partition was imported from.
	 * @param connectorType                             The type of the connector this partition was imported from.
	 * @param reportDeletionBehavior                    Report deletion behavior in the partition.
	 */
	@IndexValueClass
	public record ReportPartitionOrigin(@NonNull String partitionName, String originConnectorId,
										ERepositoryConnector connectorType,
										EReportDeletionBehavior reportDeletionBehavior) implements Serializable {
	}

	/**
	 * Describes the report deletion behavior in a partition.
	 */
	@IndexValueClass
	public enum EReportDeletionBehavior {
		/**
		 * Report deletions are ignored in a partition without additions or changes.
		 */
		IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES,
		/**
		 * All deleted reports are removed.
		 */
		REMOVE_ALL_DELETED_REPORTS
	}
}
