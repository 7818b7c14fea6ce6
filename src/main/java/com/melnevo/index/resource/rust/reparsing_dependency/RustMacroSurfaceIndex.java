package com.melnevo.index.resource.rust.reparsing_dependency;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Storage of the {@link MacroSurface} for each Rust file, keyed by uniform path.
 */
@Index(name = RustMacroSurfaceIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {RustMacroSurfaceIndex.MacroSurface.class})
public class RustMacroSurfaceIndex extends IndexBase implements IProjectIndex {

	/** Index name used in the Index annotation. */
	public static final String INDEX_NAME = "rust-macro-surface";

	/**
	 * Creates a new persistent index of macro surfaces of Rust files backed by the given store.
	 */
	public RustMacroSurfaceIndex(IStore store) {
		// Unlike the dependency index, this index passes false to the base constructor.
		super(store, false);
	}

	/**
	 * Stores the updated macro surfaces for all given paths in one step. Entries of paths that are not given keep
	 * their previous state.
	 *
	 * @param surfacesPerUniformPath maps of all computed macro surfaces by uniform path.
	 */
	public void putUpdatedSurfaces(Map<String, MacroSurface> surfacesPerUniformPath) throws StorageException {
		// Keys are abbreviated uniform paths; values are serialized MacroSurface records stored as
		// they are.
		IStorageAbbreviator abbreviator = loadAbbreviator();
		Map<String, StorageAbbreviation> uniformPathAbbreviationMap = abbreviator
				.abbreviateAsMap(surfacesPerUniformPath.keySet());

		PairList<byte[], byte[]> serializedData = new PairList<>();
		for (Map.Entry<String, MacroSurface> entry : surfacesPerUniformPath.entrySet()) {
			// Every given path is in the abbreviation map, because the map is built from these
			// same keys.
			byte[] key = uniformPathAbbreviationMap.get(entry.getKey()).toByteArray();
			serializedData.add(key, StorageUtils.serialize(entry.getValue()));
		}

		// All entries go in one bulk put; paths not given are neither overwritten nor removed.
		store.put(serializedData);
	}

	/**
	 * Returns the MacroSurface info for the given uniform paths. The resulting Map contains all macro surfaces from the
	 * current index state for the given uniform paths. The macro surfaces does not contain an entry for the given
	 * uniform path if there is no entry available in the current index state.
	 */
	public Map<String, MacroSurface> getMacroSurfaces(List<String> uniformPaths) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();

		List<byte[]> abbreviatedPaths = CollectionUtils.map(abbreviator.abbreviateAll(uniformPaths),
				StorageAbbreviation::toByteArray);

		// Values come back in request order and are null for paths without an entry, so index i
		// matches uniformPaths[i].
		List<MacroSurface> values = StorageUtils.deserializeValues(store.get(abbreviatedPaths));
		Map<String, MacroSurface> surfaces = new HashMap<>();
		for (int i = 0; i < values.size(); i++) {
			// Missing paths are left out of the map instead of being mapped to null.
			if (values.get(i) != null) {
				surfaces.put(uniformPaths.get(i), values.get(i));
			}
		}
		return surfaces;
	}

	/**
	 * Removes all entries for the given uniform paths from the index.
	 *
	 * @param deletedUniformPaths uniform paths to be removed from the index.
	 */
	public void remove(List<String> deletedUniformPaths) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();
		List<byte[]> abbreviatedPaths = CollectionUtils.map(abbreviator.abbreviateAll(deletedUniformPaths),
				StorageAbbreviation::toByteArray);
		// Removing a path that has no entry is part of the same bulk call as the others.
		store.remove(abbreviatedPaths);
	}

	private IStorageAbbreviator loadAbbreviator() {
		// The store must provide the abbreviation capability; the Optional is unwrapped without a
		// check.
		return store.getCapability(IAbbreviationStoreCapability.class).get().abbreviator();
	}

	/**
	 * All macro surface fingerprints of a Rust file.
	 */
	@IndexValueClass(containedInBackup = false)
	public record MacroSurface(String crateVisibleFingerprint, String fileOnlyFingerprint) implements Serializable {
		/**
		 * Changing the record components needs a new serialVersionUID, or stored values of the old
		 * form will not deserialize.
		 */
		@Serial
		private static final long serialVersionUID = 1L;
	}
}
