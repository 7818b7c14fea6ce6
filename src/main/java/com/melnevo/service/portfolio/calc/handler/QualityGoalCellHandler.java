package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.quality_goal.QualityGoalCellValue;
import com.melnevo.index.portfolio.quality_goal.QualityGoalSource;
import com.melnevo.service.portfolio.FindingsQualityGoalAssessment;
import com.melnevo.service.portfolio.PortfolioFindingsQualityGoal;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Computes the Quality Goal cell for a portfolio entry — the findings
 * assessment together with the start, end and delta findings counts. The
 * expensive work happens inside {@link FindingsQualityGoalAssessment}; this
 * handler just adapts inputs and reshapes the result. If the assessment is not
 * shown, only the quality goal itself is delivered.
 */
public class QualityGoalCellHandler implements IPortfolioCellHandler<QualityGoalSource, QualityGoalCellValue> {

	@Override
	public Class<QualityGoalSource> sourceClass() {
		return QualityGoalSource.class;
	}

	@Override
	public ECalculationMode mode() {
		// PRECOMPUTED because the assessment reads findings for the whole commit window, which is
		// too expensive to do on each render.
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ICellResult<QualityGoalCellValue> computeCell(QualityGoalSource source, ResolvedPortfolioEntry entry) throws StorageException {
		EQualityGoal goalType = entry.qualityGoal();
		// Skipping the assessment skips the expensive FindingsQualityGoalAssessment entirely, and
		// all five count fields stay null.
		if (!source.showAssessment()) {
			return new DataCell(new QualityGoalCellValue(goalType, null, null, null, null, null));
		}
		FindingsQualityGoalAssessment assessment = new FindingsQualityGoalAssessment(goalType, entry);

		PortfolioFindingsQualityGoal goal = assessment.getQualityGoal();
		return new DataCell(new QualityGoalCellValue(
				goalType,
				assessment.getAssessment(),
				assessment.getNonCompliantFindingsCount(),
				goal.numberOfStartFindings(),
				goal.numberOfEndFindings(),
				goal.findingDeltaCount()
		));
	}
}
