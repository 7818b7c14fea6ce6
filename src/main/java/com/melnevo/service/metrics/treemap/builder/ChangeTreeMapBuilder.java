package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Colors of the treemaps showing the changes of files, shared with the UI. */
public final class ChangeTreeMapBuilder {

	/** The color of deleted files. */
	public static final Color DELETED_COLOR = Color.LIGHT_GRAY;

	private ChangeTreeMapBuilder() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
