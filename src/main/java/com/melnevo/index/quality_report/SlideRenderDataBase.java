package com.melnevo.index.quality_report;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class of the data calculated on the server to render a slide of a quality report. Each slide type defines
 * its own subclass holding the values its view shows.
 */
@IndexValueClass(containedInBackup = true)
public abstract class SlideRenderDataBase implements Serializable {

	private static final long serialVersionUID = 1L;
}
