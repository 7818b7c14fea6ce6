package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A portfolio cell displaying the name and public id of a project at a specific commit.
 * @param projectId the public id of the displayed project at the given commit
 * @param projectName the name of the project at given commit
 */
@IndexValueClass
public record ProjectCellValue(
		@JsonProperty("projectId") PublicProjectId projectId,
		@JsonProperty("projectName") String projectName
) implements ICellValue {
	/**
	 * Fixed serial version; holds both id and name so the column can show either without another
	 * lookup.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Must agree with ProjectSource.cellType so values pair with their source.
	 */
	@Override
	public EPortfolioCellType cellType() {
		return EPortfolioCellType.PROJECT;
	}
}
