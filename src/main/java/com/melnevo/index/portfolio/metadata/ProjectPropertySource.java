/*
 * Extracts PROJECT_PROPERTY cells for one property key and serves as a visual size source; its
 * cells carry a display text and an optional number.
 */
package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EPortfolioCellType;
import com.melnevo.index.portfolio.visuals.IPortfolioVisualSizeSource;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public record ProjectPropertySource(@JsonProperty("propertyKey") String propertyKey) implements
		IPortfolioVisualSizeSource {
    private static final long serialVersionUID = 1L;

    @Override
    public EPortfolioCellType cellType() {
        return EPortfolioCellType.PROJECT_PROPERTY;
    }
}
