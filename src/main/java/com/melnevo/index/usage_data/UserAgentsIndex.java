package com.melnevo.index.usage_data;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/** Stores for each user the user agents (e.g. browsers) used to access Melnevo, with the time each was last seen. */
@Index(name = UserAgentsIndex.INDEX_NAME, valueClasses = HashMap.class)
public class UserAgentsIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-agents";

	/** How long a user agent is kept after it was last seen. */
	public static final Duration RETENTION_PERIOD = Duration.ofDays(365);

	/** Constructor. */
	public UserAgentsIndex(IStore store) {
		super(store);
	}

	/** Records the given last-seen times (ms since 1970) by user and user agent, keeping the later times. */
	public void updateUserAgents(TwoDimHashMap<String, String, Long> lastSeenByUserAndAgent) throws StorageException {
		store.performWithLock(() -> {
			for (String user : lastSeenByUserAndAgent.getFirstKeys()) {
				HashMap<String, Long> lastSeenByAgent = getLastSeenByAgent(user);
				for (String agent : lastSeenByUserAndAgent.getSecondKeys(user)) {
					lastSeenByAgent.merge(agent, lastSeenByUserAndAgent.getValue(user, agent), Math::max);
				}
				store.putWithString(user, StorageUtils.serialize(lastSeenByAgent));
			}
		});
	}

	/** Returns the last-seen times (ms since 1970) by user and user agent. */
	public TwoDimHashMap<String, String, Long> getUserAgents() throws StorageException {
		TwoDimHashMap<String, String, Long> result = new TwoDimHashMap<>();
		for (Map.Entry<String, HashMap<String, Long>> entry : readAll().entrySet()) {
			entry.getValue().forEach((agent, lastSeen) -> result.putValue(entry.getKey(), agent, lastSeen));
		}
		return result;
	}

	/** Removes the user agents that were not seen within the {@link #RETENTION_PERIOD}. */
	public void wipeExpiredData() throws StorageException {
		long cutoff = System.currentTimeMillis() - RETENTION_PERIOD.toMillis();
		store.performWithLock(() -> {
			for (Map.Entry<String, HashMap<String, Long>> entry : readAll().entrySet()) {
				HashMap<String, Long> lastSeenByAgent = entry.getValue();
				if (!lastSeenByAgent.values().removeIf(lastSeen -> lastSeen < cutoff)) {
					continue;
				}
				if (lastSeenByAgent.isEmpty()) {
					store.removeWithString(entry.getKey());
				} else {
					store.putWithString(entry.getKey(), StorageUtils.serialize(lastSeenByAgent));
				}
			}
		});
	}

	private HashMap<String, Long> getLastSeenByAgent(String user) throws StorageException {
		HashMap<String, Long> lastSeenByAgent = StorageUtils.deserialize(store.getWithString(user));
		if (lastSeenByAgent == null) {
			return new HashMap<>();
		}
		return lastSeenByAgent;
	}

	/** Returns the stored last-seen times by user. */
	private Map<String, HashMap<String, Long>> readAll() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> {
			keys.add(key);
			values.add(value);
		});
		Map<String, HashMap<String, Long>> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			result.put(new String(keys.get(i), StandardCharsets.UTF_8), StorageUtils.deserialize(values.get(i)));
		}
		return result;
	}
}
