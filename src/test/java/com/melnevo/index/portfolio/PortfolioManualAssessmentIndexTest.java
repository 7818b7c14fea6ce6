package com.melnevo.index.portfolio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;

/** The manual assessment index of a project keeps its assessments and the selected one. */
class PortfolioManualAssessmentIndexTest {

	/**
	 * An added assessment is listed and selected, also for the portfolio entries of the project, and removing it
	 * clears the selection.
	 */
	@Test
	void addedAssessmentIsSelectedForEntriesOfProject() throws Exception {
		PortfolioManualAssessmentIndex index = new PortfolioManualAssessmentIndex(new InMemoryStore());
		QualityGoalManualAssessment assessment = new QualityGoalManualAssessment(EQualityGoalAssessment.CRITERIA_MET,
				1_000L, 0L, 2_000L, "Release ready", "All goals met");
		UUID entryId = UUID.randomUUID();

		index.addAssessment(assessment);
		assertEquals(List.of(assessment), index.getAllAssessments());
		assertEquals(assessment, index.getSelectedManualAssessment(entryId));

		index.removeAssessment(assessment);
		assertNull(index.getSelectedManualAssessment(entryId));
	}
}
