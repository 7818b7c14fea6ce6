package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for types. This contains two mappings: the uniform path to types
 * mapping (called file index; keys are prefixed with 'file:') and the type to
 * uniform paths mapping (called type index; keys are prefixed with 'type:').
 */
@Index(name = TypeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "types";

	/** Prefix for keys in the file index */
	private static final String FILE_PREFIX = "file:";

	/** Prefix for keys in the type index */
	private static final String TYPE_PREFIX = "type:";

	/** Constructor */
	public TypeIndex(IStore store) {
		// One store holds both mappings; the "file:" and "type:" prefixes keep their key spaces
		// apart.
		super(store);
	}

	/**
	 * For all given uniform paths, return the types which are defined in the
	 * files identified by those paths.
	 */
	public List<List<String>> getTypeNamesForFiles(List<String> uniformPaths) throws StorageException {
		// The result matches the input by position; a path with no stored info yields an empty
		// list, not null.
		List<List<String>> result = new ArrayList<>();
		for (byte[] value : store.getWithStrings(createFileKeys(uniformPaths))) {
			TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(value);
			if (typeInfo != null) {
				result.add(new ArrayList<>(typeInfo.getTypeNames()));
			} else {
				result.add(CollectionUtils.emptyList());
			}
		}
		return result;
	}

	/** For given types, return the files which contain the respective types. */
	public List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		// Matches the input by position; an unknown type gives an empty list.
		for (byte[] value : store.getWithStrings(createTypeKeys(typeNames))) {
			result.add(getFileList(value));
		}
		return result;
	}

	/** Return a file list from bytes. */
	private static List<String> getFileList(byte[] value) throws StorageException {
		if (value != null) {
			return stringListFromBytes(value);
		}
		return CollectionUtils.emptyList();
	}

	/** Return all types defined in the index. */
	public Set<String> getAllTypeNames() throws StorageException {
		return scanKeysWithPrefix(TYPE_PREFIX);
	}

	/** Return those of the given uniform paths which have type info. */
	public Set<String> getExistingFiles(List<String> uniformPaths) throws StorageException {
		List<String> keys = createFileKeys(uniformPaths);
		// Results come back by position, so index i of the keys maps to index i of the paths.
		List<byte[]> result = store.getWithStrings(keys);
		Set<String> existingUniformPaths = new HashSet<>();
		for (int i = 0; i < keys.size(); i++) {
			if (result.get(i) != null) {
				existingUniformPaths.add(uniformPaths.get(i));
			}
		}
		return existingUniformPaths;
	}

	/** Return all uniform paths which have type info. */
	public Set<String> getAllFiles() throws StorageException {
		Set<String> result = new HashSet<>();
		// The prefix is already stripped, so these are plain uniform paths.
		for (String file : scanKeysWithPrefix(FILE_PREFIX)) {
			result.add(file);
		}
		return result;
	}

	/**
	 * Return a map from type to files. Only returns non-empty file lists for the
	 * types in the index.
	 */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> lookupMap = new ListMap<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Keys are raw bytes here, so they are decoded before the prefix is stripped.
				String type = StringUtils.stripPrefix(StringUtils.bytesToString(key), TYPE_PREFIX);
				List<String> files = getFileList(value);
				if (!files.isEmpty()) {
					lookupMap.addAll(type, files);
				}
			}
		};

		store.scan(TYPE_PREFIX, callback);
		// The callback interface cannot throw, so any storage failure is kept inside it and raised
		// here after the scan.
		callback.throwCaughtException();

		return lookupMap;
	}

	/** Return a map from path to types. */
	public Map<String, TypeInfo> getUniformPathToTypesMap() throws StorageException {
		Map<String, TypeInfo> uniformPathToTypes = new HashMap<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String uniformPath = StringUtils.stripPrefix(StringUtils.bytesToString(key), FILE_PREFIX);
				TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(value);
				// A value that deserializes to null is still stored under its path.
				uniformPathToTypes.put(uniformPath, typeInfo);
			}
		};

		store.scan(FILE_PREFIX, callback);
		callback.throwCaughtException();

		return uniformPathToTypes;
	}

	/** Return all keys which have the given prefix. */
	private Set<String> scanKeysWithPrefix(String prefix) throws StorageException {
		// Byte arrays use identity hashing, so duplicates are only removed once the keys become
		// strings.
		Set<byte[]> keys = new HashSet<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		store.scanKeys(StringUtils.stringToBytes(prefix), callback);

		Set<String> result = new HashSet<>();
		for (byte[] key : keys) {
			result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}
		return result;
	}

	/** Update the types and files in the type index */
	public void setValues(PairList<String, TypeInfo> uniformPathToType) throws StorageException {
		// This has to run before writing: it drops these paths from the types they used to define,
		// so a type removed from a file no longer points to it.
		removeInverseMappings(uniformPathToType.extractFirstList());

		PairList<String, byte[]> valuesToSet = new PairList<>();

		// build mapping from types to uniform paths
		ListMap<String, String> typeToPathMappings = new ListMap<>();
		for (int i = 0; i < uniformPathToType.size(); i++) {
			String uniformPath = uniformPathToType.getFirst(i);
			String fileKey = FILE_PREFIX + uniformPath;
			TypeInfo typeInfo = uniformPathToType.getSecond(i);
			valuesToSet.add(fileKey, StorageUtils.serialize(typeInfo));

			for (String type : typeInfo.getTypeNames()) {
				typeToPathMappings.add(type, uniformPath);
			}
		}

		// retrieve existing types to merge them with the new types
		List<String> typeKeysToUpdate = createTypeKeys(typeToPathMappings.getKeys());
		List<byte[]> existingTypes = store.getWithStrings(typeKeysToUpdate);
		for (int i = 0; i < typeKeysToUpdate.size(); i++) {
			// Strip the prefix again so the ListMap, which holds bare type names, can be looked
			// up.
			String typeKey = StringUtils.stripPrefix(typeKeysToUpdate.get(i), TYPE_PREFIX);
			// Existing and new paths go into one set, so a path listed twice is stored only once.
			Set<String> paths = new HashSet<>();
			if (existingTypes.get(i) != null) {
				paths.addAll(stringListFromBytes(existingTypes.get(i)));
			}
			paths.addAll(typeToPathMappings.getCollection(typeKey));
			valuesToSet.add(TYPE_PREFIX + typeKey, sortAndSerialize(paths));
		}

		// File entries and type entries are written in one batch.
		store.putWithStrings(valuesToSet);
	}

	/**
	 * Sort the paths (to ensure deterministic deltas) and serialize them as simple
	 * string array.
	 */
	private static byte[] sortAndSerialize(Set<String> paths) throws StorageException {
		// Sorting gives the same bytes for the same set of paths, whatever the iteration order of
		// the HashSet.
		return StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(paths)));
	}

	/** Remove the elements from the given paths */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		// The inverse mappings must go first, because they are found by reading the file entries
		// this call then deletes.
		removeInverseMappings(uniformPaths);
		store.removeWithStrings(createFileKeys(uniformPaths));
	}

	/** Remove all inverse mappings for the given paths. */
	private void removeInverseMappings(List<String> uniformPaths) throws StorageException {
		Set<String> types = new HashSet<>();

		for (byte[] value : store.getWithStrings(createFileKeys(uniformPaths))) {
			if (value != null) {
				types.addAll(((TypeInfo) StorageUtils.deserialize(value)).getTypeNames());
			}
		}

		PairList<String, byte[]> valuesToSet = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();

		List<String> typeList = new ArrayList<>(types);
		List<List<String>> filesForTypes = getFilesForTypes(typeList);
		for (int i = 0; i < typeList.size(); i++) {
			Set<String> newFiles = new HashSet<>(filesForTypes.get(i));
			newFiles.removeAll(uniformPaths);
			// A type with no file left is removed, not stored as an empty list, so getAllTypeNames
			// stops reporting it.
			if (newFiles.isEmpty()) {
				keysToRemove.add(TYPE_PREFIX + typeList.get(i));
			} else {
				valuesToSet.add(TYPE_PREFIX + typeList.get(i), sortAndSerialize(newFiles));
			}
		}

		store.removeWithStrings(keysToRemove);
		store.putWithStrings(valuesToSet);
	}

	/** Retrieve a list of strings from the store */
	private static ArrayList<String> stringListFromBytes(byte[] bytes) throws StorageException {
		// Type values are stored as a serialized ArrayList of paths, as written by
		// sortAndSerialize.
		return (ArrayList<String>) StorageUtils.deserialize(bytes);
	}

	/** Create keys for types */
	private static List<String> createTypeKeys(Collection<String> typeNames) {
		List<String> keys = new ArrayList<>();
		for (String type : typeNames) {
			keys.add(TYPE_PREFIX + type);
		}
		return keys;
	}

	/** Create keys for files */
	private static List<String> createFileKeys(List<String> uniformPaths) {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(FILE_PREFIX + uniformPath);
		}
		return keys;
	}
}
