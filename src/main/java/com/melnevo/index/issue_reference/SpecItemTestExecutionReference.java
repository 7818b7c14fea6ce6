package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a test execution associated with a specification item, identified by its uniform path.
 * Specification items can be test definitions in a test case management tool or specification items that need to be
 * verified in some way (manual test, automated test, etc.).
 */
public final class SpecItemTestExecutionReference extends SpecItemReferenceBase {
	/**
	 * Kept fixed so serialized instances stay readable as long as the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The uniform path is the only state and is handed to the base class unchanged.
	 */
	@JsonCreator
	public SpecItemTestExecutionReference(@JsonProperty String uniformPath) {
		super(uniformPath);
	}

	@Override
	public boolean isTestReference() {
		return true;
	}

	/**
	 * Exposes the uniform path again under this JSON name, alongside whatever name the base class
	 * already uses for it.
	 */
	@JsonGetter("testImplementationUniformPath")
	public String getTestImplementationUniformPath() {
		return getUniformPath();
	}

}
