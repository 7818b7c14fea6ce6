/*
 * Selects ORGANIZATION_PATH cells, whose value is a single display string; holding no components,
 * all its instances compare equal.
 */
package com.melnevo.index.portfolio.metadata;

import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.IPortfolioCellSource;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record OrganizationPathSource() implements IPortfolioCellSource {
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.ORGANIZATION_PATH;
	}
}
