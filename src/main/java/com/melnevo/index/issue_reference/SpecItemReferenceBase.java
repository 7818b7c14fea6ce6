package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base for references to a {@link com.melnevo.wia.SpecItem}. Those are existing in form of
 * <ul>
 * <li>{@link SpecItemTestExecutionReference}</li>
 * <li>{@link SpecItemCodeReference}</li>
 * </ul>
 */
@IndexValueClass
public abstract sealed class SpecItemReferenceBase implements Serializable
		permits SpecItemCodeReference, SpecItemTestExecutionReference {

	/**
	 * Sealed so that only the code reference and the test execution reference can extend it.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty
	protected final String uniformPath;

	SpecItemReferenceBase(String uniformPath) {
		// The uniform path is required, since subclasses compare and hash on it.
		Preconditions.checkNotNull(uniformPath);
		this.uniformPath = uniformPath;
	}

	/**
	 * The uniform path of the referencing file.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Whether this is a test referencing the spec item or just code, e.g. a annotation that just references it to
	 * connect between requirements and code.
	 */
	public abstract boolean isTestReference();

	@Override
	public String toString() {
		// Builds the string from the fields by reflection, so fields added in subclasses show up
		// without extra code.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
