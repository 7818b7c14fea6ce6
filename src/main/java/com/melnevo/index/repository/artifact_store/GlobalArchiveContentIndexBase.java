package com.melnevo.index.repository.artifact_store;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the contents of files extracted from artifact store archives by their SHA-256 hash, so that identical contents
 * (e.g. from different archives or projects) are stored only once.
 */
public abstract class GlobalArchiveContentIndexBase extends IndexBase implements IGlobalIndex {

	/** Constructor. */
	protected GlobalArchiveContentIndexBase(IStore store) {
		super(store);
	}

	/** Stores the content and returns its hash, by which it can be read. */
	public byte[] setContent(byte[] content) throws StorageException {
		byte[] hash = hash(content);
		if (store.get(hash) == null) {
			store.put(hash, content);
		}
		return hash;
	}

	/** Returns the contents of the given hashes, in the same order, null for unknown or null hashes. */
	public List<byte @Nullable []> getContent(List<byte @Nullable []> hashes) throws StorageException {
		List<byte @Nullable []> contents = new ArrayList<>(hashes.size());
		for (byte[] hash : hashes) {
			if (hash == null) {
				contents.add(null);
			} else {
				contents.add(store.get(hash));
			}
		}
		return contents;
	}

	private static byte[] hash(byte[] content) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(content);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not supported by this JVM.", e);
		}
	}
}
