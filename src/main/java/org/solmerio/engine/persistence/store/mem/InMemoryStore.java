package org.solmerio.engine.persistence.store.mem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A store that keeps its entries in memory, in a sorted map. A store created for a file loads the entries from it and
 * writes them back on {@link #flush()} (in the format of {@link StorageUtils#exportStore}), so its data outlives the
 * process.
 */
public class InMemoryStore implements IStore {

	/** The entries. */
	private final ConcurrentSkipListMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(
			ByteArrayComparator.INSTANCE);

	/** The locks handed out by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** Counts the modifications, so that {@link #flush()} writes only changed stores. */
	private final AtomicLong modificationCount = new AtomicLong();

	/** The file holding the entries, or {@code null} for a transient store. */
	private final @Nullable File file;

	/** The modification count written last to the file. */
	private long flushedModificationCount;

	/** Creates a transient store. */
	public InMemoryStore() {
		this.file = null;
	}

	/** Creates a store kept in the given file, loading the entries the file holds. */
	public InMemoryStore(File file) throws StorageException {
		this.file = file;
		if (file.isFile()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
				StorageUtils.importStore(this, in);
			} catch (IOException e) {
				throw new StorageException("Could not load store from " + file + ": " + e.getMessage(), e);
			}
		}
		flushedModificationCount = modificationCount.get();
	}

	/** Writes the entries to the file of the store if they changed since the last flush; transient stores ignore this. */
	public synchronized void flush() throws StorageException {
		long currentModificationCount = modificationCount.get();
		if (file == null || currentModificationCount == flushedModificationCount) {
			return;
		}
		Path target = file.toPath();
		Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
		try {
			Files.createDirectories(target.toAbsolutePath().getParent());
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
				StorageUtils.exportStore(this, out);
			}
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new StorageException("Could not write store to " + file + ": " + e.getMessage(), e);
		}
		flushedModificationCount = currentModificationCount;
	}

	@Override
	public byte @Nullable [] get(byte[] key) {
		return entries.get(key);
	}

	@Override
	public void put(byte[] key, byte[] value) {
		entries.put(key.clone(), value.clone());
		modificationCount.incrementAndGet();
	}

	@Override
	public void remove(byte[] key) {
		if (entries.remove(key) != null) {
			modificationCount.incrementAndGet();
		}
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		for (Map.Entry<byte[], byte[]> entry : range(beginKey, endKey).entrySet()) {
			callback.callback(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void scanKeys(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		for (byte[] key : range(beginKey, endKey).keySet()) {
			callback.callback(key, null);
		}
	}

	/** Returns the entries in the given key range. */
	private NavigableMap<byte[], byte[]> range(byte[] beginKey, byte @Nullable [] endKey) {
		if (endKey == null) {
			return entries.tailMap(beginKey, true);
		}
		if (ByteArrayComparator.INSTANCE.compare(beginKey, endKey) >= 0) {
			return new ConcurrentSkipListMap<>(ByteArrayComparator.INSTANCE);
		}
		return entries.subMap(beginKey, true, endKey, false);
	}

	@Override
	public Lock obtainLock(String name) {
		return locks.computeIfAbsent(name, x -> new ReentrantLock());
	}

	/** Returns the number of entries. */
	public int size() {
		return entries.size();
	}

	/** Removes all entries. */
	public void clear() {
		entries.clear();
		modificationCount.incrementAndGet();
	}

	/** Returns the number of modifications so far. */
	public long getModificationCount() {
		return modificationCount.get();
	}
}
