package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * A {@link ICellResult} indicating that the cell was skipped with a specific {@link ESkippedCellReason}.
 */
@NoIndexValueClass
public record SkippedCell<VALUE extends ICellValue>(
		@JsonProperty("cellType") EPortfolioCellType cellType,
		@JsonProperty("reason") ESkippedCellReason reason
) implements ICellResult<VALUE> {

	/**
	 * Fixed serial version so serialized skipped cells stay readable; change it only when the
	 * record's fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

}
