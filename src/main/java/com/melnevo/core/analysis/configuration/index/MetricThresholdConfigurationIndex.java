/*
 * Stores metric threshold configurations in a global index under their names and reads them back,
 * all through one LastChangeTrackingValueIndex delegate that also records when the content last
 * changed. Writes go through setThresholdConfiguration and removeThresholdConfiguration.
 * createContentHash opens the index from the global storage system and turns that last-change time
 * into a string, so any write changes the hash.
 */
package com.melnevo.core.analysis.configuration.index;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

@Index(name = MetricThresholdConfigurationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
        EStorageOption.BACKUP })
public class MetricThresholdConfigurationIndex implements IGlobalIndex, IChangeTrackingIndex {

	// Every read and write goes through this delegate; the class adds only the key choice and the
	// hash.
	private final LastChangeTrackingValueIndex<MetricThresholdConfiguration> delegate;
	public static final String INDEX_NAME = "metric-threshold-configurations";

	public MetricThresholdConfigurationIndex(IStore store) {
		delegate = new LastChangeTrackingValueIndex<>(store);
	}

	/** Returns the threshold configuration for the supplied name */
	public MetricThresholdConfiguration getConfiguration(String thresholdConfigurationName) throws StorageException {
		return delegate.getValue(thresholdConfigurationName);
	}

	/**
	 * Static method to compute the content hash for this index from its last
	 * change timestamp, or -1 if there is none.
	 */
	public static String createContentHash(IStorageInfo storageInfo) throws StorageException {
		MetricThresholdConfigurationIndex index = storageInfo
				.getGlobalStorageSystem().openGlobalIndex(MetricThresholdConfigurationIndex.class);
		// With no recorded change the hash is "-1"; a change at time 1700 gives "1700".
		return String.valueOf(index.getLastChangeTimestamp().orElse(-1));
	}

	public PairList<String, MetricThresholdConfiguration> getAllThresholdConfigurations() throws StorageException {
		// Returns name/configuration pairs as the delegate yields them.
		return delegate.getAllEntries();
	}

	public void setThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration)
			throws StorageException {
		// The configuration's own name is the key, so saving another configuration with the same
		// name replaces the stored one.
		delegate.setValue(metricThresholdConfiguration.getName(), metricThresholdConfiguration);
	}

	public void removeThresholdConfiguration(String metricThresholdConfigurationName) throws StorageException {
		delegate.removeValue(metricThresholdConfigurationName);
	}

	public OptionalLong getLastChangeTimestamp() throws StorageException {
		// Backs createContentHash; empty when the delegate has no change recorded.
		return delegate.getLastChangeTimestamp();
	}
}
