/*
 * Recomputes, per file, the counts of the nine blacklist count metrics. It runs when the tracked
 * findings of a file change or when the blacklist info of any finding changes. execute first
 * gathers the affected paths from both deltas. For each path it loads the file's findings and
 * their blacklist infos and asks count for one value per metric. It then writes each metric's
 * values into the partition named by that metric's ID.
 */
package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.analyses.BlacklistCountMetric;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/**
 * Computes per file the numbers of flagged (tolerated and false positive) findings, see {@link BlacklistCountMetric},
 * whenever the findings of a file or the blacklist infos of its findings change.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class BlacklistAwareMetricSynchronizer extends ChangeProcessorAnalysisStep {

	/** All blacklist count metrics; each is stored in the metric partition named by its ID. */
	private static final List<BlacklistCountMetric> METRICS = List.of(MetricNames.COMPLETE_BLACKLIST_COUNT,
			MetricNames.COMPLETE_BLACKLIST_COUNT_RED, MetricNames.COMPLETE_BLACKLIST_COUNT_YELLOW,
			MetricNames.TOLERATED_BLACKLIST_COUNT, MetricNames.TOLERATED_BLACKLIST_COUNT_RED,
			MetricNames.TOLERATED_BLACKLIST_COUNT_YELLOW, MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT,
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_RED, MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW);

	/**
	 * Keys of this delta are finding IDs, not paths, so they must be mapped to files before
	 * counting.
	 */
	@DeltaSource(FindingBlacklistIndex.class)
	private IndexDelta<String> blacklistDelta;

	@DeltaSource(TrackedFindingsIndex.class)
	private IndexDelta<String> trackedFindingsDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistIndex blacklistIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsIndex trackedFindingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = MetricsIndex.INDEX_NAME)
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws Exception {
		// The TreeSet merges duplicate paths from both deltas. Deleted keys are kept so that a
		// file whose findings disappeared still gets its metric entries cleaned up.
		Set<String> paths = new TreeSet<>(trackedFindingsDelta.getAddedOrChangedKeys());
		paths.addAll(trackedFindingsDelta.getDeletedKeys());
		List<String> changedIds = new ArrayList<>(
				CollectionUtils.unionSet(blacklistDelta.getAddedOrChangedKeys(), blacklistDelta.getDeletedKeys()));
		// Both added and removed exclusions change the counts, so every changed ID is looked up.
		// Only live findings contribute their file; unknown or dead findings are skipped.
		for (TrackedFinding finding : trackedFindingsByIdIndex.getFindings(changedIds)) {
			if (finding != null && finding.isAlive()) {
				paths.add(finding.getLocation().getUniformPath());
			}
		}
		// Neither delta touched a file that still needs counting, so no metric is written.
		if (paths.isEmpty()) {
			return;
		}

		List<String> partitions = CollectionUtils.map(METRICS, BlacklistCountMetric::getId);
		List<PairList<String, Double>> values = new ArrayList<>();
		// Each PairList in values is aligned by index with METRICS and partitions, so
		// values.get(m) holds the values for partition m.
		METRICS.forEach(metric -> values.add(new PairList<>()));
		List<String> pathsWithoutFindings = new ArrayList<>();
		for (String path : paths) {
			List<TrackedFinding> findings = trackedFindingsIndex.getFindings(path);
			// A file without findings gets its entries removed below, not nine zero values
			// written.
			if (findings.isEmpty()) {
				pathsWithoutFindings.add(path);
				continue;
			}
			// Infos are aligned with findings by index; a null entry means that finding is not
			// excluded.
			List<@Nullable FindingBlacklistInfo> infos = blacklistIndex
					.getBlacklistInfos(CollectionUtils.map(findings, TrackedFinding::getId));
			for (int m = 0; m < METRICS.size(); m++) {
				// Each metric is counted separately. For example, with two approved tolerations
				// (one red, one yellow), a metric whose color is UNKNOWN counts 2, and a metric
				// with color RED counts 1.
				values.get(m).add(path, (double) count(METRICS.get(m), findings, infos));
			}
		}
		// All changed paths are written in one call, before the removals.
		metricsIndex.setMetricValues(values, partitions);
		if (!pathsWithoutFindings.isEmpty()) {
			metricsIndex.removeEntries(pathsWithoutFindings, partitions);
		}
	}

	/** Counts the flagged findings matching the type and color of the metric. */
	private static int count(BlacklistCountMetric metric, List<TrackedFinding> findings,
			List<@Nullable FindingBlacklistInfo> infos) {
		int count = 0;
		for (int i = 0; i < findings.size(); i++) {
			FindingBlacklistInfo info = infos.get(i);
			// Only exclusions in the Approved state count; other approval states and findings
			// without info are ignored, as are exclusions of a type the metric does not cover.
			if (info == null || !(info.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.Approved)
					|| !metric.isForType(info.getType())) {
				continue;
			}
			// UNKNOWN acts as "any color"; otherwise the finding's assessment must match the
			// metric's color exactly.
			if (metric.getColor() == ETrafficLightColor.UNKNOWN
					|| metric.getColor() == findings.get(i).getAssessment()) {
				count++;
			}
		}
		return count;
	}
}
