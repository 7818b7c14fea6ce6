package com.melnevo.index.backup;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Deletes older backups in a location.
 */
public class BackupCleaner {

	private static final Logger LOGGER = LogManager.getLogger();

	private final AutoBackupOption autoBackupOption;
	private final ZonedDateTime now;
	private final ZoneId zoneId;

	/**
	 * The clock and zone are injected so retention is computed against a fixed "now", which keeps
	 * results deterministic.
	 */
	public BackupCleaner(AutoBackupOption autoBackupOption, ZonedDateTime now, ZoneId zoneId) {
		this.autoBackupOption = autoBackupOption;
		this.now = now;
		this.zoneId = zoneId;
	}

	/**
	 * Deletes old backups that according to their date or last backup date they are
	 * not to be kept.
	 */
	public void cleanupBackups(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget) throws IOException {
		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);
		List<BackupInfo> backupsToDelete = determineBackupsToDelete(backupsInSameLocation);
		if (backupsToDelete.isEmpty()) {
			return;
		}
		// Deletion failures are only logged, not thrown; the returned list names the backups that
		// remain.
		List<String> undeletedBackups = backupTarget.deleteBackupsInSameLocation(backupsToDelete);
		if (!undeletedBackups.isEmpty()) {
			LOGGER.error("Was not able to delete {} of {} old backups: {}", undeletedBackups.size(),
					backupsToDelete.size(), undeletedBackups);
		}
	}

	private List<BackupInfo> determineBackupsToDelete(List<BackupInfo> backupInfos) {
		List<BackupInfo> backupInfosToDelete = new ArrayList<>(backupInfos);

		// The newest backup is never deleted, even if every retention setting would drop it.
		backupInfos.stream().max(BackupInfo::compareTo).ifPresent(backupInfosToDelete::remove);

		// A backup survives if any rule keeps it; the three rules are unioned by removing each
		// keep-list.
		backupInfosToDelete.removeAll(getBackupsForKeepingAllBackups(backupInfos));
		backupInfosToDelete.removeAll(getWeeklyBackupsToKeep(backupInfos));
		backupInfosToDelete.removeAll(getMonthlyBackupsToKeep(backupInfos));
		return backupInfosToDelete;
	}

	/**
	 * Keep all backups if they were last modified after the given date.
	 */
	private List<BackupInfo> getBackupsForKeepingAllBackups(List<BackupInfo> backupInfos) {
		if (autoBackupOption.daysToKeepAllBackups <= 0) {
			return Collections.emptyList();
		}

		// Counts from midnight, so 7 days at 15:00 on the 10th keeps everything modified since
		// 00:00 on the 3rd.
		ZonedDateTime beginningOfKeepingAllBackups =
				adjustToBeginningOfDay(now).minusDays(autoBackupOption.daysToKeepAllBackups);
		long timestampAfterWhichAllBackupsAreKept = getTimestampForDateTime(beginningOfKeepingAllBackups);

		return CollectionUtils.filter(backupInfos,
				backupInfo -> timestampAfterWhichAllBackupsAreKept <= backupInfo.getLastModifiedTimestamp());
	}

	/** Convert a {@link ZonedDateTime} to milliseconds since Epoch. */
	private static long getTimestampForDateTime(ZonedDateTime beginningOfKeepingAllBackups) {
		return beginningOfKeepingAllBackups.toInstant().toEpochMilli();
	}

	/**
	 * Return the latest backup of each
	 * {@link AutoBackupOption#weeksToKeepWeeklyBackups} weeks within the last
	 * {@link AutoBackupOption#weeksToKeepWeeklyBackups} weeks. Weeks start on
	 * sunday (see documentation of {@link DayOfWeek#SUNDAY}).
	 */
	private List<BackupInfo> getWeeklyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (autoBackupOption.weeksToKeepWeeklyBackups <= 0) {
			return Collections.emptyList();
		}

		// Each frame ends at the previous frame's start and begins at the preceding Sunday 00:00;
		// weeksToKeep + 1 frames are built, the first being the current partial week.
		List<Pair<Long, Long>> weeklyTimeFrames = determineTimeFrames(now,
				timeFrameEnd -> adjustToBeginningOfDay(timeFrameEnd).with(TemporalAdjusters.previous(DayOfWeek.SUNDAY)),
				autoBackupOption.weeksToKeepWeeklyBackups);

		return getBackupInfosToKeepForTimeFrames(backupInfos, weeklyTimeFrames);
	}

	/**
	 * Changes the time on the given {@link ZonedDateTime} to the beginning of the
	 * day (00:00), i.e. after this operations
	 * <code>adjusted.isBefore(ChronoUnit.DAYS.addTo(adjusted, 1))</code>.
	 */
	private ZonedDateTime adjustToBeginningOfDay(ZonedDateTime zonedDateTime) {
		return zonedDateTime.toLocalDate().atStartOfDay().atZone(zoneId);
	}

	/**
	 * Return the latest backup of each
	 * {@link AutoBackupOption#monthsToKeepMonthlyBackups} month within the last
	 * {@link AutoBackupOption#monthsToKeepMonthlyBackups} months.
	 */
	private List<BackupInfo> getMonthlyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (autoBackupOption.monthsToKeepMonthlyBackups <= 0) {
			return Collections.emptyList();
		}

		// The first step goes from now to the first of the current month at midnight; later steps
		// go back one calendar month each, so frames align with month starts.
		List<Pair<Long, Long>> monthlyTimeFrames = determineTimeFrames(now, timeFrameEnd -> {
			if (timeFrameEnd.equals(now)) {
				return adjustToBeginningOfDay(timeFrameEnd).with(TemporalAdjusters.firstDayOfMonth());
			}
			return timeFrameEnd.minusMonths(1);
		}, autoBackupOption.monthsToKeepMonthlyBackups);

		return getBackupInfosToKeepForTimeFrames(backupInfos, monthlyTimeFrames);
	}

	/**
	 * @param timeFramesEnd
	 *            the latest time for which the backups shall be kept.
	 * @param endOfTimeFrameAdjuster
	 *            a function that determines the next end of time frame, it may
	 *            assume that the day, month and time on the given
	 *            {@link ZonedDateTime} are part of the current time frame.
	 * @param numberOfTimeFrames
	 *            number of time frames before the current one; one more frame
	 *            than this is returned.
	 * @return a list of {@link Pair} start, end time frame boundaries.
	 */
	private static List<Pair<Long, Long>> determineTimeFrames(ZonedDateTime timeFramesEnd,
			Function<ZonedDateTime, ZonedDateTime> endOfTimeFrameAdjuster, int numberOfTimeFrames) {
		List<Pair<Long, Long>> timeFrames = new ArrayList<>();
		ZonedDateTime currentEndOfTimeFrame = timeFramesEnd;
		long endTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);

		// One extra frame covers the current, incomplete period before the requested number of
		// full ones.
		for (int i = 0; i < numberOfTimeFrames + 1; ++i) {
			currentEndOfTimeFrame = endOfTimeFrameAdjuster.apply(currentEndOfTimeFrame);
			long startTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);
			timeFrames.add(new Pair<>(startTimestamp, endTimestamp));
			endTimestamp = startTimestamp;
		}

		return timeFrames;
	}

	private static List<BackupInfo> getBackupInfosToKeepForTimeFrames(List<BackupInfo> backupInfos,
			List<Pair<Long, Long>> timeFrames) {
		ListMap<Pair<Long, Long>, BackupInfo> backupsByTimeFrames = new ListMap<>();
		for (BackupInfo backupInfo : backupInfos) {
			long lastModifiedTimestamp = backupInfo.getLastModifiedTimestamp();
			// Frames are half-open (start, end], so a backup exactly on a boundary belongs to the
			// newer-ending frame only; backups outside all frames are not kept by this rule.
			timeFrames.stream().filter(
					frame -> frame.getFirst() < lastModifiedTimestamp && frame.getSecond() >= lastModifiedTimestamp)
					.findFirst().ifPresent(timeFrame -> backupsByTimeFrames.add(timeFrame, backupInfo));
		}

		List<BackupInfo> backupsToKeep = new ArrayList<>();
		for (Pair<Long, Long> timeFrame : backupsByTimeFrames.getKeys()) {
			// Only the newest backup per frame is kept; frames with no backups contribute nothing.
			backupsByTimeFrames.getCollection(timeFrame).stream().max(BackupInfo::compareTo)
					.ifPresent(backupsToKeep::add);
		}
		return backupsToKeep;
	}

}
