package com.melnevo.index.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores the {@link IFileMetadata} of the files of a project, at most one entry per file and metadata type. A key
 * holds the abbreviated uniform path of the file followed by the abbreviated name of the metadata type (its simple
 * class name), four bytes each; {@link #unabbreviateKeys(List)} maps keys (e.g. of a delta) back to file paths.
 */
@Index(name = TokenElementMetadataIndex.INDEX_NAME, valueClasses = IFileMetadata.class, options = {
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS })
public class TokenElementMetadataIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "token-element-metadata";

	/** Constructor. */
	public TokenElementMetadataIndex(IStore store) {
		super(store);
	}

	/** Returns the key prefix of the entries of the file. */
	private byte[] buildPathPrefix(String filePath) throws StorageException {
		return ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(filePath));
	}

	/** Returns the key of the metadata of the given type of the file. */
	private byte[] buildKey(String filePath, Class<?> metadataType) throws StorageException {
		return ByteArrayUtils.concat(buildPathPrefix(filePath),
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(metadataType.getSimpleName())));
	}

	/** Returns the distinct file paths of the given storage keys of this index, in their order. */
	public List<String> unabbreviateKeys(List<StorageKey> keys) throws StorageException {
		Set<Integer> abbreviations = new LinkedHashSet<>();
		for (StorageKey key : keys) {
			abbreviations.add(ByteArrayUtils.getIntFromByteArray(key.getBytes(), 0));
		}
		Map<Integer, String> paths = store.getAbbreviator().buildUnabbreviationMap(new HashSet<>(abbreviations));
		List<String> result = new ArrayList<>(abbreviations.size());
		for (Integer abbreviation : abbreviations) {
			result.add(paths.get(abbreviation));
		}
		return result;
	}

	/** Returns the metadata of each of the files, in the order of the files (an empty list for files without any). */
	public List<List<IFileMetadata>> getMetadataForFiles(List<String> filePaths) throws StorageException {
		List<List<IFileMetadata>> result = new ArrayList<>(filePaths.size());
		for (String filePath : filePaths) {
			List<IFileMetadata> metadata = new ArrayList<>();
			for (byte[] value : store.getEntriesStartingWith(buildPathPrefix(filePath)).getSecondList()) {
				metadata.add(StorageUtils.deserialize(value));
			}
			result.add(metadata);
		}
		return result;
	}

	/** Returns the metadata of the given type of the file, if there is one. */
	public <T extends IFileMetadata> Optional<T> getMetadataOfTypeForFile(String filePath, Class<T> metadataType)
			throws StorageException {
		Object metadata = StorageUtils.deserialize(store.get(buildKey(filePath, metadataType)));
		if (metadataType.isInstance(metadata)) {
			return Optional.of(metadataType.cast(metadata));
		}
		return Optional.empty();
	}

	/** Stores the metadata, replacing metadata of the same type of the same files. */
	public void setMetadata(Collection<? extends IFileMetadata> metadata) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(metadata.size());
		for (IFileMetadata entry : metadata) {
			entries.add(buildKey(entry.getFilePath(), entry.getClass()), StorageUtils.serialize(entry));
		}
		store.put(entries);
	}

	/** Removes the metadata of the given type of the files. */
	public void removeMetadata(Collection<String> filePaths, Class<? extends IFileMetadata> metadataType)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>(filePaths.size());
		for (String filePath : filePaths) {
			keys.add(buildKey(filePath, metadataType));
		}
		store.remove(keys);
	}
}
