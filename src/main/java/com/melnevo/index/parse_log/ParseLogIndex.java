package com.melnevo.index.parse_log;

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

/**
 * Index for all parse log entries.
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED})
public class ParseLogIndex extends IndexBase implements IProjectIndex {

	/** Name for this index */
	public static final String INDEX_NAME = "parse-log";

	// Separator for the parts of an entry key; a path containing this sequence would make keys
	// ambiguous.
	private static final String KEY_SEPARATOR = ";#;";

	/**
	 * Key used to store the number of entries in the index.
	 */
	private static final String SIZE_KEY = "size";

	private static final byte[] SIZE_KEY_BYTES = StringUtils.stringToBytes(SIZE_KEY);

	/**
	 * Lock used to ensure strict linear consistency of
	 * {@link #SIZE_KEY}-updates.
	 */
	private static final String INSERT_LOCK = "insert";

	/**
	 * Creates the index based on a given store.
	 */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Returns the number of indexed parse log entries */
	public int getNumberOfEntries() throws StorageException {
		byte[] value = store.getWithString(SIZE_KEY);
		if (value == null) {
			// No size key yet means nothing has been persisted.
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/**
	 * Persists new log entries. These will be uniquely identified by the path, where the log entry appeared, the
	 * commit of the parse log entry as well as the line number of where the log entry occurred. The log entry
	 * message is not part of this identification.
	 *
	 * Will overwrite entries which share the same path, commit, and line number of an entry that is to be inserted.
	 */
	public void persistLogEntries(List<ParseLogEntry> entries) throws StorageException {
		// Returns early so an empty batch neither takes the lock nor rewrites the size key.
		if (entries.isEmpty()) {
			return;
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		for (ParseLogEntry entry : entries) {
			keysValues.add(makeKey(entry), StorageUtils.serialize(entry));
		}

		// The read of existing keys and the size update must happen under one store lock,
		// otherwise two concurrent inserts could both read the same size and one increment would
		// be lost.
		Lock lock = store.obtainLock(INSERT_LOCK);
		lock.lock();
		try {
			// Counts how many of the new keys already exist so that overwritten entries are not
			// counted twice in the size. Example: stored size 10, inserting 4 entries of which 1
			// key exists gives 10 + 4 - 1 = 13.
			List<String> uniqueKeys = new ArrayList<>(new LinkedHashSet<>(keysValues.extractFirstList()));
			int existing = Math.toIntExact(store.getWithStrings(uniqueKeys).stream().filter(Objects::nonNull).count());
			int numberOfEntries = getNumberOfEntries() + uniqueKeys.size() - existing;

			// The size is written in the same batch as the entries, after the count was taken, so
			// the size key is never counted as an existing entry.
			keysValues.add(SIZE_KEY, ByteArrayUtils.intToByteArray(numberOfEntries));
			store.putWithStrings(keysValues);
		} finally {
			lock.unlock();
		}
	}

	private static String makeKey(ParseLogEntry entry) {
		// Key is path, commit and line joined by the separator; the message is not part of it, so
		// a second message for the same path, commit and line replaces the first.
		return entry.getUniformPath() + KEY_SEPARATOR + entry.getCommit().toServiceCallFormat() + KEY_SEPARATOR + entry.getLineNumber();
	}

	/**
	 * Returns the parse log entries for exactly the given path and commit.
	 */
	public List<ParseLogEntry> getParseLogEntries(String uniformPath, CommitDescriptor commit) throws StorageException {
		// The trailing separator keeps a path that is a prefix of another path, or a commit that
		// is a prefix of another commit, from matching extra entries.
		return getAllWithKeyPrefix(uniformPath + KEY_SEPARATOR + commit.toServiceCallFormat() + KEY_SEPARATOR);
	}

	/** Returns <b>all</b> parse log entries contained in this index */
	public List<ParseLogEntry> getAllParseLogEntries() throws StorageException {
		// An empty prefix scans every key, including the size key, which the callback skips.
		return getAllWithKeyPrefix("");
	}

	private List<ParseLogEntry> getAllWithKeyPrefix(String keyPrefix) throws StorageException {
		final List<ParseLogEntry> result = new ArrayList<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// filter out the special size entry
				if (!Arrays.equals(SIZE_KEY_BYTES, key)) {
					result.add(StorageUtils.deserialize(value));
				}
			}
		};
		store.scan(keyPrefix, callback);
		// Exceptions raised inside the scan callback are collected and rethrown here, so a failed
		// deserialization surfaces to the caller instead of being silently dropped.
		callback.throwCaughtException();
		return result;
	}
}
