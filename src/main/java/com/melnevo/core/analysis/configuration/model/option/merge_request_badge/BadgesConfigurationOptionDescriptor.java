package com.melnevo.core.analysis.configuration.model.option.merge_request_badge;

import java.io.Serial;
import java.lang.reflect.Field;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

/**
 * Descriptor of options holding a {@link BadgesConfigurationBase}, given and shown as its JSON form. An empty value
 * is an empty (disabled) configuration.
 */
public class BadgesConfigurationOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The type of the configuration the option holds. */
	private final Class<? extends BadgesConfigurationBase<?>> configurationType;

	/** Constructor for an option field of a {@link BadgesConfigurationBase} type. */
	@SuppressWarnings("unchecked")
	public BadgesConfigurationOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
		this.configurationType = (Class<? extends BadgesConfigurationBase<?>>) field.getType();
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			if (StringUtils.isEmpty(optionValue.trim())) {
				return configurationType.getDeclaredConstructor().newInstance();
			}
			return JsonUtils.deserializeFromJson(optionValue, configurationType);
		} catch (JsonSerializationException e) {
			throw new ProjectConfigurationException(
					"Invalid value of option '" + getName() + "': " + e.getMessage(), e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an empty " + configurationType.getSimpleName(), e);
		}
	}

	@Override
	public @Nullable String retrieveValueAsString(CodeScopeName indexIdentifier) {
		return toJson(retrieveValue(indexIdentifier));
	}

	@Override
	public String getDefaultValueAsString() {
		return toJson(getDefaultValue());
	}

	@Override
	public @Nullable String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		return value == null ? null : toJson(parseValue(value));
	}

	/** Returns the JSON form of the configuration, or null for none. */
	private static @Nullable String toJson(@Nullable Object configuration) {
		if (configuration == null) {
			return null;
		}
		return JsonUtils.serializeToJSON(configuration);
	}
}
