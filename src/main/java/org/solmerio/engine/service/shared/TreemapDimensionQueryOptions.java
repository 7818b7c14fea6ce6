/*
 * Binds the treemap width and height query parameters, with defaults of 4000 by 3000, and exposes
 * them as a rectangle for layout.
 */
package org.solmerio.engine.service.shared;

import io.swagger.v3.oas.annotations.Parameter;

import java.awt.Rectangle;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

public class TreemapDimensionQueryOptions {

	public static final String HEIGHT_PARAMETER = "height";

	public static final String HEIGHT_DESCRIPTION = "The height for the treemap to layout.";

	public static final String WIDTH_PARAMETER = "width";

	public static final String WIDTH_DESCRIPTION = "The width for the treemap to layout.";

	public static final int DEFAULT_WIDTH = 4000;

	/**
	 * Must stay equal to DEFAULT_WIDTH, because the DefaultValue annotation takes a string
	 * constant.
	 */
	public static final String DEFAULT_WIDTH_STRING = "4000";

	public static final int DEFAULT_HEIGHT = 3000;

	public static final String DEFAULT_HEIGHT_STRING = "3000";

	@QueryParam(WIDTH_PARAMETER)
	@DefaultValue(DEFAULT_WIDTH_STRING)
	@Parameter(description = WIDTH_DESCRIPTION)
	private int width;

	@QueryParam(HEIGHT_PARAMETER)
	@DefaultValue(DEFAULT_HEIGHT_STRING)
	@Parameter(description = HEIGHT_DESCRIPTION)
	private int height;

	/**
	 * Builds a rectangle at origin 0,0; with no parameters given it is 4000 wide and 3000 high.
	 */
	public Rectangle getRectangle() {
		return new Rectangle(width, height);
	}

}
