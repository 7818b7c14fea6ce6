package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A portfolio cell displaying the threshold profile of a project at a specific commit.
 *
 * @param displayValue String representation of the label to be displayed
 */
@IndexValueClass
public record ThresholdProfileCellValue(@JsonProperty("displayValue") String displayValue,
										@JsonProperty("projectId") PublicProjectId projectId) implements ICellValue {
    /**
     * Fixed serial version; the project id is kept alongside the label shown.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Must agree with ThresholdProfileSource.cellType so values pair with their source.
     */
    @Override
    public EPortfolioCellType cellType() {
        return EPortfolioCellType.THRESHOLD_PROFILE;
    }
}
