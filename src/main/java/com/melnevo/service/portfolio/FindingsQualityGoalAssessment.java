/*
 * Rates one resolved portfolio entry against a findings quality goal, all inside the constructor.
 * It reads the findings count metric at the baseline and end commits, plus the finding delta
 * between them, and bundles these into a PortfolioFindingsQualityGoal. From the goal type it then
 * derives how many findings break the goal and turns that count into an assessment. The three
 * fields are computed once, in this order because each step feeds the next, and are only read
 * afterwards through the getters.
 */
package com.melnevo.service.portfolio;

import com.melnevo.core.findings.metrics.FindingsCountMetric;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.metrics.assessment.context.MetricDataRetriever;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.EQualityGoalAssessment;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

public class FindingsQualityGoalAssessment {

	private final PortfolioFindingsQualityGoal qualityGoal;
	/**
	 * Zero for every goal type other than QG2, QG3 and QG4.
	 */
	private final long nonCompliantFindingsCount;
	private final EQualityGoalAssessment assessment;

	public FindingsQualityGoalAssessment(EQualityGoal goalType, ResolvedPortfolioEntry entry)
			throws StorageException {
		qualityGoal = calculateFindingsQualityGoal(goalType, entry);
		nonCompliantFindingsCount = countNonCompliantFindings(qualityGoal);
		assessment = determineAssessment(qualityGoal, nonCompliantFindingsCount);
	}

	public PortfolioFindingsQualityGoal getQualityGoal() {
		return qualityGoal;
	}

	public EQualityGoalAssessment getAssessment() {
		return assessment;
	}

	public long getNonCompliantFindingsCount() {
		return nonCompliantFindingsCount;
	}

	/**
	 * Both counts are read with the same retriever for the entry's path. The delta covers the same
	 * start and end commits with default filter settings.
	 */
	private static PortfolioFindingsQualityGoal calculateFindingsQualityGoal(EQualityGoal goalType,
			ResolvedPortfolioEntry entry) throws StorageException {
		CommitDescriptor start = entry.baselineCommit();
		CommitDescriptor end = entry.endCommit();
		UniformPath path = entry.uniformPath();
		IStorageInfo storageInfo = entry.storageInfo();

		MetricDataRetriever metricDataRetriever = entry.metricAccess().getDataRetriever(path.toString());
		int numberOfStartFindings = getNonFlaggedFindingsCountAtCommit(metricDataRetriever, path, start);
		int numberOfEndFindings = getNonFlaggedFindingsCountAtCommit(metricDataRetriever, path, end);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(storageInfo.getPrimaryPublicId(),
				storageInfo.getProjectStorageSystem(), entry.indexLayer());
		FindingDeltaCount findingDeltaCount = FindingDeltaFilterUtils.calculateFindingDeltaCountForPath(start, end,
				new BasicFindingsFilterSettings(), path, calculationInfo);

		return new PortfolioFindingsQualityGoal(goalType, numberOfStartFindings, numberOfEndFindings,
				findingDeltaCount);
	}

	/**
	 * Example: QG3 with 2 added findings and 3 in changed code gives a count of 5, which
	 * determineAssessment rates as not met.
	 */
	private static long countNonCompliantFindings(PortfolioFindingsQualityGoal goal) {
		FindingDeltaCount delta = goal.findingDeltaCount();
		return switch (goal.type()) {
			// QG2 counts the findings added in the period
			case QG2 -> delta.addedFindings();
			// QG3 counts the added findings and those in changed code
			case QG3 -> delta.addedFindings() + delta.findingsInChangedCode();
			// QG4 counts all findings at the end commit
			case QG4 -> goal.numberOfEndFindings();
			// NOT_SET and QG1 land here. Their assessment is fixed in determineAssessment and
			// ignores this count.
			default -> 0L;
		};
	}

	private static EQualityGoalAssessment determineAssessment(PortfolioFindingsQualityGoal goal,
			long nonCompliantFindingsCount) {
		return switch (goal.type()) {
			case NOT_SET -> EQualityGoalAssessment.UNKNOWN;
			case QG1 -> EQualityGoalAssessment.CRITERIA_MET;
			// Every type without its own case, QG2 to QG4 included, is met only at a count of
			// exactly zero.
			default -> determineFindingsAssessment(nonCompliantFindingsCount);
		};
	}

	private static EQualityGoalAssessment determineFindingsAssessment(long nonCompliantFindingsCount) {
		if (nonCompliantFindingsCount == 0) {
			return EQualityGoalAssessment.CRITERIA_MET;
		} else {
			return EQualityGoalAssessment.CRITERIA_NOT_MET;
		}
	}

	@VisibleForTesting
	static int getNonFlaggedFindingsCountAtCommit(MetricDataRetriever metricDataRetriever, UniformPath path,
			CommitDescriptor commit) throws StorageException {
		MetricDirectorySchema schema = metricDataRetriever.getMetricRetrievalStrategy().getMetricDirectorySchema();
		String metricName = FindingsCountMetric.FINDINGS_COUNT.getName();
		// If the schema has no findings count metric, there is no value to read, so the count is
		// zero instead of a failed lookup.
		if (schema.getValuePosition(metricName) == -1) {
			return 0;
		}

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		Object value = metricDataRetriever.getMetricValue(metricName, path.toString(), historyAccessOption)
				.orElse(null);
		// A missing value, or one that is not a Number, also counts as zero. A numeric value is
		// truncated toward zero, so 4.9 becomes 4.
		if (value instanceof Number number) {
			return (int) number.doubleValue();
		}
		return 0;
	}
}
