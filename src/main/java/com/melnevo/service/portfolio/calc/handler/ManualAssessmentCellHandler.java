package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentCellValue;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentSource;
import com.melnevo.index.portfolio.PortfolioManualAssessmentIndex;
import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Renders the currently selected manual assessment of a portfolio entry. The
 * cell is computed live from the project's manual assessment index.
 */
public class ManualAssessmentCellHandler implements IPortfolioCellHandler<ManualAssessmentSource, ManualAssessmentCellValue> {

	@Override
	public Class<ManualAssessmentSource> sourceClass() {
		return ManualAssessmentSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ICellResult<ManualAssessmentCellValue> computeCell(ManualAssessmentSource source, ResolvedPortfolioEntry entry) throws StorageException {
		// Index lookup happens on every render because the handler is LIVE, so a newly selected
		// assessment shows up without recomputation.
		PortfolioManualAssessmentIndex index = entry.storageInfo().getProjectStorageSystem()
				.openProjectIndex(PortfolioManualAssessmentIndex.class, null);
		// The selection is stored per project (the index is the project's), so all entries of one
		// project show the same assessment.
		QualityGoalManualAssessment selected = index.getSelectedManualAssessment(entry.entryId());
		return new DataCell(new ManualAssessmentCellValue(selected));
	}
}
