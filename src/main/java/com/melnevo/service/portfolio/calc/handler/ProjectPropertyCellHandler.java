package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metadata.ProjectPropertyCellValue;
import com.melnevo.index.portfolio.metadata.ProjectPropertySource;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

/**
 * Semantic cell showing the value of a user-defined project property, backed
 * by the project properties map on the already-resolved entry. Values that
 * parse as numbers once formatting is ignored (see
 * {@link ProjectPropertyNumberParser}) are additionally delivered as numeric
 * value of the {@link ProjectPropertyCellValue}.
 */
public class ProjectPropertyCellHandler implements IPortfolioCellHandler<ProjectPropertySource, ProjectPropertyCellValue> {

	@Override
	public Class<ProjectPropertySource> sourceClass() {
		return ProjectPropertySource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ICellResult<ProjectPropertyCellValue> computeCell(ProjectPropertySource source, ResolvedPortfolioEntry entry) {
		// A missing key gives null and so a not-available cell, while an empty stored value still
		// becomes a data cell whose numeric part is null.
		String propertyValue = entry.projectProperties().get(source.propertyKey());
		if (propertyValue == null) {
			// The cell type is the fixed PROJECT_PROPERTY constant here, whereas other handlers
			// take it from the source.
			return (ICellResult) new NotAvailableCell(EPortfolioCellType.PROJECT_PROPERTY);
		}
		// The raw text is always kept; the parsed number is null when the text is not numeric,
		// e.g. "n/a".
		return new DataCell(new ProjectPropertyCellValue(propertyValue,
				ProjectPropertyNumberParser.parse(propertyValue)));
	}
}
