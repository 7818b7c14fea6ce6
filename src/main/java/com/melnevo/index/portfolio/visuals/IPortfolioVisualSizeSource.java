package com.melnevo.index.portfolio.visuals;

import com.melnevo.index.portfolio.IPortfolioCellSource;

/** A cell source whose numeric values can give the sizes of a {@link TreemapVisual}'s segments. */
public interface IPortfolioVisualSizeSource extends IPortfolioCellSource {
	// marker for the sources a size channel accepts
}
