package com.melnevo.core.metrics.directory;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The metric directory of the hidden metrics (those with {@code EMetricProperty.HIDDEN}) of the code: their values per
 * file and directory, in the order of the hidden metric schema. The public metrics are in the
 * {@link MetricDirectoryIndex}.
 */
@Index(name = HiddenMetricDirectoryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = { byte[].class })
public class HiddenMetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "hidden-metrics-dir";

	/** Constructor. */
	public HiddenMetricDirectoryIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return INDEX_NAME;
	}
}
