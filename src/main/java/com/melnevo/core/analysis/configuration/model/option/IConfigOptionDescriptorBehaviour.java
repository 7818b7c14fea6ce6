package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Reads and writes the value of a configuration option on behalf of its descriptor (e.g. from a field of the
 * configuration object).
 */
public interface IConfigOptionDescriptorBehaviour {

	/** Returns the name of the option's value type, as shown to clients. */
	String getTypeName();

	/** Returns the value for the given code scope. */
	Object retrieveValue(CodeScopeName codeScopeName);

	/** Returns the default value. */
	Object retrieveDefaultValue();

	/** Returns the values of all code scopes. */
	UnmodifiableList<?> retrieveValues();

	/** Stores the value for the given code scope. */
	void storeValue(Object value, CodeScopeName codeScopeName);
}
