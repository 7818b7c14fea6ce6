package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.SourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps the ABAP processing blocks as the coverage analyzer names them ({@link ScovIdFeature#getMethodKey()}) to
 * their source locations. The mappings are stored per file (key: uniform path), so a changed file replaces its
 * mappings.
 */
@Index(name = AbapScovMethodMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = SourceLocation.class)
public class AbapScovMethodMappingIndex extends SerializationBasedValueIndexBase<HashMap<String, SourceLocation>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "abap-scov-method-mappings";

	/** Constructor. */
	public AbapScovMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the mappings of the files from method key to source location. */
	public Map<String, SourceLocation> getMappings(List<String> uniformPaths) throws StorageException {
		Map<String, SourceLocation> result = new HashMap<>();
		for (@Nullable HashMap<String, SourceLocation> mappings : getValues(uniformPaths)) {
			if (mappings != null) {
				result.putAll(mappings);
			}
		}
		return result;
	}

	/** Replaces the mappings of the file. */
	public void setMappings(String uniformPath, HashMap<String, SourceLocation> mappings) throws StorageException {
		setValue(uniformPath, mappings);
	}

	/** Removes the mappings of the files. */
	public void removeMappings(Collection<String> uniformPaths) throws StorageException {
		removeValues(new ArrayList<>(uniformPaths));
	}
}
