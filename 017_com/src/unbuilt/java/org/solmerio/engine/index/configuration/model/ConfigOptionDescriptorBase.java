package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.IOptionValueValidator;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.WriteToFieldDescriptorBehaviour;

import com.melnevo.core.analysis.configuration.model.option.IConfigOptionDescriptorBehaviour;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Set;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for all config option descriptors. A config option consists of a name, an
 * annotation describing it, a value ({@link Object}) and operations for setting and
 * getting its value from string representation.
 */
@ExportToTypeScript
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase
		implements WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever {

	/** Generated ID */
	private static final long serialVersionUID = 1L;

	/** Property name for default value */
	protected static final String DEFAULT_VALUE_PROPERTY = "defaultValue";

	/** Property name for the {@link #type} */
	protected static final String TYPE_PROPERTY = "type";

	/** Property name for collection type. */
	protected static final String COLLECTION_TYPE_PROPERTY = "collectionType";

	/** Property name for multi text */
	protected static final String MULTILINE_TEXT_PROPERTY = "multilineText";

	/** Property name for the {@link #changeRequiresReAnalysis} */
	protected static final String CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY = "changeRequiresReAnalysis";

	/** Property name for the {@link #dependentOptions} */
	protected static final String DEPENDENT_OPTIONS_PROPERTY = "dependentOptions";

	/** Default value for this option. */
	@JsonProperty(DEFAULT_VALUE_PROPERTY)
	protected Object defaultValue;

	/** Type of the parameter */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/** Collection type of the parameter */
	@JsonProperty(COLLECTION_TYPE_PROPERTY)
	private final String collectionType;

	/** Displays the option as multiple line text */
	@JsonProperty(MULTILINE_TEXT_PROPERTY)
	private final boolean multilineText;

	/** Indicates that a value change requires the re-execution of the analysis */
	@JsonProperty(CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY)
	private boolean changeRequiresReAnalysis;

	/** Options that depend on this option */
	@JsonProperty(DEPENDENT_OPTIONS_PROPERTY)
	private String[] dependentOptions;


	/** Helper instance for accessing the field */
	@XStreamOmitField
	@JsonIgnore
	private final IConfigOptionDescriptorBehaviour behaviour;

	/** Validator class that has been given in the annotation. */
	@XStreamOmitField
	@JsonIgnore
	private final Class<? extends IOptionValueValidator> validatorClass;

	/** Constructor */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field) {
		// A null collection type marks a non-collection option.
		this(annotation, field, null);
	}

	/** Constructor */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field,
			String collectionType) {
		this(annotation.name(), annotation.description(), annotation.validator(),
				annotation.visibility(), annotation.multilineText(), annotation.changeRequiresReAnalysis(),
				field, collectionType, annotation.dependentOptions());
	}

	/** Constructor */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility visibility,
			boolean multilineText, boolean changeRequiresReAnalysis, Field field) {

		// Options built this way have no collection type and no dependent options.
		this(name, description, validatorClass, visibility, multilineText, changeRequiresReAnalysis, field, null, new String[0]);
	}

	/** Constructor */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility visibility,
			boolean multilineText, boolean changeRequiresReAnalysis, Field field,
			String collectionType, String[] dependentOptions) {
		super(name, description, visibility);
		this.validatorClass = validatorClass;

		// The behaviour must exist before the type is read, because the type name comes from it.
		behaviour = new WriteToFieldDescriptorBehaviour(field, this);
		type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
		this.dependentOptions = dependentOptions;
	}

	/** Constructor with an explicit behaviour. */
	protected ConfigOptionDescriptorBase(String name, String description,
										 boolean multilineText,
										 IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, EConfigVisibility.DEFAULT);

		// The interface itself as validator means that no validation runs.
		validatorClass = IOptionValueValidator.class;
		this.behaviour = behaviour;
		type = behaviour.getTypeName();
		collectionType = null;
		this.multilineText = multilineText;
	}

	/** Constructor without an underlying behaviour */
	protected ConfigOptionDescriptorBase(String name, String description) {
		// Subclasses that use this constructor must override retrieveValue and storeValue, because
		// the default implementations go through the behaviour, which is null here.
		super(name, description, EConfigVisibility.DEFAULT);

		this.validatorClass = IOptionValueValidator.class;
		this.behaviour = null;
		this.type = null;
		this.collectionType = null;
		this.multilineText = false;
	}

	/** {@inheritDoc} */
	@Override
	public Object getObjectInstance() {
		// The object whose field is read and written is the owning configuration; it is null until
		// setConfiguration has been called.
		return getConfiguration();
	}

	/** {@inheritDoc} */
	@Override
	/* package */void setConfiguration(ConfigurationBase configuration) {
		super.setConfiguration(configuration);

		// The field's value at attachment time becomes the default, so a field initializer acts as
		// the default value.
		defaultValue = retrieveValue();
	}

	/**
	 * Returns the value of this option as a generic object. In general, this returns an object
	 * of the type according to the concrete subclass, or <code>null</code> if no default value
	 * has been set and the option has not yet been used. Further, if the underlying field is
	 * declared using an interface type, the object may be an instance of some class
	 * implementing the respective interface type, consult the parse{XXX} methods or the source
	 * code of this class for details.
	 * 
	 * The default implementation simply returns the value of the underlying field.
	 */
	public Object retrieveValue() {
		return behaviour.retrieveValue();
	}

	/**
	 * Returns the value of this option.
	 */
	public String retrieveValueAsString() {
		Object value = retrieveValue();
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	/** {@inheritDoc} */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// Options never depend on an analysis tool, so they are always counted as present.
		return true;
	}

	/**
	 * Sets the value of this option as a string. This first invokes
	 * {@link #parseValue(String)} and then {@link #storeValue(Object)}.
	 * 
	 * @param optionValue
	 *            String representation of the value.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the parsing fails.
	 */
	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		// Validation runs before the null check, so the validator also receives null.
		validateValue(optionValue);
		if (optionValue == null) {
			// A null value writes the current value back unchanged instead of parsing anything.
			storeValue(retrieveValue());
		} else {
			storeValue(parseValue(optionValue));
		}
	}

	/**
	 * Store the given value. The default implementation delegates to the underlying field.
	 */
	protected void storeValue(Object value) throws AssertionError {
		behaviour.storeValue(value);
	}

	/**
	 * Validates the value of this option.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the validation fails.
	 */
	private void validateValue(String optionValue) throws ProjectConfigurationException {
		// A null validator class, or an interface such as IOptionValueValidator itself, skips
		// validation.
		if (validatorClass == null || validatorClass.isInterface()) {
			return;
		}

		try {
			// A new validator is created on every call, so the class needs an accessible
			// no-argument constructor; exceptions thrown by validate propagate to the caller.
			validatorClass.newInstance().validate(optionValue);
		} catch (InstantiationException | IllegalAccessException e) {
			// A validator that cannot be instantiated is treated as a programming error, not as a
			// configuration error.
			CCSMAssert.fail("Could not create validator class " + validatorClass + ": "
					+ e.getMessage());
		}
	}

	/**
	 * Sets the value and the default value. This first invokes {@link #parseValue(String)}
	 * and then {@link #storeValue(Object)} and then sets the field {@link #defaultValue} as
	 * well.
	 * 
	 * @param optionValue
	 *            String representation of the value.
	 * @throws ProjectConfigurationException in case of a config constraint violation
	 */
	public void setValueAndDefaultValue(String optionValue) throws ProjectConfigurationException {
		setValue(optionValue);
		// The default is read back after storing, so it is the parsed object and not the raw
		// string.
		defaultValue = retrieveValue();
	}

	/**
	 * Parses a string, returning the value it represents.
	 * 
	 * @param optionValue
	 *            String representation of the value.
	 * 
	 * @return Value of the string.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the parsing fails.
	 */
	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

	/**
	 * Returns a comparator that compares descriptors by their visibility.
	 */
	public static Comparator<ConfigOptionDescriptorBase> getByVisibilityComparator() {
		return new Comparator<ConfigOptionDescriptorBase>() {
			/** {@inheritDoc} */
			@Override
			public int compare(ConfigOptionDescriptorBase descriptor1,
					ConfigOptionDescriptorBase descriptor2) {
				// Sorts in ascending order of the visibility enum's declaration order.
				return descriptor1.getVisibility().compareTo(descriptor2.getVisibility());
			}
		};
	}

	/** Option descriptors are never active */
	@Override
	public boolean isActive() {
		// This keeps pure option descriptors from making an analysis group count as active.
		return false;
	}
}
