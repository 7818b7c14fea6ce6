package com.melnevo.index.testimpact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The manual SAP test runs whose coverage still has to be fetched, by test key. Runs are removed once their report
 * was integrated or when they are older than the retention period.
 */
@Index(name = TemporarySapTestInfoIndex.INDEX_NAME, valueClasses = ManualSapTestInfo.class)
public class TemporarySapTestInfoIndex extends SerializationBasedValueIndexBase<ManualSapTestInfo>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "temporary-sap-test-infos";

	/** How long test runs are kept. */
	private static final Duration RETENTION = Duration.ofDays(7);

	/** Constructor. */
	public TemporarySapTestInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the test runs whose coverage has not been fetched yet. */
	public List<ManualSapTestInfo> getTestsToBeFetched() throws StorageException {
		List<ManualSapTestInfo> result = new ArrayList<>();
		for (ManualSapTestInfo info : getAllEntries().getSecondList()) {
			if (info.getReport() == null) {
				result.add(info);
			}
		}
		return result;
	}

	/** Stores the test run. */
	public void setTestInfo(ManualSapTestInfo testInfo) throws StorageException {
		setValue(testInfo.makeKey(), testInfo);
	}

	/** Removes the test run. */
	public void removeTestInfo(String testKey) throws StorageException {
		removeValue(testKey);
	}

	/** Removes the test runs whose report was fetched and integrated, and those that started before the retention period. */
	public void removeOldAndIntegratedReports() throws StorageException {
		long cutoff = System.currentTimeMillis() - RETENTION.toMillis();
		PairList<String, ManualSapTestInfo> entries = getAllEntries();
		List<String> toRemove = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			if (entries.getSecond(i).getReport() != null || entries.getSecond(i).getStartTimestamp() < cutoff) {
				toRemove.add(entries.getFirst(i));
			}
		}
		removeValues(toRemove);
	}
}
