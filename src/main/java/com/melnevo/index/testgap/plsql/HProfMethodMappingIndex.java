package com.melnevo.index.testgap.plsql;

import com.melnevo.index.testgap.SourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the methods of PL/SQL packages as the hierarchical profiler (HProf) names them ({@code PACKAGE.METHOD}) to
 * their source locations. The mappings are stored per file (key: uniform path), so a changed file replaces its
 * mappings.
 */
@Index(name = HProfMethodMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = SourceLocation.class)
public class HProfMethodMappingIndex extends SerializationBasedValueIndexBase<HashMap<String, SourceLocation>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "hprof-method-mappings";

	/** Constructor. */
	public HProfMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Returns all mappings from profiler method name to source location. */
	public PairList<String, SourceLocation> getAllSourceLocations() throws StorageException {
		PairList<String, SourceLocation> result = new PairList<>();
		for (HashMap<String, SourceLocation> mappings : getAllEntries().getSecondList()) {
			mappings.forEach(result::add);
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
