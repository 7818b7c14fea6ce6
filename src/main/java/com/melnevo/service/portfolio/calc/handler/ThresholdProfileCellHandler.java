/*
 * Produces the threshold profile cell for an entry. When the entry names a threshold
 * configuration, the entry's metric access maps that name to the effective configuration name,
 * which is stored together with the project id; otherwise the cell is not available.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metadata.ThresholdProfileCellValue;
import com.melnevo.index.portfolio.metadata.ThresholdProfileSource;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Renders the effective threshold configuration of a portfolio entry, as
 * resolved by the entry's metric access. Entries without a threshold
 * configuration render as a not-available cell.
 */
public class ThresholdProfileCellHandler implements IPortfolioCellHandler<ThresholdProfileSource, ThresholdProfileCellValue> {

	@Override
	public Class<ThresholdProfileSource> sourceClass() {
		return ThresholdProfileSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ICellResult<ThresholdProfileCellValue> computeCell(ThresholdProfileSource source, ResolvedPortfolioEntry entry)
			throws StorageException {
		@Nullable String thresholdConfigurationName = entry.thresholdConfigurationName();
		if (thresholdConfigurationName == null) {
			// The raw NotAvailableCell is cast to the handler's result type, and its cell type
			// comes from the source, so the not-available marker matches this column.
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		// The cell stores the name returned by this lookup rather than the configured name read
		// above.
		String activeProfile = entry.metricAccess()
				.getEffectiveThresholdConfigurationName(thresholdConfigurationName);
		return new DataCell(new ThresholdProfileCellValue(activeProfile, entry.projectId()));
	}
}
