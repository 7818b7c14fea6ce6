package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A portfolio cell displaying the value of a single project property.
 * @param displayValue value of the property to display
 * @param numericValue numeric size value for the given property value (null if no number is provided)
 */
@IndexValueClass
public record ProjectPropertyCellValue(@JsonProperty("displayValue") String displayValue,
									   @JsonProperty("numericValue") @Nullable Double numericValue) implements ICellValue {
    /**
     * Fixed serial version; numericValue stays null when the property gives no number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Must agree with ProjectPropertySource.cellType so values pair with their source.
     */
    @Override
    public EPortfolioCellType cellType() {
        return EPortfolioCellType.PROJECT_PROPERTY;
    }
}
