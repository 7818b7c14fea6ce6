package com.melnevo.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;

/**
 * The performance of the storage system operations of one process in the last monitoring interval: for each kind of
 * operation its number of executions, their average and maximal duration and the number of keys they accessed.
 */
public class StorageSystemPerformanceInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** The interval in which the storage system performance is collected. */
	private static final long UPDATE_INTERVAL_MILLIS = 5000;

	/** Nanoseconds per millisecond. */
	private static final double NANOS_PER_MILLI = 1e6;

	private final ArrayList<SystemInfoEntry> entries = new ArrayList<>();

	/** Constructor. Operations without executions are left out. */
	public StorageSystemPerformanceInfoFragment(List<OperationMonitor.Summary> summaries) {
		for (OperationMonitor.Summary summary : summaries) {
			if (summary.count() == 0) {
				continue;
			}
			String operation = summary.operationName();
			entries.add(new SystemInfoEntry(operation + " operations", summary.count()));
			entries.add(new SystemInfoEntry(operation + " average duration (ms)",
					summary.totalNanos() / NANOS_PER_MILLI / summary.count()));
			entries.add(new SystemInfoEntry(operation + " maximal duration (ms)", summary.maxNanos() / NANOS_PER_MILLI));
			entries.add(new SystemInfoEntry(operation + " keys", summary.keyCount()));
		}
	}

	@Override
	public String getFragmentCaption() {
		return "Storage System Performance";
	}

	@Override
	public long getUpdateIntervalMillis() {
		return UPDATE_INTERVAL_MILLIS;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		return entries;
	}
}
