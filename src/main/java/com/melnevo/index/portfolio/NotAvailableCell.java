package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Marks a cell for which no value is available.
 */
@IndexValueClass
public record NotAvailableCell<VALUE extends ICellValue>(@JsonProperty EPortfolioCellType cellType) implements
		ICellResult<VALUE> {
	/**
	 * The result carries only the cell type, since there is no value.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	@JsonProperty
	public EPortfolioCellType cellType() {
		return cellType;
	}

}
