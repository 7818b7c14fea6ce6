package org.solmerio.engine.index.dependencies.abap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index which maps object names of third-party objects to their respective package paths.
 * <br>
 * Keys consist of the object type and the uppercase object name, e.g. {@code FUGR!=!ABC}; the value is the package
 * path in which this object is defined.
 */
@Index(name = AbapThirdPartyPathsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK })
public class AbapThirdPartyPathsIndex extends StringIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "abap-third-party-paths";

	/** Separator between object kind and name in a key. */
	private static final String KEY_SEPARATOR = "!=!";

	/** Creates index to use on store. */
	public AbapThirdPartyPathsIndex(IStore store) {
		super(store);
	}

	/** Combines object type and in-project name to key. The key is normalized to uppercase. */
	public static String buildKey(EAbapObjectType objectType, String objectName) {
		// For example CLAS with "zcl_foo" gives "CLAS!=!ZCL_FOO". Only the object name is
		// upper-cased; the kind comes from the enum constant name.
		return objectType.name() + KEY_SEPARATOR + objectName.toUpperCase();
	}

	/** Extracts the object type from a key. */
	public static EAbapObjectType getObjectType(String key) {
		// The split is at the first separator. A key without a separator makes substring receive
		// -1 and throw.
		return EAbapObjectType.valueOf(key.substring(0, key.indexOf(KEY_SEPARATOR)));
	}

	/** Extracts the object name from a key. */
	public static String getObjectName(String key) {
		// For example "FUGR!=!ABC" gives "ABC". Any later separator text stays part of the name.
		return key.substring((key.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length()));
	}

	/**
	 * Removes all index entries corresponding to the given object types.
	 *
	 * @see #removeEntriesStartingWith(List)
	 */
	/* package */ void removeEntriesForObjectTypes(Set<EAbapObjectType> keySet) throws StorageException {
		// The trailing separator keeps one kind's prefix from matching keys of another kind whose
		// name starts with it.
		List<String> keysWithSeparator = CollectionUtils.map(keySet, objectType -> objectType.name() + KEY_SEPARATOR);
		removeEntriesStartingWith(keysWithSeparator);
	}

	/**
	 * Returns all keys for one of the possible object types.
	 * <p>
	 * For instance {@code getAllKeysForType(EAbapObjectType.CLAS)} returns the keys of all classes.
	 *
	 * @param key e.g. {@code EAbapObjectType.CLAS}
	 */
	/* package */ List<String> getAllKeysForType(EAbapObjectType key) throws StorageException {
		return getKeysStartingWith(key.name() + KEY_SEPARATOR);
	}

	/**
	 * Returns the package path of the third-party object given by object kind and name.
	 *
	 * @param objectType The {@link EAbapObjectType ABAP object kind} of the third-party object.
	 * @param objectName Name of the object.
	 * @return The path of the object, or {@code null} if no entry exists for the object.
	 */
	private String getThirdPartyObjectPackagePath(EAbapObjectType objectType, String objectName) throws StorageException {
		return getValue(buildKey(objectType, objectName));
	}

	/**
	 * Returns the list of object paths from a list of keys.
	 * <p>
	 * For indexed keys, the package path followed by the formatted object name is returned; for keys without entry,
	 * the list contains {@code null}.
	 */
	public List<String> getObjectPathsForKeys(List<String> keys) throws StorageException {
		List<String> result = new ArrayList<>(keys.size());

		// The result stays aligned with keys by index. A key without an entry yields null at its
		// position instead of being dropped.
		List<String> values = getValues(keys);
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				result.add(null);
			} else {
				result.add(formatObjectPathFromEntry(keys.get(i), values.get(i)));
			}
		}

		return result;
	}

	/**
	 * Formats the object path from key and value entry, where the value is the package path and the key contains the
	 * object name.
	 * <p>
	 * Ensures that the package path ends with {@code /}.
	 */
	public static String formatObjectPathFromEntry(String key, String value) {
		// For example value "/a/b" and key "CLAS!=!ZCL_FOO" give "/a/b/" followed by the formatted
		// "ZCL_FOO". A value already ending in "/" gets no second slash.
		return StringUtils.ensureEndsWith(value, "/") + AbapUtils.formatAbapIdentifier(AbapThirdPartyPathsIndex.getObjectName(key));
	}

	/**
	 * Returns a {@link Map} from each {@link EAbapObjectType} in the {@code possibleObjectTypes} set to the package path
	 * and object name that could be determined from the index. If no entry exists for a potential object kind, it is not
	 * contained in the map.
	 *
	 * @return Package path and name of the third-party object by object kind.
	 */
	/* package */ Map<EAbapObjectType, String> buildThirdPartyTypeNames(String abapTypeName, EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		Map<EAbapObjectType, String> thirdPartyTypeNames = new HashMap<>();

		for (EAbapObjectType objectType : possibleObjectTypes) {
			String packagePath = getThirdPartyObjectPackagePath(objectType, abapTypeName);
			if (packagePath != null) {
				// Kinds without an index entry are left out of the map rather than mapped to null.
				thirdPartyTypeNames.put(objectType,
						StringUtils.ensureEndsWith(packagePath, "/") + normalizeTypeName(abapTypeName, objectType));
			}
		}

		return thirdPartyTypeNames;
	}

	/** Formats the type name; for types, only the part before the first underscore is kept. */
	private static String normalizeTypeName(String typeName, EAbapObjectType objectType) {
		String normalizedTypeName = AbapUtils.formatAbapIdentifier(typeName);
		// For example a formatted name "x_y_z" becomes "x". Names of other kinds, and TYPE names
		// without "_", stay whole.
		if (objectType == EAbapObjectType.TYPE && normalizedTypeName.contains("_")) {
			normalizedTypeName = StringUtils.getFirstPart(normalizedTypeName, '_');
		}

		return normalizedTypeName;
	}
}
