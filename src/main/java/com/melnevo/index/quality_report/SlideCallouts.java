package com.melnevo.index.quality_report;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The callouts of a slide as sent with the JSON form of a slide ({@link ReportSlideData}).
 *
 * @param callouts the callouts, in the order they are drawn.
 */
@IndexValueClass(containedInBackup = true)
public record SlideCallouts(@JsonProperty("callouts") List<SlideCallout> callouts) implements Serializable {

	private static final long serialVersionUID = 1L;
}
