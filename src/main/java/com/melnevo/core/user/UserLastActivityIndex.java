package com.melnevo.core.user;

import com.melnevo.index.usage_data.EUserActivityPeriods;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The time of the last activity of each user (web and API access) and of each committer (last commit seen in an
 * analysed repository).
 */
@Index(name = UserLastActivityIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserLastActivityIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-last-activity";

	/** The time of the last access by user name. */
	private final ValueIndex<Long> userActivity;

	/** The time of the last commit by committer name. */
	private final ValueIndex<Long> committerActivity;

	/** Constructor. */
	public UserLastActivityIndex(IStore store) {
		userActivity = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "users"));
		committerActivity = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "committers"));
	}

	/** Stores the times of the last activity of the given users. */
	public void setLastActivity(PairList<String, Long> usernameToLastActivityTimestamp) throws StorageException {
		userActivity.setValues(usernameToLastActivityTimestamp);
	}

	/** Returns the times of the last activity of all users. */
	public List<Long> getLastActivityTimestamps() throws StorageException {
		return userActivity.getAllEntries().extractSecondList();
	}

	/** Returns the time of the last activity by user name. */
	public Map<String, Long> getLastActivityByUser() throws StorageException {
		return userActivity.getAllEntries().toMap();
	}

	/** Returns the times of the last activity of all users except the given (e.g. technical) users. */
	public List<Long> getLastActivityTimestamps(Collection<String> excludedUserNames) throws StorageException {
		Set<String> excluded = new HashSet<>(excludedUserNames);
		return userActivity.getAllEntries().filter((username, timestamp) -> !excluded.contains(username))
				.extractSecondList();
	}

	/** Returns the number of committers whose last commit lies in the given period before now. */
	public int getNumberOfCommitters(EUserActivityPeriods period) throws StorageException {
		long start = System.currentTimeMillis() - getDuration(period).toMillis();
		return (int) committerActivity.getAllEntries().extractSecondList().stream()
				.filter(timestamp -> timestamp >= start).count();
	}

	/** Returns the length of the period. */
	private static Duration getDuration(EUserActivityPeriods period) {
		return switch (period.name()) {
			case "LAST_DAY" -> Duration.ofDays(1);
			case "LAST_WEEK" -> Duration.ofDays(7);
			case "LAST_MONTH" -> Duration.ofDays(30);
			case "LAST_90DAYS" -> Duration.ofDays(90);
			case "LAST_180DAYS" -> Duration.ofDays(180);
			default -> Duration.ofDays(365);
		};
	}
}
