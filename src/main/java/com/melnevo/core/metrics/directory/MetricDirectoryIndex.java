package com.melnevo.core.metrics.directory;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Persistent index for metric directory.
 */
@Index(name = "(dynamic)", options = {EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {
		byte[].class })
public class MetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndexWithDynamicName {

	/**
	 * The unique ID of this index.
	 */
	public static final String INDEX_NAME = "metrics-dir";

	/** The name of this index instance, set via {@link #setName(String)}. */
	private String indexInstanceName;

	/** {@inheritDoc} */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}

	// The name is not set by the constructor, so getName() returns null until this is called; the
	// dynamic index name relies on it.
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	@Override
	public String getName() {
		// May be null if setName(String) was never called.
		return indexInstanceName;
	}

}
