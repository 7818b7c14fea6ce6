package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The settings of an analysis group (a group of findings and options) within a quality indicator of an analysis
 * profile.
 */
public class AnalysisGroup extends NamedConfigurableObjectBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public AnalysisGroup(@JsonProperty("name") String name) {
		super(name);
	}

	/** Copy constructor. */
	public AnalysisGroup(AnalysisGroup source) {
		super(source);
	}
}
