package com.melnevo.index.resource.preprocessor;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;

/**
 * Stores, per uniform path of a C/C++ file, the profile defines that apply to it where the profile defines of its
 * code scope depend on the path (e.g. because they include files relative to it). They replace the defines stored
 * for the code scope in the {@link CppCodeScopePreprocessorInputsIndex}.
 */
@Index(name = CppPathDependentProfileDefinesIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ArrayList.class)
public class CppPathDependentProfileDefinesIndex extends SerializationBasedValueIndexBase<ArrayList<MacroDefinition>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "cpp-path-dependent-profile-defines";

	/** Constructor. */
	public CppPathDependentProfileDefinesIndex(IStore store) {
		super(store);
	}

	/** Returns the profile defines of the file, or {@code null} if none are stored. */
	public @Nullable List<MacroDefinition> getDefines(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Stores the profile defines of the file. */
	public void setDefines(String uniformPath, List<MacroDefinition> defines) throws StorageException {
		setValue(uniformPath, new ArrayList<>(defines));
	}

	/** Removes the profile defines of the files. */
	public void removeDefines(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
