package com.melnevo.index.usage;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The accumulated number of executions (usages) of each method, keyed by the method's key (see
 * {@code AssociatedMethodInfo#getKey()}), which starts with the uniform path of the method's file. The usage within a
 * time range is the difference of the counts at its end and start.
 */
@Index(name = MethodUsageCountIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = Long.class)
public class MethodUsageCountIndex extends SerializationBasedValueIndexBase<Long> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-usage-counts";

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/** Returns the usage counts of the methods whose keys start with the given uniform path prefix. */
	public PairList<String, Long> getMethodUsageCounts(String uniformPathPrefix) throws StorageException {
		return getEntriesStartingWith(uniformPathPrefix);
	}
}
