/*
 * Wraps a successfully computed cell value as the DATA state of ICellResult and takes its cell
 * type from the wrapped value rather than storing it twice.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the computed value for a successfully evaluated cell.
 */
@IndexValueClass
public record DataCell<VALUE extends ICellValue>(@JsonProperty VALUE value) implements ICellResult<VALUE> {

	private static final long serialVersionUID = 1;

	@Override
	public EPortfolioCellType cellType() {
		// The value must be non-null, because the type is read from it.
		return value.cellType();
	}

	@JsonProperty
	@Override
	public VALUE value() {
		return value;
	}

}
