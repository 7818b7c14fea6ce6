package com.melnevo.index.baseline;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Project-specific index to store baselines.
 *
 */
@Index(name = BaselineIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class BaselineIndex implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "baselines";

	// Entries are keyed by baseline name, so setting a name again overwrites the earlier baseline.
	private final ValueIndex<BaselineInfo> delegate;

	/** Constructor. */
	public BaselineIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Returns information about the baseline with the given name. */
	public @Nullable BaselineInfo getBaseline(String baselineName) throws StorageException {
		return delegate.getValue(baselineName);
	}

	/** Returns information about all baselines in this project. */
	public List<BaselineInfo> getAllBaselines() throws StorageException {
		// Returns only the stored values; the names are dropped.
		return delegate.getAllEntries().getSecondList();
	}

	/** Adds a baseline with the given name. */
	public void setBaseline(String baselineName, BaselineInfo baseline) throws StorageException {
		delegate.setValue(baselineName, baseline);
	}

	/** Removes the baseline with the given name. */
	public void removeBaseline(String baselineName) throws StorageException {
		delegate.removeValue(baselineName);
	}

	/**
	 * Copy the BaselineIndex from the "from" store to the "into" store, if a baseline does not have the name
	 * "Start Revision". The baseline "Start Revision" is dynamically generated and thus does not need to be
	 * exported and imported.
	 */
	public static void copyWithoutStartRevision(IStore from, IStore into) throws StorageException {
		// Entries are copied one by one, so baselines already in the target store stay unless
		// their name matches one from the source.
		BaselineIndex intoIndex = new BaselineIndex(into);
		PairList<String, BaselineInfo> fromEntries = new BaselineIndex(from).delegate.getAllEntries();
		for (int i = 0; i < fromEntries.size(); i++) {
			String baselineName = fromEntries.getFirst(i);
			// Skipped because the creator regenerates this baseline from the target project's own
			// data after import.
			if (!baselineName.equals(StartRevisionBaselineCreator.START_REVISION_BASELINE_NAME)) {
				intoIndex.setBaseline(baselineName, fromEntries.getSecond(i));
			}
		}
	}
}
