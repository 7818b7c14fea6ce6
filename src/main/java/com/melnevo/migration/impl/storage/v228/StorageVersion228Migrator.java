package com.melnevo.migration.impl.storage.v228;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the {@link EStorageSystemVersion#STORAGE_SYSTEM_V228} format for
 * {@code external-analysis-uploads}. Instead of storing the compressed value for every reference, this migrates the
 * db to a format where the value is only stored once but used multiple times.
 */
@ThreadSafe
public class StorageVersion228Migrator implements IBatchStorageMigrator {

	private static final byte[] SEPARATOR_BYTES = StringUtils.stringToBytes("$%$");

	/* Upload results, copied unchanged. */
	private static final byte[] RESULT_DELEGATE_PREFIX = ByteArrayUtils.concat(StringUtils.stringToBytes("r"),
			SEPARATOR_BYTES);

	/* Old commit delegates, which are moved into the key structure below. */
	private static final byte[] OLD_COMMIT_DELEGATE_PREFIX = ByteArrayUtils.concat(StringUtils.stringToBytes("c"),
			SEPARATOR_BYTES);

	/* New commit delegates, copied unchanged. */
	private static final byte[] NEW_COMMIT_DELEGATE_PREFIX = ByteArrayUtils.concat(StringUtils.stringToBytes("d"),
			SEPARATOR_BYTES);

	/* Final key structure we are migrating to */
	private static final byte[] KEY_TO_REFERENCE_PREFIX = ByteArrayUtils.concat(NEW_COMMIT_DELEGATE_PREFIX,
			StringUtils.stringToBytes("r"), SEPARATOR_BYTES);
	/**
	 * Usage counts and values sit under the new commit delegate prefix, so they are never scanned
	 * as old commit delegates.
	 */
	private static final byte[] REFERENCE_TO_USAGE_COUNT_PREFIX = ByteArrayUtils.concat(NEW_COMMIT_DELEGATE_PREFIX,
			StringUtils.stringToBytes("u"), SEPARATOR_BYTES);
	private static final byte[] REFERENCE_TO_VALUE_PREFIX = ByteArrayUtils.concat(NEW_COMMIT_DELEGATE_PREFIX,
			StringUtils.stringToBytes("v"), SEPARATOR_BYTES);

	/*
	 * A data reference is the hash of the value followed by up to the first few bytes of the value.
	 */
	private static final HashFunction HASHER = Hashing.murmur3_128();
	/**
	 * The murmur3_128 hash has 128 bits, which gives 16 bytes, so a reference is 16 + 4 = 20 bytes
	 * long.
	 */
	private static final int HASH_LENGTH = HASHER.bits() / 8;
	private static final int DATA_REFERENCE_TRAILER_LENGTH = 4;
	private static final int DATA_REFERENCE_LENGTH = HASH_LENGTH + DATA_REFERENCE_TRAILER_LENGTH;

	@Override
	public void migrate(IStore input, IStore output,
			IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		// Results and new commit delegates are copied first; only entries with the old commit
		// prefix are restructured.
		StorageUtils.copyStore(input, output, RESULT_DELEGATE_PREFIX);
		StorageUtils.copyStore(input, output, NEW_COMMIT_DELEGATE_PREFIX);

		input.scan(OLD_COMMIT_DELEGATE_PREFIX, new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The old prefix is stripped so the bare key can be placed under the
				// key-to-reference prefix.
				migrateElement(output, ByteArrayUtils.removePrefix(OLD_COMMIT_DELEGATE_PREFIX, key), value);
			}

		});
	}

	private static void migrateElement(IStore output, byte[] key, byte[] compressedValue) throws StorageException {
		// The hash is taken over the decompressed value, so values with equal content share one
		// reference whatever their compressed bytes.
		byte[] referenceHash = computeReferenceHash(LZ4Utils.decompress(compressedValue));
		byte[] compressedReferenceHash = LZ4Utils.compress(referenceHash);

		PairList<byte[], byte[]> toWrite = new PairList<>(3);
		toWrite.add(ByteArrayUtils.concat(KEY_TO_REFERENCE_PREFIX, key), compressedReferenceHash);

		// The first time a reference is seen, the compressed value is stored once with a count of
		// 1. Later keys that point at the same value only raise the count.
		byte[] usageCount = output.get(ByteArrayUtils.concat(REFERENCE_TO_USAGE_COUNT_PREFIX, referenceHash));
		if (usageCount == null) {
			usageCount = LZ4Utils.compress(ByteArrayUtils.intToByteArray(1));
			toWrite.add(ByteArrayUtils.concat(REFERENCE_TO_VALUE_PREFIX, referenceHash), compressedValue);
		} else if (output.get(ByteArrayUtils.concat(KEY_TO_REFERENCE_PREFIX, key)) != null) {
			/* The key already has a reference, so it is not counted again */
			return;
		} else {
			// The count is stored as an LZ4-compressed int. It is decompressed, raised by one and
			// compressed again.
			usageCount = LZ4Utils.compress(
					ByteArrayUtils.intToByteArray(ByteArrayUtils.byteArrayToInt(LZ4Utils.decompress(usageCount)) + 1));
		}
		toWrite.add(ByteArrayUtils.concat(REFERENCE_TO_USAGE_COUNT_PREFIX, referenceHash), usageCount);

		// All entries for one element are written in a single put.
		output.put(toWrite);
	}

	private static byte[] computeReferenceHash(byte[] value) {
		byte[] result = new byte[DATA_REFERENCE_LENGTH];
		HASHER.hashBytes(value).writeBytesTo(result, 0, HASH_LENGTH);
		// Values shorter than four bytes leave the rest of the trailer as zero bytes. For example,
		// a 2-byte value fills bytes 16 and 17, and bytes 18 and 19 stay zero.
		System.arraycopy(value, 0, result, HASH_LENGTH, Math.min(DATA_REFERENCE_TRAILER_LENGTH, value.length));
		return result;
	}

	@Override
	public String getStoreName() {
		return "external-analysis-uploads";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V228;
	}

	@Override
	public EStorageMigratorType getType() {
		// This store exists for each project, so the migrator runs per project.
		return EStorageMigratorType.PROJECT;
	}

}
