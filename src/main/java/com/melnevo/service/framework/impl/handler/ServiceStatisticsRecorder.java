package com.melnevo.service.framework.impl.handler;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.service_log.ServiceLoadIndex;
import com.melnevo.index.usage_data.UserAgentsIndex;
import com.melnevo.service.framework.IServiceStatisticsRecorder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Records service usage statistics and regularly persists them to indices.
 */
class ServiceStatisticsRecorder implements IServiceStatisticsRecorder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * How often this service was called since {@link #serviceCallCount} was last saved to
	 * the {@link #serviceLoadIndex}.
	 */
	private final AtomicInteger serviceCallCount = new AtomicInteger();

	/**
	 * Cache mapping usernames to timestamps indicating when these users were last seen.
	 */
	private final Map<String, Long> userLastActiveTime = new HashMap<>();

	/**
	 * Maps projects to the users that accessed them in the sense of {@link #updateUserAccess(IProjectId, String)}.
	 * To be moved into the index in persistent storage regularly.
	 */
	private final SetMap<PublicProjectId, String> userActivity = new SetMap<>();

	/**
	 * Maps username to user agent to last seen timestamp. To be moved into the index in persistent storage regularly.
	 */
	private final TwoDimHashMap<String, String, Long> userAgents = new TwoDimHashMap<>();

	private final UserLastActivityIndex userLastActivityIndex;

	private final ProjectIndex projectIndex;

	private final UserAgentsIndex userAgentsIndex;

	private final Timer persisterTimer;

	/**
	 * Indexing overview about which user used the service and last accessed which project.
	 */
	private final ProjectUserActivityIndex projectUserActivityIndex;

	/** Index for generic service statistics. */
	private final ServiceLoadIndex serviceLoadIndex;

	/**
	 * @param serviceLoadIndex          To gather generic service statistics. These are independent
	 *                                  metrics that do not require a logged-in user.
	 * @param userLastActivityIndex     to build an index with information about the last activity time of a
	 *                                  user.
	 * @param projectUserActivityIndex  Index that gathers info which users have recently been accessing which projects.
	 * @param userAgentsIndex           Index that gathers info about which user uses which user agents to access
	 *                                  Melnevo.
	 * @param projectIndex              Index used to resolve the projects of recorded activity.
	 */
	ServiceStatisticsRecorder(ServiceLoadIndex serviceLoadIndex, UserLastActivityIndex userLastActivityIndex,
			ProjectUserActivityIndex projectUserActivityIndex, ProjectIndex projectIndex,
			UserAgentsIndex userAgentsIndex) {
		this.userLastActivityIndex = userLastActivityIndex;
		this.serviceLoadIndex = serviceLoadIndex;
		this.projectUserActivityIndex = projectUserActivityIndex;
		this.projectIndex = projectIndex;
		this.userAgentsIndex = userAgentsIndex;
		// Daemon timer, so the periodic tasks never keep the JVM alive; both tasks share one
		// thread and run one after another.
		persisterTimer = new Timer(true);
		persisterTimer.scheduleAtFixedRate(new StatisticsPersisterTask(), DurationUtils.ONE_MINUTE.toMillis(),
				DurationUtils.ONE_MINUTE.toMillis());
		// The wipe runs hourly after a one-minute delay; the persist task runs every minute.
		persisterTimer.scheduleAtFixedRate(new StatisticsWiperTask(), DurationUtils.ONE_MINUTE.toMillis(),
				DurationUtils.ONE_HOUR.toMillis());
	}

	@Override
	public void updateUserAccess(IProjectId projectId, String username) {
		long currentTimeMillis = System.currentTimeMillis();
		// The last-active time is recorded even when no project is given.
		synchronized (userLastActiveTime) {
			userLastActiveTime.put(username, currentTimeMillis);
		}
		if (projectId == null) {
			return;
		}
		synchronized (userActivity) {
			// Internal project ids are never recorded, so the cast below only ever sees public
			// ids.
			if (projectId.isInternal()) {
				return;
			}
			userActivity.add((PublicProjectId) projectId, username);
		}
	}

	@Override
	public void updateUserAgent(String user, String userAgent) {
		CCSMAssert.isNotNull(user);
		synchronized (userAgents) {
			// An empty or null user agent is stored as "unknown", so all such calls share one
			// entry per user.
			userAgents.putValue(user, StringUtils.isEmptyOrElse(userAgent, "unknown"), System.currentTimeMillis());
		}
	}

	/**
	 * Increments the number of recorded service calls.
	 */
	@Override
	public void incServiceCalls() {
		serviceCallCount.incrementAndGet();
	}

	private class StatisticsPersisterTask extends TimerTask {

		@Override
		public void run() {
			try {
				persistServiceCallCount();
				persistAndCleanLastAccessTime();
				persistProjectActivity();
				persistUserAgentStatistics();
			} catch (StorageException e) {
				LOGGER.error("Could not persist service statistics: " + e.getMessage(), e);
			}
		}

		private void persistServiceCallCount() throws StorageException {
			// Reading and resetting in one step means calls made during the save are counted in
			// the next interval and none are lost.
			int serviceCalls = serviceCallCount.getAndSet(0);
			serviceLoadIndex.updateServiceCalls(System.currentTimeMillis(), serviceCalls);
		}

		private void persistUserAgentStatistics() throws StorageException {
			TwoDimHashMap<String, String, Long> userAgentsCopy = new TwoDimHashMap<>();
			// A snapshot is taken and the map cleared under the lock, so the storage write runs
			// without blocking request threads.
			synchronized (userAgents) {
				userAgentsCopy.putAll(userAgents);
				userAgents.clear();
			}
			userAgentsIndex.updateUserAgents(userAgentsCopy);
		}

		private void persistAndCleanLastAccessTime() throws StorageException {
			// Every user seen is persisted, but only entries older than one minute are evicted, so
			// recently active users stay cached and are written again on the next run.
			long entryCutoff = System.currentTimeMillis() - DurationUtils.ONE_MINUTE.toMillis();

			PairList<String, Long> usernameToLastActivityTimestamp;
			synchronized (userLastActiveTime) {
				usernameToLastActivityTimestamp = new PairList<>(userLastActiveTime);
				List<String> removeKeys = CollectionUtils.filterAndMap(userLastActiveTime.entrySet(),
						entry -> entry.getValue() < entryCutoff, Map.Entry::getKey);
				CollectionUtils.removeAll(userLastActiveTime.keySet(), removeKeys);
			}
			userLastActivityIndex.setLastActivity(usernameToLastActivityTimestamp);
		}

		/**
		 * Stores which users have been active in which projects since the last call.
		 */
		private void persistProjectActivity() throws StorageException {
			long timestamp = System.currentTimeMillis();
			SetMap<PublicProjectId, String> userActivityCopy;
			synchronized (userActivity) {
				userActivityCopy = new SetMap<>(userActivity);
				userActivity.clear();
			}
			for (PublicProjectId projectId : userActivityCopy.getKeys()) {
				// Projects that can no longer be resolved, for example deleted ones, are skipped
				// and their activity is dropped.
				Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
				if (projectInfo.isEmpty()) {
					continue;
				}
				// Activity is recorded under every public id of the project, so lookups by any
				// alias find it.
				for (PublicProjectId projectKey : projectInfo.get().getPublicIds()) {
					projectUserActivityIndex.recordActivity(projectKey, userActivityCopy.getCollection(projectId),
							timestamp);
				}
			}
		}
	}

	private class StatisticsWiperTask extends TimerTask {

		@Override
		public void run() {
			try {
				userAgentsIndex.wipeExpiredData();
			} catch (StorageException e) {
				LOGGER.error("Could not wipe outdated service statistics: " + e.getMessage(), e);
			}
		}
	}
}
