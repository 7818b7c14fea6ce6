/*
 * Describes the data source of a task summary portfolio cell: a record with no components whose
 * only behavior is reporting the TASK_SUMMARY cell type.
 */
package com.melnevo.index.portfolio.task_summary;

import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The {@link IPortfolioCellSource} for a TaskSummaryColumn. */
@IndexValueClass
public record TaskSummarySource() implements IPortfolioCellSource {

	@Serial
	private static final long serialVersionUID = 1;

	/**
	 * With no components, any two instances are equal, so each new source built by
	 * TaskSummaryColumn matches every other.
	 */
	public TaskSummarySource() {
		// Nothing source-specific to configure
	}

	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.TASK_SUMMARY;
	}

}
