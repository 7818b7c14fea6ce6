package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A portfolio cell displaying the path of organizations an entry belongs to.
 * @param displayValue A user-facing String representation
 */
@IndexValueClass
public record OrganizationPathCellValue(@JsonProperty("displayValue") String displayValue) implements ICellValue {
	/**
	 * Fixed serial version for stored organization path values.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Must agree with OrganizationPathSource.cellType so values pair with their source.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.ORGANIZATION_PATH;
	}
}
