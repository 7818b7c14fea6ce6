package com.melnevo.index.issues.jira.cache;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.synchronization.JiraConnectionConfiguration;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.OptionalLong;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Server-wide cache of the issues of Jira instances, shared by all connectors with the same configuration (URL,
 * cookies, projects, issue types, custom fields), so each Jira instance is polled once for all projects. The issues
 * are kept as Jira's JSON, by configuration and issue key.
 */
@Index(name = JiraGlobalCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.ENCRYPTED })
public class JiraGlobalCacheIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "jira-global-cache";

	/** Separates the configuration ID and the issue key in keys. */
	private static final String KEY_SEPARATOR = ":";

	private final SimpleCrudIndex<Integer, JiraConnectionConfiguration> configurations;

	private final SimpleCrudIndex<String, CachedIssue> issues;

	/** Per configuration, the time of the last poll and of the last cleanup. */
	private final SimpleCrudIndex<String, Long> timestamps;

	/** Constructor. */
	public JiraGlobalCacheIndex(IStore store) {
		configurations = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "configurations"),
				ISerializer.forInteger(), ISerializer.forSerializable());
		issues = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "issues"), ISerializer.forString(),
				ISerializer.forSerializable());
		timestamps = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "timestamps"), ISerializer.forString(),
				ISerializer.forLong());
	}

	/**
	 * Returns the stored configuration equal to the given one (updating its credentials if they changed), or stores
	 * the given one under a new ID after filling in the custom field IDs and field types from Jira.
	 */
	public synchronized JiraConnectionConfiguration resolveConfiguration(JiraConnectionConfiguration configuration)
			throws StorageException, ServiceCallException, BugTrackerException {
		long hash = configuration.getConfigurationHash();
		int maxId = 0;
		for (JiraConnectionConfiguration stored : getAllConfigurations()) {
			maxId = Math.max(maxId, stored.getConfigurationId());
			if (stored.getConfigurationHash() == hash) {
				if (stored.haveCredentialsChanged(configuration.getUsername(), configuration.getPassword())) {
					stored.setUsername(configuration.getUsername());
					stored.setPassword(configuration.getPassword());
					configurations.put(stored.getConfigurationId(), stored);
				}
				return stored;
			}
		}
		configuration.fillMissingDataFromJira(new JiraClient(configuration.getUrl(), configuration.getUsername(),
				configuration.getPassword(), configuration.getCookies()));
		configuration.setConfigurationId(maxId + 1);
		configurations.put(configuration.getConfigurationId(), configuration);
		return configuration;
	}

	/** Returns all stored configurations. */
	public List<JiraConnectionConfiguration> getAllConfigurations() throws StorageException {
		return configurations.getEntries().getSecondList();
	}

	/** Stores the issues of the configuration, replacing cached versions. */
	public void storeIssues(int configurationId, Collection<CachedIssue> changedIssues) throws StorageException {
		PairList<String, CachedIssue> entries = new PairList<>();
		changedIssues.forEach(issue -> entries.add(key(configurationId, issue.key()), issue));
		issues.put(entries);
	}

	/** Removes the issues with the given keys of the configuration. */
	public void removeIssues(int configurationId, Collection<String> issueKeys) throws StorageException {
		issues.remove(CollectionUtils.map(issueKeys, issueKey -> key(configurationId, issueKey)));
	}

	/** Returns the keys of the issues of the configuration that Jira updated after the given time. */
	public List<String> getIssueIdsChangedSince(int configurationId, long timestamp) throws StorageException {
		List<String> keys = getKeys(configurationId);
		List<String> changed = new ArrayList<>();
		List<@Nullable CachedIssue> cached = issues.get(keys);
		for (CachedIssue issue : cached) {
			if (issue != null && issue.updated() > timestamp) {
				changed.add(issue.key());
			}
		}
		return changed;
	}

	/** Returns the JSON of the issues with the given keys, with <code>null</code> for unknown keys. */
	public List<@Nullable String> getIssueJsonContent(int configurationId, List<String> issueKeys)
			throws StorageException {
		return CollectionUtils.map(issues.get(CollectionUtils.map(issueKeys, issueKey -> key(configurationId, issueKey))),
				issue -> issue == null ? null : issue.json());
	}

	/** Returns the keys of all cached issues of the configuration. */
	public List<String> getAllStoredIssueIds(int configurationId) throws StorageException {
		String prefix = configurationId + KEY_SEPARATOR;
		return CollectionUtils.map(getKeys(configurationId), key -> key.substring(prefix.length()));
	}

	/** Removes the configuration with its issues and timestamps. */
	public void clearForConfigurationId(int configurationId) throws StorageException {
		issues.remove(getKeys(configurationId));
		timestamps.remove(List.of(timestampKey(configurationId, ETimestamp.POLL),
				timestampKey(configurationId, ETimestamp.CLEANUP)));
		configurations.remove(configurationId);
	}

	/** Returns the given timestamp of the configuration, if set. */
	public OptionalLong getTimestamp(int configurationId, ETimestamp kind) throws StorageException {
		return timestamps.get(timestampKey(configurationId, kind)).map(OptionalLong::of).orElseGet(OptionalLong::empty);
	}

	/** Sets the given timestamp of the configuration. */
	public void setTimestamp(int configurationId, ETimestamp kind, long timestamp) throws StorageException {
		timestamps.put(timestampKey(configurationId, kind), timestamp);
	}

	/** Returns the stored keys of the issues of the configuration. */
	private List<String> getKeys(int configurationId) throws StorageException {
		String prefix = configurationId + KEY_SEPARATOR;
		return CollectionUtils.filter(issues.getKeys(), key -> key.startsWith(prefix));
	}

	private static String key(int configurationId, String issueKey) {
		return configurationId + KEY_SEPARATOR + issueKey;
	}

	private static String timestampKey(int configurationId, ETimestamp kind) {
		return configurationId + KEY_SEPARATOR + kind.name();
	}

	/** The timestamps kept per configuration. */
	public enum ETimestamp {

		/** The start of the last poll of changed issues. */
		POLL,

		/** The time of the last removal of issues deleted in Jira. */
		CLEANUP
	}

	/**
	 * A cached issue.
	 *
	 * @param key     the issue key
	 * @param updated the time Jira last updated the issue
	 * @param json    the issue as returned by Jira's search (with rendered fields)
	 */
	public record CachedIssue(String key, long updated, String json) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
