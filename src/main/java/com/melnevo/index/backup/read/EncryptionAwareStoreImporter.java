package com.melnevo.index.backup.read;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.backup.MigratedZipFile;

/**
 * Imports the store dumps of a backup (written by {@code StorageUtils#exportStore}) into stores. Values of encrypted
 * stores are written encrypted with the default key into backups; they are re-encrypted with the key of this
 * instance.
 */
public class EncryptionAwareStoreImporter {

	/** The number of entries written at once. */
	private static final int BATCH_SIZE = 1000;

	private final MigratedZipFile backupFile;

	/** The names of the encrypted stores. */
	private final Set<String> encryptedStoreNames;

	/** Constructor. */
	public EncryptionAwareStoreImporter(MigratedZipFile backupFile, Set<String> encryptedStoreNames) {
		this.backupFile = backupFile;
		this.encryptedStoreNames = encryptedStoreNames;
	}

	/** Imports the store dump of the entry into the (raw) store. */
	public void importStore(ZipArchiveEntry entry, IStore store, ICancelable cancelable)
			throws IOException, StorageException, ExecutionCanceledException {
		String name = entry.getName();
		boolean encrypted = encryptedStoreNames.contains(name.substring(name.lastIndexOf('/') + 1));
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(backupFile.getInputStream(entry)))) {
			PairList<byte[], byte[]> batch = new PairList<>();
			while (true) {
				byte[] key = readBytes(in);
				if (key == null) {
					break;
				}
				byte[] value = readBytes(in);
				if (value == null) {
					throw new IOException("Truncated store dump in entry " + name);
				}
				if (encrypted) {
					value = EncryptedStorageHandler.encrypt(EncryptedStorageHandler.decrypt(value),
							EncryptedStorageHandler.getPrimaryKey());
				}
				batch.add(key, value);
				if (batch.size() >= BATCH_SIZE) {
					cancelable.verifyNotCanceled();
					store.put(batch);
					batch = new PairList<>();
				}
			}
			store.put(batch);
		}
	}

	/** Reads length and bytes, or returns {@code null} at the end marker or the end of the stream. */
	private static byte[] readBytes(DataInputStream in) throws IOException {
		int length;
		try {
			length = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}
}
