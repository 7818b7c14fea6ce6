package com.melnevo.index.portfolio.precalc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.IPortfolioCellSource;
import com.melnevo.index.portfolio.PortfolioEntryKey;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Holds precalculated cell data of a portfolio overview (see {@link PortfolioOverviewPrecalculatedIndex}).
 *
 * @param overviewId the id of the overview that this calculation belongs to, may be {@code null}
 */
@IndexValueClass
public record PortfolioOverviewPrecalculation(@JsonProperty @Nullable UUID overviewId,
											  @JsonProperty Map<PortfolioEntryKey, Map<IPortfolioCellSource, ICellResult<?>>> cells) implements Serializable {

	/**
	 * Stored in the cells partition through Java serialization; changing components requires a new
	 * version id, and map keys and values must be serializable too.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty {@link PortfolioOverviewPrecalculation} without any cells.
	 *
	 * @param overviewId the overview id as passed to {@link #overviewId()}
	 */
	public static PortfolioOverviewPrecalculation empty(@Nullable UUID overviewId) {
		// Map.of() gives an immutable empty map, so callers cannot add cells to the returned
		// instance.
		return new PortfolioOverviewPrecalculation(overviewId, Map.of());
	}

}
