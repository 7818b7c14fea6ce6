/*
 * Turns one portfolio entry into a test gap state histogram and merges such histograms for summary
 * rows. computeCell packs the entry's path, baseline timestamp, end commit, coverage filter,
 * project and index layer into one TgaPathRequest, runs it, filters by gray state and counts the
 * states. computeSummaryCell merges the inner counts under the source's assessment type.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.core.metrics.source.MetricAggregationUtils;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.test_gap.TestGapCellValue;
import com.melnevo.index.portfolio.test_gap.TestGapSource;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaCoverageSourceParameter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioSummaryAggregator;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

/**
 * Computes the Test Gap cell for a portfolio entry — the gap state histogram
 * over {@code [baseline, end]} for the requested coverage source(s). The
 * expensive work happens inside {@link TgaPathRequest#fetchAndAssessData()};
 * this handler adapts inputs and reshapes the result.
 */
public class TestGapCellHandler implements IPortfolioSummaryAggregator<TestGapSource, TestGapCellValue> {

	@Override
	public Class<TestGapSource> sourceClass() {
		return TestGapSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ICellResult<TestGapCellValue> computeCell(TestGapSource source, ResolvedPortfolioEntry entry)
			throws StorageException {
		ETgaAssessmentType assessmentType = source.assessmentType();
		// The baseline is passed as its timestamp only, while the end commit is passed as the
		// commit object.
		TgaPathRequest request = new TgaPathRequest(
				entry.uniformPath(),
				entry.baselineCommit().getTimestamp(),
				entry.endCommit(),
				buildCoverageParameters(entry.coverageSources()),
				assessmentType,
				entry.projectId(),
				entry.indexLayer()
		);

		AssessedTgaData assessedData = request.fetchAndAssessData();
		// The source's hideUnchangedMethods flag decides what filterByGrayState drops before
		// counting, so the same entry can yield different histograms for two columns.
		AssessedTgaData gapData = assessedData.filterByGrayState(source.hideUnchangedMethods());

		CounterSet<ETestGapState> statesCount = TgaAggregationUtils.countStates(gapData);
		TgaSummary summary = new TgaSummary(assessmentType, statesCount);
		return new DataCell(new TestGapCellValue(summary));
	}

	@Override
	public ICellResult<TestGapCellValue> computeSummaryCell(TestGapSource source, List<TestGapCellValue> innerCells) {
		// The states of every inner cell are merged into one counter set by
		// MetricAggregationUtils, and no per-project deduplication happens here.
		CounterSet<ETestGapState> merged = MetricAggregationUtils.aggregateCounterSet(
				CollectionUtils.map(innerCells, cell -> cell.tgaSummary().getStates()));
		// The assessment type comes from the source rather than from the inner cells, so the
		// merged cell is labelled with the column's type.
		return new DataCell(new TestGapCellValue(new TgaSummary(source.assessmentType(), merged)));
	}

	/**
	 * Build query parameters from the persisted per-entry {@code coverageSources}:
	 *
	 * <ul>
	 *   <li>{@code null} (= all sources) → {@link TgaCoverageSourceQueryParameters#ALL_PARTITIONS}.</li>
	 *   <li>Non-null list → query parameters restricted to the given coverage sources.</li>
	 * </ul>
	 */
	private static ITgaCoverageSourceParameter buildCoverageParameters(@Nullable List<String> coverageSources) {
		// Null and an empty list are distinct: only null maps to all partitions, and an empty list
		// takes the restricted branch below.
		if (coverageSources == null) {
			return TgaCoverageSourceQueryParameters.ALL_PARTITIONS;
		}
		return new TgaCoverageSourceQueryParameters(Set.of(), coverageSources, false);
	}
}
