package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import java.awt.Rectangle;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Options for configuring the dimension of the treemap. */
public class TreeMapDimensionParams {

	/** The requested width of the treemap. */
	@QueryParam("width")
	@Parameter(description = "The width for the treemap to layout.")
	@DefaultValue("4000")
	private int treemapWidth;

	/** The requested height of the treemap. */
	@QueryParam("height")
	@Parameter(description = "The height for the treemap to layout.")
	@DefaultValue("3000")
	private int treemapHeight;

	/** @return the requested treemap height. */
	public int getTreemapHeight() {
		return treemapHeight;
	}

	/** @return the requested treemap width. */
	public int getTreemapWidth() {
		return treemapWidth;
	}

	/** @return the requested treemap dimension. */
	public Rectangle getDimension() {
		// The width and height come from the query or from the defaults 4000 by 3000; the
		// rectangle is anchored at origin (0, 0).
		return new Rectangle(treemapWidth, treemapHeight);
	}
}
