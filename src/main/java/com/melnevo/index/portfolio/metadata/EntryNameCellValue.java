package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.ICellValue;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A portfolio cell displaying the name of an entry.
 * @param displayValue A user-facing String representation
 */
@IndexValueClass
public record EntryNameCellValue(@JsonProperty("displayValue") String displayValue) implements ICellValue {
    /**
     * Fixed serial version for stored entry name values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Must agree with EntryNameSource.cellType so values pair with their source.
     */
    @Override
    public EPortfolioCellType cellType() {
        return EPortfolioCellType.ENTRY_NAME;
    }
}
