package com.melnevo.core.user;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records which users were active in which project on which day. User names are stored anonymized (hashed), so the
 * index can count distinct users without revealing who they are.
 */
@Index(name = ProjectUserActivityIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectUserActivityIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "project-user-activity";

	/** Separates the project and the day in the keys. */
	private static final String SEPARATOR = "|";

	/** The anonymized user names per project and day (start of the day in ms, zero-padded). */
	private final ValueIndex<HashSet<String>> delegate;

	/** Constructor. */
	public ProjectUserActivityIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the anonymized forms of the given user names. */
	public static Set<String> anonymizeUserNames(Collection<String> userNames) {
		Set<String> result = new HashSet<>();
		for (String userName : userNames) {
			result.add(DigestUtils.sha256Hex(userName.getBytes(StandardCharsets.UTF_8)));
		}
		return result;
	}

	/** Records that the users were active in the project at the given time. */
	public void recordActivity(PublicProjectId projectId, Collection<String> userNames, long timestamp)
			throws StorageException {
		String key = buildKey(projectId, Instant.ofEpochMilli(timestamp).truncatedTo(ChronoUnit.DAYS));
		delegate.runLocked(key, () -> {
			HashSet<String> users = delegate.getValue(key);
			if (users == null) {
				users = new HashSet<>();
			}
			users.addAll(anonymizeUserNames(userNames));
			delegate.setValue(key, users);
		});
	}

	/** Returns the anonymized names of the users active in the project on the days from start (inclusive) to end (exclusive). */
	public Set<String> getUniqueUsers(PublicProjectId projectId, Instant start, Instant end) throws StorageException {
		Set<String> result = new HashSet<>();
		String startKey = buildKey(projectId, start.truncatedTo(ChronoUnit.DAYS));
		String endKey = buildKey(projectId, end);
		PairList<String, HashSet<String>> entries = delegate.getEntriesStartingWith(projectId + SEPARATOR);
		entries.forEach((key, users) -> {
			if (key.compareTo(startKey) >= 0 && key.compareTo(endKey) < 0) {
				result.addAll(users);
			}
		});
		return result;
	}

	/** Returns the number of distinct users active in any of the projects in the time range, except the excluded users. */
	public int getNumberOfUniqueUsers(List<PublicProjectId> projectIds, Instant start, Instant end,
			Set<String> excludedUserNames) throws StorageException {
		Set<String> users = new HashSet<>();
		for (PublicProjectId projectId : projectIds) {
			users.addAll(getUniqueUsers(projectId, start, end));
		}
		users.removeAll(anonymizeUserNames(excludedUserNames));
		return users.size();
	}

	/** Removes the activity of the days before the given time. */
	public void purgeEntriesOlderThan(Instant threshold) throws StorageException {
		String thresholdDay = formatDay(threshold.truncatedTo(ChronoUnit.DAYS));
		delegate.removeValuesMatching(
				key -> key.substring(key.lastIndexOf(SEPARATOR) + 1).compareTo(thresholdDay) < 0);
	}

	/** Returns the key for the project and the day. */
	private static String buildKey(PublicProjectId projectId, Instant day) {
		return projectId + SEPARATOR + formatDay(day);
	}

	/** Formats the time so that the formatted times sort like the times. */
	private static String formatDay(Instant day) {
		return String.format("%020d", day.toEpochMilli());
	}
}
