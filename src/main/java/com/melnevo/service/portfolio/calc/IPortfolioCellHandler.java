package com.melnevo.service.portfolio.calc;

import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.ICellValue;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Per-cell handler for portfolio cells. Each handler knows how to compute the value of its dedicated
 * {@link IPortfolioCellSource} subtype for a resolved portfolio entry in a given {@link ECalculationMode}, and which
 * source class it claims ownership of.
 */
public interface IPortfolioCellHandler<S extends IPortfolioCellSource, V extends ICellValue> {

	/**
	 * The {@link IPortfolioCellSource} subtype this handler owns. Used by the registry to dispatch cells to the
	 * right handler.
	 */
	Class<S> sourceClass();

	/** The calculation mode this handler implements. */
	ECalculationMode mode();

	/** Computes the value of the cell for the given entry. */
	ICellResult<V> computeCell(S source, ResolvedPortfolioEntry entry) throws StorageException;
}
