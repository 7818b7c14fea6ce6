package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.code_clones.CloneClassIndex;
import com.melnevo.index.code_clones.CloneClassInfo;
import com.melnevo.index.code_clones.CloneInfo;
import com.melnevo.index.code_clones.CloneListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;

/**
 * Provides the data of a project (at a commit, below a uniform path) for the audit data export: metric values,
 * figures of the clones and figures computed from the findings (tasks, copyright statements and exception handling),
 * which are recognized by the names of their checks and messages.
 */
public class ProjectDataAccessor {

	/** Milliseconds per (average) month. */
	private static final double MILLIS_PER_MONTH = 1000.0 * 60 * 60 * 24 * 365.25 / 12;

	private final CommitResolvingStorageSystem storageSystem;

	private final HistoryAccessOption historyAccessOption;

	private final UniformPath uniformPath;

	/** The metrics of the uniform path (loaded lazily). */
	private @Nullable MetricDirectoryEntry metricEntry;

	private @Nullable MetricDirectorySchema metricSchema;

	/** The findings below the uniform path (loaded lazily). */
	private @Nullable List<TrackedFinding> findings;

	/** The clones below the uniform path (loaded lazily). */
	private @Nullable List<CloneInfo> clones;

	public ProjectDataAccessor(CommitResolvingStorageSystem storageSystem, HistoryAccessOption historyAccessOption,
			UniformPath uniformPath) {
		this.storageSystem = storageSystem;
		this.historyAccessOption = historyAccessOption;
		this.uniformPath = uniformPath;
	}

	/** Returns whether the metric schema has the metric. */
	public boolean metricSchemaHasValue(String metricName) {
		try {
			return getMetricSchema().getValuePosition(metricName) != MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION
					&& getMetricEntry() != null;
		} catch (StorageException e) {
			return false;
		}
	}

	/** Returns the value of the metric for the uniform path, or {@code null} if it is not available. */
	public @Nullable Object getMetricValue(String metricName) {
		try {
			int position = getMetricSchema().getValuePosition(metricName);
			MetricDirectoryEntry entry = getMetricEntry();
			if (position == MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION || entry == null) {
				return null;
			}
			return entry.getValueOrDefault(position, null);
		} catch (StorageException e) {
			return null;
		}
	}

	/** Returns the median age (in months) of the open tasks (task tags like TODO). */
	public double getTaskAgeMedianByMonths() throws StorageException {
		List<Double> ages = getTaskAgesInMonths();
		if (ages.isEmpty()) {
			return 0;
		}
		ages.sort(Double::compare);
		int middle = ages.size() / 2;
		if (ages.size() % 2 == 1) {
			return ages.get(middle);
		}
		return (ages.get(middle - 1) + ages.get(middle)) / 2;
	}

	/** Returns the mean age (in months) of the open tasks (task tags like TODO). */
	public double getMeanTaskAgeByMonths() throws StorageException {
		return getTaskAgesInMonths().stream().mapToDouble(Double::doubleValue).average().orElse(0);
	}

	private List<Double> getTaskAgesInMonths() throws StorageException {
		long now = historyAccessOption.getTimestampOrMax() == Long.MAX_VALUE ? System.currentTimeMillis()
				: historyAccessOption.getTimestampOrMax();
		List<Double> ages = new ArrayList<>();
		for (TrackedFinding finding : getFindings()) {
			if (matches(finding, "task") && finding.getBirthCommit() != null) {
				ages.add(Math.max(0, now - finding.getBirthCommit().getTimestamp()) / MILLIS_PER_MONTH);
			}
		}
		return ages;
	}

	/** Returns the number of findings on missing or incomplete copyright statements. */
	public int getNumberOfCopyrightCompletenessFindings() throws StorageException {
		return countFindings("copyright");
	}

	/** Returns the number of exception types declared below the uniform path. */
	public int getNumberOfCustomExceptions() throws StorageException {
		TypeIndex typeIndex = storageSystem.openProjectIndex(TypeIndex.class, historyAccessOption);
		int count = 0;
		for (Map.Entry<String, List<String>> entry : typeIndex.getTypeFileLookupMap().entrySet()) {
			if (entry.getKey().endsWith("Exception") && entry.getValue().stream().anyMatch(this::isBelowUniformPath)) {
				count++;
			}
		}
		return count;
	}

	/** Returns the number of files with catches of general exceptions (e.g. Exception or Throwable). */
	public int getNumberOfFilesWithHighLevelCatch() throws StorageException {
		return countFilesWithFindings("catch", "generic", "general", "high level", "throwable");
	}

