package com.melnevo.index.portfolio.task_summary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Column configuration for a task summary cell (in the portfolio overview & drill-down, NOT the melnevo-task API). */
@IndexValueClass(containedInBackup = true)
public record TaskSummaryColumn(
		/** The id of the column. */
		@JsonProperty UUID id,

		/** The title of the column. */
		@JsonProperty String title) implements IPortfolioOverviewColumn {

	/**
	 * Bump when components change, since column configurations are kept in stored data and in
	 * backups.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	@Override
	public TaskSummarySource source() {
		// A fresh source is created on each call; it holds no state, so all task summary columns
		// share an equal source.
		return new TaskSummarySource();
	}
}
