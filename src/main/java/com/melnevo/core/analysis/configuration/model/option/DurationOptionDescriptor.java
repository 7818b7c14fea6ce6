package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;
import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.date.EDurationUnit;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/**
 * Descriptor of {@link Duration} options, given and shown in the {@link DurationFormat} form (e.g. "10m"). Values
 * without unit are read in the unit of the field's {@link DurationField} (seconds without one). An option that
 * allows disabling takes an empty value or "-1" as "disabled" (no duration).
 */
public class DurationOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The unit of values without unit. */
	private final EDurationUnit defaultUnit;

	/** Whether the option may be disabled. */
	private final boolean allowDisable;

	/** Constructor for an option field. */
	public DurationOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
		DurationField durationField = field.getAnnotation(DurationField.class);
		this.defaultUnit = durationField == null ? EDurationUnit.SECONDS : durationField.defaultUnit();
		this.allowDisable = durationField != null && durationField.allowDisable();
	}

	@Override
	protected @Nullable Duration parseValue(String optionValue) throws ProjectConfigurationException {
		if (allowDisable && (optionValue.isBlank() || "-1".equals(optionValue.trim()))) {
			return null;
		}
		try {
			return DurationFormat.parse(optionValue, defaultUnit);
		} catch (IllegalArgumentException e) {
			throw new ProjectConfigurationException(
					"Invalid duration '" + optionValue + "' for option '" + getName() + "', e.g. 30s, 10m or 1d.", e);
		}
	}

	@Override
	public @Nullable String retrieveValueAsString(CodeScopeName indexIdentifier) {
		return format(retrieveValue(indexIdentifier));
	}

	@Override
	public String getDefaultValueAsString() {
		return format(getDefaultValue());
	}

	@Override
	public @Nullable String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		return value == null ? null : format(parseValue(value));
	}

	/** Returns the duration in the canonical form, or null for no duration. */
	private static @Nullable String format(@Nullable Object duration) {
		if (duration instanceof Duration value) {
			return DurationFormat.format(value);
		}
		return null;
	}
}