	/** Returns the number of files catching null pointer exceptions. */
	public int getNumberOfFilesWithNullPointerExceptionCatch() throws StorageException {
		return countFilesWithFindings("nullpointerexception", "null pointer exception");
	}

	/** Returns the number of files throwing general exceptions. */
	public int getNumberOfFilesWithHighLevelThrows() throws StorageException {
		return countFilesWithFindings("throw", "generic", "general", "high level", "raw exception");
	}

	/** Returns the number of empty catch blocks. */
	public int getNumberOfEmptyCatchBlocks() throws StorageException {
		return countFindings("empty catch");
	}

	/** Returns the length (in units) of the longest clone. */
	public int getLongestCloneMetric() throws StorageException {
		return getClones().stream().mapToInt(CloneInfo::getLengthInUnits).max().orElse(0);
	}

	/** Returns the number of instances of the clone class with the most instances. */
	public int getMostFrequentCloneMetric() throws StorageException {
		List<String> cloneClassIds = getClones().stream().map(CloneInfo::getCloneClassId).distinct().toList();
		if (cloneClassIds.isEmpty()) {
			return 0;
		}
		CloneClassIndex cloneClassIndex = storageSystem.openProjectIndex(CloneClassIndex.class, historyAccessOption);
		int max = 0;
		for (CloneClassInfo cloneClass : cloneClassIndex.getCloneClasses(cloneClassIds)) {
			if (cloneClass != null) {
				max = Math.max(max, cloneClass.getClones().size());
			}
		}
		return max;
	}

	/** Returns the number of clone classes with clones below the uniform path. */
	public int getNumberOfClones() throws StorageException {
		return (int) getClones().stream().map(CloneInfo::getCloneClassId).distinct().count();
	}

	private int countFindings(String... terms) throws StorageException {
		int count = 0;
		for (TrackedFinding finding : getFindings()) {
			if (matches(finding, terms)) {
				count++;
			}
		}
		return count;
	}

	/** Counts the files with findings whose check or message contains the first and any of the other terms. */
	private int countFilesWithFindings(String mainTerm, String... otherTerms) throws StorageException {
		Set<String> files = new HashSet<>();
		for (TrackedFinding finding : getFindings()) {
			String text = describe(finding);
			if (!text.contains(mainTerm)) {
				continue;
			}
			boolean matchesOther = otherTerms.length == 0;
			for (String term : otherTerms) {
				matchesOther |= text.contains(term);
			}
			if (matchesOther) {
				files.add(finding.getLocation().getUniformPath());
			}
		}
		return files.size();
	}

	private static boolean matches(TrackedFinding finding, String... terms) {
		String text = describe(finding);
		for (String term : terms) {
			if (!text.contains(term)) {
				return false;
			}
		}
		return true;
	}

	private static String describe(TrackedFinding finding) {
		return (finding.getGroupName() + " " + finding.getCategoryName() + " " + finding.getMessage())
				.toLowerCase(Locale.ROOT);
	}

	private boolean isBelowUniformPath(String path) {
		String prefix = uniformPath.toString();
		return prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/");
	}

	private List<TrackedFinding> getFindings() throws StorageException {
		if (findings == null) {
			TrackedFindingsIndex index = storageSystem.openProjectIndex(TrackedFindingsIndex.class,
					historyAccessOption);
			List<TrackedFinding> result = new ArrayList<>();
			index.getFindingsWithKeyPrefix(uniformPath).values().forEach(result::addAll);
			findings = result;
		}
		return findings;
	}

	private List<CloneInfo> getClones() throws StorageException {
		if (clones == null) {
			CloneListIndex index = storageSystem.openProjectIndex(CloneListIndex.class, historyAccessOption);
			List<CloneInfo> result = new ArrayList<>();
			PairList<String, ArrayList<CloneInfo>> entries = index.getEntriesStartingWith(uniformPath.toString());
			for (int i = 0; i < entries.size(); i++) {
				if (isBelowUniformPath(entries.getFirst(i))) {
					result.addAll(entries.getSecond(i));
				}
			}
			clones = result;
		}
		return clones;
	}

	private MetricDirectorySchema getMetricSchema() throws StorageException {
		if (metricSchema == null) {
			metricSchema = storageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", null)
					.getPublicSchema(historyAccessOption.getTimestampOrMax());
		}
		return metricSchema;
	}

	private @Nullable MetricDirectoryEntry getMetricEntry() throws StorageException {
		if (metricEntry == null) {
			metricEntry = storageSystem
					.openProjectIndex(MetricDirectoryIndex.class, "metric-directory", historyAccessOption)
					.getMetricDirectoryEntry(uniformPath.toStringAsMigrationFrontier());
		}
		return metricEntry;
	}
}
