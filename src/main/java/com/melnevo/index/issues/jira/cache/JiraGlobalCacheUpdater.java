package com.melnevo.index.issues.jira.cache;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.synchronization.JiraConnectionConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;

import tools.jackson.databind.JsonNode;

/**
 * Brings the {@link JiraGlobalCacheIndex} up to date for one configuration: polls the issues Jira changed since the
 * last poll (at most once per polling interval) and, once a day, removes issues that no longer match the
 * configuration (deleted, moved or retyped in Jira).
 */
public class JiraGlobalCacheUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The format of Jira's timestamps, e.g. {@code 2017-11-17T12:30:08.000+0000}. */
	private static final DateTimeFormatter JIRA_TIMESTAMP_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** The format of dates in JQL (minute precision). */
	private static final DateTimeFormatter JQL_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");

	/**
	 * How far before the last poll changes are queried again, covering the minute precision of JQL and a time zone of
	 * the Jira user that differs from UTC.
	 */
	private static final Duration POLL_OVERLAP = Duration.ofDays(1);

	/** The minimum time between two cleanups. */
	private static final Duration CLEANUP_INTERVAL = Duration.ofDays(1);

	private final JiraConnectionConfiguration configuration;

	private final Duration pollingInterval;

	private final JiraGlobalCacheIndex cacheIndex;

	/** Constructor. */
	public JiraGlobalCacheUpdater(JiraConnectionConfiguration configuration, Duration pollingInterval,
			JiraGlobalCacheIndex cacheIndex) {
		this.configuration = configuration;
		this.pollingInterval = pollingInterval;
		this.cacheIndex = cacheIndex;
	}

	/** Polls the changed issues if the last poll lies more than the polling interval back. */
	public void updateCacheDataIfNeeded() throws StorageException, ServiceCallException, BugTrackerException {
		int configurationId = configuration.getConfigurationId();
		long now = System.currentTimeMillis();
		var lastPoll = cacheIndex.getTimestamp(configurationId, JiraGlobalCacheIndex.ETimestamp.POLL);
		if (lastPoll.isPresent() && now - lastPoll.getAsLong() < pollingInterval.toMillis()) {
			return;
		}
		String jql = buildJql();
		if (lastPoll.isPresent()) {
			OffsetDateTime since = Instant.ofEpochMilli(lastPoll.getAsLong()).minus(POLL_OVERLAP).atOffset(ZoneOffset.UTC);
			jql = "(" + jql + ") AND updated >= \"" + JQL_DATE_FORMAT.format(since) + "\"";
		}
		List<JiraGlobalCacheIndex.CachedIssue> issues = new ArrayList<>();
		forEachIssue(jql + " ORDER BY updated ASC", issue -> issues.add(toCachedIssue(issue)));
		cacheIndex.storeIssues(configurationId, issues);
		cacheIndex.setTimestamp(configurationId, JiraGlobalCacheIndex.ETimestamp.POLL, now);
		LOGGER.debug("Cached {} changed issues for Jira configuration {}", issues.size(), configurationId);
	}

	/** Removes the cached issues that no longer match the configuration, at most once a day. */
	public void performCacheCleanupIfNeeded(long currentImportStart)
			throws StorageException, ServiceCallException, BugTrackerException {
		int configurationId = configuration.getConfigurationId();
		var lastCleanup = cacheIndex.getTimestamp(configurationId, JiraGlobalCacheIndex.ETimestamp.CLEANUP);
		if (lastCleanup.isPresent() && currentImportStart - lastCleanup.getAsLong() < CLEANUP_INTERVAL.toMillis()) {
			return;
		}
		Set<String> existing = new HashSet<>();
		forEachIssue(buildJql(), issue -> existing.add(issue.get("key").asString()));
		List<String> deleted = cacheIndex.getAllStoredIssueIds(configurationId).stream()
				.filter(key -> !existing.contains(key)).toList();
		cacheIndex.removeIssues(configurationId, deleted);
		cacheIndex.setTimestamp(configurationId, JiraGlobalCacheIndex.ETimestamp.CLEANUP, currentImportStart);
	}

	/** Returns the JQL selecting the issues of the configured projects and issue types. */
	private String buildJql() {
		List<String> conditions = new ArrayList<>();
		if (!configuration.getProjects().isEmpty()) {
			conditions.add("project in (" + quote(configuration.getProjects()) + ")");
		}
		if (!configuration.getIssueTypes().isEmpty()) {
			conditions.add("issuetype in (" + quote(configuration.getIssueTypes()) + ")");
		}
		if (conditions.isEmpty()) {
			return "created >= \"1970/01/01 00:00\"";
		}
		return String.join(" AND ", conditions);
	}

	private static String quote(Collection<String> values) {
		return values.stream().map(value -> "\"" + value.replace("\"", "\\\"") + "\"").collect(Collectors.joining(", "));
	}

	/** Runs the query page by page and hands each issue of the result to the consumer. */
	private void forEachIssue(String jql, IssueConsumer consumer) throws ServiceCallException, BugTrackerException {
		JiraClient client = new JiraClient(configuration.getUrl(), configuration.getUsername(),
				configuration.getPassword(), configuration.getCookies());
		int startAt = 0;
		while (true) {
			JsonNode page;
			try {
				page = JsonUtils.deserializeFromJson(client.searchIssues(jql, startAt));
			} catch (JsonSerializationException e) {
				throw new BugTrackerException("Invalid search result from Jira", e);
			}
			JsonNode issues = page.get("issues");
			if (issues == null || issues.isEmpty()) {
				return;
			}
			for (JsonNode issue : issues) {
				consumer.accept(issue);
			}
			startAt += issues.size();
			if (startAt >= page.path("total").asInt()) {
				return;
			}
		}
	}

	/** Converts an issue of a search result into a cache entry. */
	private static JiraGlobalCacheIndex.CachedIssue toCachedIssue(JsonNode issue) {
		String updated = issue.path("fields").path("updated").asString();
		long updatedMillis = OffsetDateTime.parse(updated, JIRA_TIMESTAMP_FORMAT).toInstant().toEpochMilli();
		return new JiraGlobalCacheIndex.CachedIssue(issue.get("key").asString(), updatedMillis,
				JsonUtils.getJsonMapper().writeValueAsString(issue));
	}

	/** Consumer of the issues of a search result. */
	@FunctionalInterface
	private interface IssueConsumer {

		/** Processes one issue. */
		void accept(JsonNode issue);
	}
}
