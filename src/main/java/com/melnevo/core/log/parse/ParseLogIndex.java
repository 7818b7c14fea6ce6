package com.melnevo.core.log.parse;

import com.melnevo.index.parse_log.ParseLogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Index for {@link ParseLogEntry}s.
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED}, valueClasses = {ParseLogEntry.class})
public class ParseLogIndex extends IndexBase implements IProjectIndex {

	/** Name of the parse log index. */
	public static final String INDEX_NAME = "parse-log";

	/** Separator between key segments in the parse log. */
	private static final String KEY_SEPARATOR = ";#;";

	/** Key for the number of log entries. */
	private static final String SIZE_KEY = "size";

	/** The size key (as bytes) to identify during scans. */
	private static final byte[] SIZE_KEY_BYTES = StringUtils.stringToBytes(SIZE_KEY);

	/** Lock used for the insert process. */
	private static final String INSERT_LOCK = "insert";

	/**
	 * Creates the parse log index with the given {@link #store}.
	 */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Returns the number of stored entries. */
	public int getNumberOfEntries() throws StorageException {
		byte[] value = store.getWithString(SIZE_KEY);
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/**
	 * Persists the given log entries, updating the overall number of entries as well.
	 */
	public void persistLogEntries(List<ParseLogEntry> entries) throws StorageException {
		if (entries.isEmpty()) {
			return;
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		for (ParseLogEntry entry : entries) {
			keysValues.add(makeKey(entry), StorageUtils.serialize(entry));
		}

		// The lock covers the read of the existing keys, the size read and the write, so
		// concurrent inserts cannot both count the same new key and corrupt the stored size.
		Lock lock = store.obtainLock(INSERT_LOCK);
		lock.lock();
		try {
			// check how many already exist
			List<String> uniqueKeys = new ArrayList<>(new LinkedHashSet<>(keysValues.getFirstList()));
			int existing = Math.toIntExact(
					store.getWithStrings(uniqueKeys).stream().filter(Objects::nonNull).count());

			// update size
			int numberOfEntries = getNumberOfEntries() + uniqueKeys.size() - existing;
			// The size is written in the same batch as the entries so both become visible
			// together.
			keysValues.add(SIZE_KEY, ByteArrayUtils.intToByteArray(numberOfEntries));

			store.putWithStrings(keysValues);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates the key for the given entry. This encodes all relevant information.
	 */
	private static String makeKey(ParseLogEntry entry) {
		// Path, commit and line number form the key, so two entries for the same line of a file at
		// the same commit replace each other.
		return entry.getUniformPath() + KEY_SEPARATOR + entry.getCommit() + KEY_SEPARATOR + entry.getLineNumber();
	}

	/**
	 * Returns all parse log entries for the given file at the given revision.
	 */
	public List<ParseLogEntry> getParseLogEntries(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		// The trailing separator keeps a path from also matching longer paths that share it as a
		// prefix.
		return getAllWithKeyPrefix(uniformPath + KEY_SEPARATOR + commit + KEY_SEPARATOR);
	}

	/** Returns all parse log entries. */
	public List<ParseLogEntry> getAllParseLogEntries() throws StorageException {
		// The empty prefix scans the whole index, which includes the size key; the callback skips
		// it.
		return getAllWithKeyPrefix("");
	}

	/**
	 * Returns all entries with the given key prefix.
	 */
	private List<ParseLogEntry> getAllWithKeyPrefix(String prefix) throws StorageException {
		List<ParseLogEntry> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Skips the size counter, whose value is an int and not a serialized entry.
				if (!Arrays.equals(SIZE_KEY_BYTES, key)) {
					result.add(StorageUtils.deserialize(value));
				}
			}
		};

		store.scan(prefix, callback);
		// Exceptions raised inside the callback are collected during the scan and rethrown only
		// here.
		callback.throwCaughtException();

		return result;
	}
}
