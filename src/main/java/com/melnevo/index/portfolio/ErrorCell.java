/*
 * Represents the ERROR state of a cell. It stores the cell type explicitly, since there is no
 * value to derive it from, along with an optional error message.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Records an error thrown during evaluation of a portfolio cell.
 */
@IndexValueClass
public record ErrorCell<VALUE extends ICellValue>(@JsonProperty EPortfolioCellType cellType,
												  @JsonProperty @Nullable String error) implements ICellResult<VALUE> {

	private static final long serialVersionUID = 1L;

	@Override
	@JsonProperty
	public EPortfolioCellType cellType() {
		return cellType;
	}

	@JsonProperty
	@Override
	public @Nullable String error() {
		// May be null, so an error can be recorded without a message.
		return error;
	}

}
