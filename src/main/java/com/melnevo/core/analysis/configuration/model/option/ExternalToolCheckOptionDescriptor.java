package com.melnevo.core.analysis.configuration.model.option;

import java.util.Collections;
import java.util.Map;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;

/**
 * Stores the value of an option of a check of an external tool in the map of option values of its tool
 * configuration, under the fully qualified id of the option.
 */
public class ExternalToolCheckOptionDescriptor implements IConfigOptionDescriptorBehaviour {

	/** The option values of the code scope by fully qualified option id. */
	private final Map<String, Object> valueByOptionId;

	/** The fully qualified id of the option. */
	private final String optionId;

	/** The type of the option. */
	private final EToolCheckOptionType type;

	/** The default value. */
	private Object defaultValue;

	/** Constructor. */
	public ExternalToolCheckOptionDescriptor(Map<String, Object> valueByOptionId, String optionId,
			EToolCheckOptionType type) {
		this.valueByOptionId = valueByOptionId;
		this.optionId = optionId;
		this.type = type;
	}

	@Override
	public String getTypeName() {
		return type.name();
	}

	@Override
	public Object retrieveValue(CodeScopeName codeScopeName) {
		return valueByOptionId.getOrDefault(optionId, defaultValue);
	}

	@Override
	public Object retrieveDefaultValue() {
		return defaultValue;
	}

	@Override
	public UnmodifiableList<?> retrieveValues() {
		return CollectionUtils.asUnmodifiable(Collections.singletonList(retrieveValue(null)));
	}

	@Override
	public void storeValue(Object value, CodeScopeName codeScopeName) {
		if (defaultValue == null) {
			defaultValue = value;
		}
		valueByOptionId.put(optionId, value);
	}
}
