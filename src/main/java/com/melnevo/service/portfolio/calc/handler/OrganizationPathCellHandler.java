package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metadata.OrganizationPathCellValue;
import com.melnevo.index.portfolio.metadata.OrganizationPathSource;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

/**
 * Semantic cell showing a portfolio entry's organization path. Entries without
 * an organization path render as a not-available cell instead of a blank cell.
 * Pure pass-through (see {@link ProjectCellHandler}), so LIVE.
 */
public class OrganizationPathCellHandler implements IPortfolioCellHandler<OrganizationPathSource, OrganizationPathCellValue> {

	@Override
	public Class<OrganizationPathSource> sourceClass() {
		return OrganizationPathSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ICellResult<OrganizationPathCellValue> computeCell(OrganizationPathSource source, ResolvedPortfolioEntry entry) {
		String organizationPath = entry.organizationPath();
		// An empty path is treated as absent, so the cell renders as not available instead of as
		// an empty string; a null path would throw here.
		if (organizationPath.isEmpty()) {
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		return new DataCell(new OrganizationPathCellValue(organizationPath));
	}
}
