/*
 * Backs up the running storage either through a database-native backup capability or by streaming
 * every key-value pair into one gzip-compressed file, and restores that file into the current
 * storage. The stream format is a version string, then for each store a marker int, partition name
 * and store name followed by length-prefixed key and value arrays and an end marker, and finally
 * one more end marker. Strings and arrays are written with a 4-byte length prefix, and the reader
 * undoes each step in the same order. Old-backup cleanup follows the same choice of capability:
 * native first, otherwise listing and deleting through the backup target.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.IMultiFileBackupTarget;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.INativeDatabaseBackupCapability;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/** Utility class for creating backups from the currently running storage. */
public final class StorageSnapshotBackupUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Ends both a store's key-value list and the whole list of stores. Lengths read from the
	 * stream are never negative for real data, so -1 cannot be mistaken for a key length.
	 */
	private static final int STORE_DATA_END = -1;
	/**
	 * Written before each store header; on import, any value other than this or the end marker
	 * aborts with an IOException.
	 */
	private static final int NEXT_STORE_MARKER_VALUE = 42;

	/**
	 * Number of imported pairs buffered before one store.put; for example 2500 pairs become puts
	 * of 1000, 1000 and 500.
	 */
	private static final int WRITE_BATCH_SIZE = 1000;

	/**
	 * Creates a backup using a database-native backup mechanism, then uploads the
	 * result to the given target URI.
	 */
	private static IBackupTarget writeNativeSnapshotBackup(INativeDatabaseBackupCapability capability, String targetUri,
			IExternalAccountProvider externalAccountProvider) throws StorageException, IOException {
		IBackupTarget writeTarget = BackupTargetFactory.getWriteTarget(targetUri, externalAccountProvider, null,
				LOGGER);

		// Checked before createBackup so that no local backup is produced for a target that could
		// not take it.
		if (capability.requiresMultiFileBackupTarget() && !(writeTarget instanceof IMultiFileBackupTarget)) {
			throw new IOException(
					"Backup target %s does not support multi-file backups for this database.".formatted(targetUri));
		}

		LOGGER.info("Creating native backup for {}", targetUri);
		Path localBackup = capability.createBackup();

		// A multi-file backup is synced as a directory; otherwise the single local file is copied
		// into the target's output stream.
		if (capability.requiresMultiFileBackupTarget()) {
			LOGGER.info("Syncing backup directory to {}", targetUri);
			((IMultiFileBackupTarget) writeTarget).syncToTarget(localBackup);
		} else {
			LOGGER.info("Streaming backup file to {}", targetUri);
			try (OutputStream out = writeTarget.getOutputStream()) {
				Files.copy(localBackup, out);
			}
		}

		// Runs only after the try-with-resources block has closed the output stream, so the target
		// finalizes complete data.
		writeTarget.completeBackup();
		LOGGER.info("Backup completed in {}", targetUri);

		return writeTarget;
	}

	/** Creates a backup of the current storage state. */
	public static IBackupTarget writeSnapshotBackup(String targetUriString, IndexLayer indexLayer)
			throws StorageException, IOException {
		// Throws UnsupportedOperationException when neither capability is present.
		if (!isSnapshotBackupSupported(indexLayer.getRawStorageSystemProvider())) {
			throw new UnsupportedOperationException("Storage system does not support storage snapshots!");
		}

		ExternalAccountIndex externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		// When both capabilities exist, the native backup is preferred and the key-value snapshot
		// is not written.
		if (isNativeBackupSupported(indexLayer.getRawStorageSystemProvider())) {
			Optional<INativeDatabaseBackupCapability> nativeBackupCapability = indexLayer.getRawStorageSystemProvider()
					.getCapability(INativeDatabaseBackupCapability.class);
			// The capability is present because isNativeBackupSupported just returned true.
			return writeNativeSnapshotBackup(nativeBackupCapability.get(), targetUriString, externalAccountIndex);
		}

		Optional<ISnapshotBackupCapability> optSnapshotBackupCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class);
		// Reaching here means the native capability is absent but snapshot support passed, so the
		// key-value capability is present.
		return writeKeyValueSnapshot(targetUriString, optSnapshotBackupCapability.get(), externalAccountIndex);
	}

	/**
	 * Deletes old backups, keeping at most {@code backupsToKeep} backups at the same location as the provided
	 * {@link BackupLocationInfo}. If {@code backupsToKeep} is not positive no backup files will be deleted.
	 */
	public static void deleteSnapshotBackups(IndexLayer indexLayer, BackupLocationInfo backupLocationInfo,
			IBackupTarget backupTarget, int backupsToKeep) throws IOException {
		if (!isSnapshotBackupSupported(indexLayer.getRawStorageSystemProvider())) {
			throw new UnsupportedOperationException("Storage system does not support storage snapshots!");
		}

		// This return comes before the native branch, so a non-positive count skips native cleanup
		// as well.
		if (backupsToKeep <= 0) {
			return;
		}

		if (isNativeBackupSupported(indexLayer.getRawStorageSystemProvider())) {
			Optional<INativeDatabaseBackupCapability> nativeBackupCapability = indexLayer.getRawStorageSystemProvider()
					.getCapability(INativeDatabaseBackupCapability.class);
			nativeBackupCapability.get().deleteOldBackups(backupsToKeep);
			return;
		}

		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);

		// Sorts in reverse natural order of BackupInfo and skips the first backupsToKeep entries;
		// with 5 backups and backupsToKeep 2, the last 3 in that order are deleted.
		List<BackupInfo> backupsToDelete = backupsInSameLocation.stream()
				.sorted(Comparator.reverseOrder())
				.skip(backupsToKeep)
				.collect(Collectors.toList());

		if (backupsToDelete.isEmpty()) {
			return;
		}

		// Failed deletions come back as a list and are only logged, so cleanup never throws for
		// them.
		List<String> undeletedBackups = backupTarget.deleteBackupsInSameLocation(backupsToDelete);
		if (!undeletedBackups.isEmpty()) {
			LOGGER.error("Was not able to delete {} of {} old backups: {}", undeletedBackups.size(),
					backupsToDelete.size(), undeletedBackups);
		}
	}

	private static @NonNull IBackupTarget writeKeyValueSnapshot(String targetUriString,
			ISnapshotBackupCapability snapshotBackupCapability, ExternalAccountIndex externalAccountIndex)
			throws StorageException {
		IBackupTarget target = BackupTargetFactory.getWriteTarget(targetUriString, externalAccountIndex, null, null);
		// Closing the gzip stream at the end of the try block writes the gzip trailer and closes
		// the target stream before completeBackup is called.
		try (OutputStream outputStream = new GZIPOutputStream(target.getOutputStream())) {
			// The version header comes first so the reader can reject a file from another storage
			// version before reading any data.
			writeString(EStorageSystemVersion.CURRENT_VERSION.name(), outputStream);

			snapshotBackupCapability.createSnapshotBackup(initSnapshotConsumer(outputStream));

			// This terminates the list of stores; each endStore call has already closed its own
			// store.
			writeInt(STORE_DATA_END, outputStream);
		} catch (IOException e) {
			// Write failures are rethrown as StorageException, so callers of this path never see a
			// plain IOException.
			throw new StorageException("Failed to write snapshot backup: " + e.getMessage(), e);
		}
		try {
			target.completeBackup();
		} catch (IOException e) {
			throw new StorageException("Failed to complete snapshot backup: " + e.getMessage(), e);
		}
		return target;
	}

	/** Returns whether this store supports storage snapshots. */
	public static boolean isSnapshotBackupSupported(IStorageSystemProvider provider) {
		return isNativeBackupSupported(provider) || isKeyValueSnapshotBackupSupported(provider);
	}

	private static boolean isKeyValueSnapshotBackupSupported(IStorageSystemProvider provider) {
		return provider.getCapability(ISnapshotBackupCapability.class).isPresent();
	}

	private static boolean isNativeBackupSupported(IStorageSystemProvider provider) {
		return provider.getCapability(INativeDatabaseBackupCapability.class).isPresent();
	}

	/**
	 * The capability drives these callbacks: startStore, then writeKeyValue for each pair, then
	 * endStore, repeated once per store.
	 */
	private static ISnapshotBackupCapability.ISnapshotConsumer initSnapshotConsumer(OutputStream outputStream) {
		return new ISnapshotBackupCapability.ISnapshotConsumer() {
			@Override
			public void writeKeyValue(byte[] key, byte[] value) throws IOException {
				writeByteArray(key, outputStream);
				writeByteArray(value, outputStream);
			}

			@Override
			public void startStore(String partitionName, String storeName) throws IOException {
				writeInt(NEXT_STORE_MARKER_VALUE, outputStream);
				writeString(partitionName, outputStream);
				writeString(storeName, outputStream);
			}

			@Override
			public void endStore() throws IOException {
				writeInt(STORE_DATA_END, outputStream);
			}
		};
	}

	/**
	 * Writes the string as a length-prefixed byte array, so the prefix counts bytes, not
	 * characters.
	 */
	private static void writeString(String string, OutputStream outputStream) throws IOException {
		writeByteArray(StringUtils.stringToBytes(string), outputStream);
	}

	/**
	 * Each array costs 4 bytes of length plus its content; a 3-byte key takes 7 bytes in the
	 * stream.
	 */
	private static void writeByteArray(byte[] array, OutputStream outputStream) throws IOException {
		writeInt(array.length, outputStream);
		outputStream.write(array);
	}

	private static void writeInt(int value, OutputStream outputStream) throws IOException {
		outputStream.write(ByteArrayUtils.intToByteArray(value));
	}

	/** Reads a snapshot backup and imports all contained data in the current storage. */
	public static void readSnapshotBackup(String sourceUriString, IndexLayer indexLayer,
			IExternalAccountProvider externalAccountProvider) throws StorageException, IOException {
		IBackupTarget target = BackupTargetFactory.getReadTarget(sourceUriString, externalAccountProvider, null, null);
		// The read channel is wrapped so it mirrors the gzip compression used when writing.
		try (InputStream inputStream = new GZIPInputStream(Channels.newInputStream(target.getReadChannel()))) {
			String version = readString(inputStream);
			// Only an exact match of the version name is accepted; there is no conversion between
			// versions.
			if (!EStorageSystemVersion.CURRENT_VERSION.name().equals(version)) {
				throw new IOException("Version mismatch. Expected storage version of " + EStorageSystemVersion.CURRENT_VERSION + " but backup file provides " + version);
			}

			// Each loop pass expects either the next-store marker followed by a store, or the
			// final end marker.
			int nextStoreMarker = readInt(inputStream);
			while (nextStoreMarker != STORE_DATA_END) {
				if (nextStoreMarker != NEXT_STORE_MARKER_VALUE) {
					throw new IOException("Expected marker for next store but received " + nextStoreMarker);
				}

				importStore(indexLayer, inputStream);

				nextStoreMarker = readInt(inputStream);
			}
		}
	}

	private static void importStore(IndexLayer indexLayer, InputStream inputStream) throws IOException, StorageException {
		String partition = readString(inputStream);
		String storeName = readString(inputStream);
		IStore store =
				indexLayer.getRawStorageSystemProvider().openStorageSystem(partition).openStore(storeName);
		PairList<byte[], byte[]> writeBuffer = new PairList<>();

		int size = readInt(inputStream);
		// -1 is the same value as STORE_DATA_END, which endStore writes after a store's last pair.
		while (size != -1) {
			byte[] key = readArray(size, inputStream);
			byte[] value = readArray(readInt(inputStream), inputStream);
			writeBuffer.add(key, value);
			// The next length is read before the batch check, and a full buffer is written and
			// cleared to bound memory.
			size = readInt(inputStream);

			if (writeBuffer.size() >= WRITE_BATCH_SIZE) {
				store.put(writeBuffer);
				writeBuffer.clear();
			}
		}

		// Writes the final partial batch, which holds fewer than WRITE_BATCH_SIZE pairs.
		if (!writeBuffer.isEmpty()) {
			store.put(writeBuffer);
		}
	}

	private static String readString(InputStream inputStream) throws IOException {
		int count = readInt(inputStream);
		// A zero or negative length where a string is expected aborts the import with an
		// IOException.
		if (count <= 0) {
			throw new IOException("Unexpected string size of " + count);
		}

		byte[] data = readArray(count, inputStream);
		return StringUtils.bytesToString(data);
	}

	private static int readInt(InputStream inputStream) throws IOException {
		// Every int in the format takes exactly Integer.BYTES, which is 4 bytes.
		return ByteArrayUtils.byteArrayToInt(readArray(Integer.BYTES, inputStream));
	}

	private static byte[] readArray(int count, InputStream inputStream) throws IOException {
		byte[] data = new byte[count];
		FileSystemUtils.safeRead(inputStream, data);
		return data;
	}

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private StorageSnapshotBackupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
