package eu.galriro.check.framework.core.option;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base implementation for {@link ICheckOption}
 */
public abstract class CheckOptionBase<T> implements ICheckOption<T> {

	/** Unique, readable and technical name of the option. */
	private final String name;

	/** Description text required to understand the impact of the option. */
	private final String description;

	/** Whether this option belongs into a multiline text field. */
	private final boolean multilineText;

	/** Type of the option. */
	private final Class<T> type;

	/** The default value of the option. */
	private final T defaultValue;

	/** Constructs a {@link CheckOptionBase} with the given values. */
	protected CheckOptionBase(String name, String description, boolean multilineText, Class<T> type, T defaultValue) {
		// All four values must be non-null, so getDefaultValue never returns null.
		CCSMAssert.isNotNull(name, () -> String.format("Expected \"%s\" to be not null", "name"));
		CCSMAssert.isNotNull(description, () -> String.format("Expected \"%s\" to be not null", "description"));
		CCSMAssert.isNotNull(type, () -> String.format("Expected \"%s\" to be not null", "type"));
		CCSMAssert.isNotNull(defaultValue, () -> String.format("Expected \"%s\" to be not null", "defaultValue"));
		// The default must be an instance of the declared type; for example, Integer.class with
		// default 5L fails here.
		CCSMAssert.isTrue(type.isInstance(defaultValue), () -> String.format("Expected \"%s\" to be of type %s but was %s",
				"defaultValue", type, defaultValue.getClass()));

		this.name = name;
		this.description = description;
		this.multilineText = multilineText;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isMultilineText() {
		return multilineText;
	}

	@Override
	public Class<T> getType() {
		return type;
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}

}
