package com.melnevo.index.portfolio.task_summary;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;
import com.melnevo.index.task.ETaskStatus;

import java.io.Serial;
import java.util.Map;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Value of a task summary cell, i.e., the result for one project for one aggregation in the task summary cell. */
@IndexValueClass
public record TaskSummaryCellValue(
		@JsonProperty long numberOfCreated,
		@JsonProperty Map<ETaskStatus, Integer> summaryByStatus,
		@JsonIgnore @Nullable InternalProjectId projectId) implements ICellValue {

	/**
	 * Bump this when the record's components change, since values of this class are stored in the
	 * index in serialized form.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	@Override
	public EPortfolioCellType cellType() {
		// A task summary cell value always reports the task summary type, matching what
		// TaskSummarySource reports.
		return EPortfolioCellType.TASK_SUMMARY;
	}
}
