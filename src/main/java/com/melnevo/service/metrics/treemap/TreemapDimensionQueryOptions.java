package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.awt.Rectangle;

/** Query options for the treemap dimension. */
public class TreemapDimensionQueryOptions {

	/** Query parameter for the height of the treemap to lay out. */
	public static final String HEIGHT_PARAMETER = "height";
	/** Documentation for the height parameter. */
	public static final String HEIGHT_DESCRIPTION = "The height for the treemap to layout.";
	/** Query parameter for the width of the treemap to lay out. */
	public static final String WIDTH_PARAMETER = "width";
	/** Documentation for the width parameter. */
	public static final String WIDTH_DESCRIPTION = "The width for the treemap to layout.";
	/** Default value for the treemap width. */
	public static final String DEFAULT_WIDTH_STRING = "4000";
	/** Default value for the treemap height. */
	public static final String DEFAULT_HEIGHT_STRING = "3000";

	/**
	 * JAX-RS converts the default string to an int when the query omits the parameter, so the
	 * constant must remain a parseable integer.
	 */
	@QueryParam(WIDTH_PARAMETER)
	@Parameter(description = WIDTH_DESCRIPTION)
	@DefaultValue(DEFAULT_WIDTH_STRING)
	private int treemapWidth;

	@QueryParam(HEIGHT_PARAMETER)
	@Parameter(description = HEIGHT_DESCRIPTION)
	@DefaultValue(DEFAULT_HEIGHT_STRING)
	private int treemapHeight;

	public int getTreemapHeight() {
		return treemapHeight;
	}

	public int getTreemapWidth() {
		return treemapWidth;
	}

	/**
	 * Builds a rectangle anchored at the origin (0,0), so with the defaults it spans 4000 by 3000;
	 * the width and height are passed through as given, including zero or negative values.
	 */
	public Rectangle getDimension() {
		return new Rectangle(treemapWidth, treemapHeight);
	}
}
