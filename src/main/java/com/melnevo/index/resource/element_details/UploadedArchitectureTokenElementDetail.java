package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Marks a token element that holds an architecture uploaded to the server (not read from a repository). */
@IndexValueClass
public class UploadedArchitectureTokenElementDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;
}
