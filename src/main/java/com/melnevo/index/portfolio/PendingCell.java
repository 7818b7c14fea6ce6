/*
 * Represents the PENDING state of a cell whose value does not exist yet and carries only the cell
 * type. Unlike DataCell and ErrorCell, it is annotated @NoIndexValueClass.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Placeholder while a cell's value is still being computed.
 */
@NoIndexValueClass
public record PendingCell<VALUE extends ICellValue>(@JsonProperty EPortfolioCellType cellType) implements
		ICellResult<VALUE> {

	private static final long serialVersionUID = 1;

	@Override
	@JsonProperty
	public EPortfolioCellType cellType() {
		return cellType;
	}

}
