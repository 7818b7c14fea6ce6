package com.melnevo.core.analysis.configuration.model.option;

/**
 * An enumeration whose constants have a name to show to users.
 */
public interface IReadableNameEnum {

	/** Returns the name shown to users. */
	String getReadableName();
}
