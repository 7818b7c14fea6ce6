package com.melnevo.index.simulink.tracing;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the test coverage of the elements of Simulink models derived from the coverage of the code generated from
 * them, by the uniform path of the model.
 */
@Index(name = DerivedTestCoverageIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = DerivedTestCoverageInfo.class)
public class DerivedTestCoverageIndex extends SerializationBasedValueIndexBase<DerivedTestCoverageInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-derived-test-coverage";

	/** Constructor. */
	public DerivedTestCoverageIndex(IStore store) {
		super(store);
	}

	/** Returns the coverage of the model or {@code null}. */
	public @Nullable DerivedTestCoverageInfo getCoverageInfo(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Stores the coverage of the given models. */
	public void setCoverageInfos(PairList<String, DerivedTestCoverageInfo> infos) throws StorageException {
		setValues(infos);
	}

	/** Removes the coverage of the given models. */
	public void removeCoverageInfos(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
