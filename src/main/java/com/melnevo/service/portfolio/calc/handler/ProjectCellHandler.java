/*
 * Builds the project cell for one resolved portfolio entry by copying the entry's project id and
 * the name from its project info into a DataCell. No index is opened here, and the method declares
 * no checked exception.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.metadata.ProjectCellValue;
import com.melnevo.index.portfolio.metadata.ProjectSource;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

/**
 * Semantic cell showing a portfolio entry's project name. Pure pass-through -
 * never touches storage - so LIVE.
 */
public class ProjectCellHandler implements IPortfolioCellHandler<ProjectSource, ProjectCellValue> {

	@Override
	public Class<ProjectSource> sourceClass() {
		return ProjectSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ICellResult<ProjectCellValue> computeCell(ProjectSource source, ResolvedPortfolioEntry entry) {
		// Both the id and the display name go into the value, and the name is read from the
		// entry's project info on each call.
		return new DataCell(new ProjectCellValue(entry.projectId(), entry.projectInfo().getName()));
	}
}
