package com.melnevo.index.usage_data;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.core.utils.VersionUtil;

import java.time.temporal.TemporalAmount;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Collects the usage data that Melnevo reports if the administrator opted in: the numbers of active users and
 * developers, information about the system and the used user agents.
 */
public class UsageDataCollector {

	private final IndexLayer indexLayer;

	/** Constructor. */
	public UsageDataCollector(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/** Returns the number of the given last activity timestamps (ms since 1970) within the given period until now. */
	public static int calculateActiveUsers(TemporalAmount period, List<Long> lastActivityTimestamps) {
		long threshold = DateTimeUtils.zonedNow().minus(period).toInstant().toEpochMilli();
		return (int) lastActivityTimestamps.stream().filter(timestamp -> timestamp >= threshold).count();
	}

	/** Collects the usage data to report with the given option and returns it as JSON. */
	public String collect(UsageDataReportingOption option) throws StorageException, JsonSerializationException {
		// without a licence the data names no licence
		License license = LicenseManager.getInstance().getLicense();
		UsageData usageData = new UsageData(
				InstanceIdOption.getId(indexLayer.openGlobalIndex(ServerOptionIndex.class)),
				license == null ? null : license.getLicensee(), VersionUtil.readMelnevoVersionDetails());
		UserLastActivityIndex lastActivityIndex = indexLayer.openGlobalIndex(UserLastActivityIndex.class);
		List<Long> lastActivityTimestamps = lastActivityIndex
				.getLastActivityTimestamps(indexLayer.openGlobalIndex(UserIndex.class).getTechnicalUserNames());
		usageData.setUsers(countUsers(period -> calculateActiveUsers(period.getAmount(), lastActivityTimestamps)));
		// the developers are the committers recorded in the repository logs, as the licence's active committers
		CommitterDataCollector committers = new CommitterDataCollector(indexLayer);
		usageData.setDevelopers(countUsers(period -> committers.collectCommitterNames(period, Set.of()).size()));
		usageData.setSystemInformation(new SystemInformation(System.getProperty("java.version"),
				System.getProperty("os.name") + " " + System.getProperty("os.version")));
		usageData.setUserAgentInformation(countUsersByUserAgent());
		return JsonUtils.serializeToJSON(usageData);
	}

	/** Returns the user counts of all {@link EUserActivityPeriods}, as computed by the given function. */
	private static UserCounts countUsers(FunctionWithException<EUserActivityPeriods, Integer, StorageException> counter)
			throws StorageException {
		return new UserCounts(counter.apply(EUserActivityPeriods.LAST_DAY),
				counter.apply(EUserActivityPeriods.LAST_WEEK), counter.apply(EUserActivityPeriods.LAST_MONTH),
				counter.apply(EUserActivityPeriods.LAST_90DAYS), counter.apply(EUserActivityPeriods.LAST_180DAYS),
				counter.apply(EUserActivityPeriods.LAST_YEAR));
	}

	/** Returns the number of users of each user agent family and major version (e.g. "Firefox 120"). */
	private Map<String, Integer> countUsersByUserAgent() throws StorageException {
		TwoDimHashMap<String, String, Long> userAgents = indexLayer.openGlobalIndex(UserAgentsIndex.class)
				.getUserAgents();
		Map<String, Integer> userCounts = new TreeMap<>();
		for (String user : userAgents.getFirstKeys()) {
			Set<String> agentsOfUser = new HashSet<>();
			for (String userAgentString : userAgents.getSecondKeys(user)) {
				UserAgentParser.UserAgent userAgent = UserAgentParser.parse(userAgentString);
				agentsOfUser.add(userAgent.family() + " " + userAgent.major());
			}
			agentsOfUser.forEach(agent -> userCounts.merge(agent, 1, Integer::sum));
		}
		return userCounts;
	}
}
