package com.melnevo.service.portfolio.calc;

import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.ICellValue;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import java.util.List;

/**
 * Aggregation hook for cell handlers that compute their own summary cell from the per-entry values via
 * {@link IPortfolioSummaryAggregator#computeSummaryCell}.
 */
public interface IPortfolioSummaryAggregator<S extends IPortfolioCellSource, V extends ICellValue>
		extends IPortfolioCellHandler<S, V> {

	/**
	 * Aggregates the given per-entry values of the cell and returns a single summary cell result.
	 */
	ICellResult<V> computeSummaryCell(S source, List<V> entryValues);
}
