package org.solmerio.engine.index.system_info;

import com.melnevo.core.runtime.api.ProcessIdManager;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

/**
 * A part of the system information (e.g. about the Java VM or the system load) of one process, as shown on the
 * system information page. A fragment is valid for its update interval after it was created.
 */
public abstract class SystemInfoFragmentBase implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1;

	/** The process the fragment describes. */
	private final String processId = ProcessIdManager.getProcessId();

	/** When the fragment was created (ms since 1970). */
	private final long timestamp = System.currentTimeMillis();

	/** The interval in which the fragment is renewed. */
	private final long updateIntervalMillis;

	/** Constructor for a fragment that is renewed in the given interval. */
	protected SystemInfoFragmentBase(long updateIntervalMillis) {
		this.updateIntervalMillis = updateIntervalMillis;
	}

	/** Constructor for a fragment that defines its update interval by overriding {@link #getUpdateIntervalMillis()}. */
	protected SystemInfoFragmentBase() {
		this(Long.MAX_VALUE);
	}

	/** Returns the caption of the fragment. */
	public abstract String getFragmentCaption();

	/** Returns the interval in which the fragment is renewed; it is outdated after that. */
	public long getUpdateIntervalMillis() {
		return updateIntervalMillis;
	}

	/** Returns the information of the fragment as named entries. */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();

	/** Returns the position of the fragment among the fragments of a process (lower first). */
	public int getFragmentOrder() {
		return 0;
	}

	/** Returns the process the fragment describes. */
	public String getProcessId() {
		return processId;
	}

	/** Returns when the fragment was created (ms since 1970). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns when the fragment was created. */
	public Instant getCreatedAt() {
		return Instant.ofEpochMilli(timestamp);
	}

	/**
	 * Whether the fragment is still up to date at the given time, i.e. not older than its update interval (with some
	 * slack, since the renewal may be late).
	 */
	public boolean isValidAt(long time) {
		long interval = getUpdateIntervalMillis();
		if (interval >= (Long.MAX_VALUE - timestamp) / 2) {
			return true;
		}
		return time <= timestamp + 2 * interval;
	}
}
