package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Abstract Base-Class for configuration-item descriptor that are able to write values back to their target.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase
		implements WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever {

	private static final long serialVersionUID = 1;

	private static final String DEFAULT_VALUE_PROPERTY = "defaultValue";

	protected static final String TYPE_PROPERTY = "type";

	private static final String COLLECTION_TYPE_PROPERTY = "collectionType";

	private static final String MULTILINE_TEXT_PROPERTY = "multilineText";

	private static final String CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY = "changeRequiresReAnalysis";

	private static final String DEPENDENT_OPTIONS_PROPERTY = "dependentOptions";

	/**
	 * Holds the behaviour to read and write the config option's value for a specific object instance according to a type
	 * which must implement {@link IConfigOptionDescriptorBehaviour}.
	 */
	@JsonIgnore
	private final IConfigOptionDescriptorBehaviour behaviour;

	/**
	 * Serialized for clients; refreshed from the bound configuration whenever a configuration is
	 * set, and overwritten by setValueAndDefaultValue.
	 */
	@JsonProperty(DEFAULT_VALUE_PROPERTY)
	@Schema(implementation = OptionValue.class)
	protected @Nullable Object defaultValue;

	/**
	 * The type of this option, stored as its type name.
	 */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;
	/**
	 * The type of the collection this option represents if it holds multiple values or <code>null</code> if it is a
	 * single value option.
	 */
	@JsonProperty(COLLECTION_TYPE_PROPERTY)
	private final @Nullable String collectionType;
	@JsonProperty(MULTILINE_TEXT_PROPERTY)
	private final boolean multilineText;
	@JsonProperty(CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY)
	private boolean changeRequiresReAnalysis;
	/** URL template of a preview of the option's effect (see {@link ConfigExposed#previewUrlTemplate()}), or null. */
	@JsonProperty("previewUrlTemplate")
	private @Nullable String previewUrlTemplate;
	@JsonProperty("required")
	protected boolean required;
	@JsonProperty(DEPENDENT_OPTIONS_PROPERTY)
	private String @Nullable [] dependentOptions;
	/**
	 * Holds the validator class for the value of this config option. If it is an interface, no validation is
	 * performed.
	 */
	@JsonIgnore
	private final Class<? extends ConfigExposed.IOptionValueValidator> validatorClass;

	/**
	 * Use the properties from the annotation to initialize this {@link ConfigOptionDescriptorBase} object.
	 */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field) {
		// Delegates with a null collection type, marking this as a single-value option.
		this(annotation, field, /* collectionType= */ null);
	}

	/**
	 * Use the properties from the annotation to initialize this {@link ConfigOptionDescriptorBase} object.
	 */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field, String collectionType) {
		this(annotation.name(), annotation.description(), annotation.validator(), annotation.visibility(),
				annotation.multilineText(), annotation.changeRequiresReAnalysis(), annotation.required(),
				field, collectionType, annotation.dependentOptions());
		if (!annotation.previewUrlTemplate().isEmpty()) {
			this.previewUrlTemplate = annotation.previewUrlTemplate();
		}
	}

	/**
	 * Creates a descriptor that reads and writes the value of the given field.
	 */
	protected ConfigOptionDescriptorBase(String name, String description,
										 Class<? extends ConfigExposed.IOptionValueValidator> validatorClass,
										 ConfigExposed.EConfigVisibility visibility, boolean multilineText,
										 boolean changeRequiresReAnalysis, boolean required, Field field) {
		this(name, description, validatorClass, visibility, multilineText, changeRequiresReAnalysis, required, field,
				/* collectionType= */ null, /* dependentOptions= */ new String[0]);
	}

	/**
	 * The constructor {@link #ConfigOptionDescriptorBase(String, String, Class, ConfigExposed.EConfigVisibility,
	 * boolean, boolean, boolean, Field)} which takes also the collectionType and dependentOptions.
	 */
	protected ConfigOptionDescriptorBase(String name, String description,
										 Class<? extends ConfigExposed.IOptionValueValidator> validatorClass,
										 ConfigExposed.EConfigVisibility visibility, boolean multilineText,
										 boolean changeRequiresReAnalysis, boolean required, Field field,
										 @Nullable String collectionType, String @Nullable [] dependentOptions) {
		super(name, description, visibility);
		this.validatorClass = validatorClass;
		// The behaviour gets this descriptor as its object-instance retriever, so reads and writes
		// target whatever configuration is bound at call time, not at construction.
		this.behaviour = new WriteToFieldDescriptorBehaviour(field, this);
		this.type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
		this.dependentOptions = dependentOptions;
		this.required = required;
	}

	/**
	 * Protected constructor for descriptors that are not backed by a ConfigExposed field but use the given behaviour.
	 */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
										 IConfigOptionDescriptorBehaviour behaviour) {
		// Fields not assigned here keep their Java defaults: changeRequiresReAnalysis and required
		// are false, dependentOptions is null.
		super(name, description, ConfigExposed.EConfigVisibility.DEFAULT);
		this.validatorClass = ConfigExposed.IOptionValueValidator.class;
		this.behaviour = behaviour;
		this.type = behaviour.getTypeName();
		this.collectionType = null;
		this.multilineText = multilineText;
	}

	/**
	 * Protected constructor for descriptors that have neither a behaviour nor a type.
	 */
	protected ConfigOptionDescriptorBase(String name, String description) {
		super(name, description, ConfigExposed.EConfigVisibility.DEFAULT);
		this.validatorClass = ConfigExposed.IOptionValueValidator.class;
		// With a null behaviour, every value method (retrieveValue, storeValue, toString) throws
		// NullPointerException; subclasses using this constructor must override them or never call
		// them.
		this.behaviour = null;
		this.type = null;
		this.collectionType = null;
		this.multilineText = false;
	}

	@Override
	public ConfigurationBase getObjectInstance() {
		// Returns null until setConfiguration has been called, so the field behaviour has no
		// target before binding.
		return getConfiguration();
	}

	/**
	 * Returns the default value of this option. Until a default was set explicitly (see
	 * {@link #setValueAndDefaultValue(String, CodeScopeName)}), it is the value the bound configuration holds in
	 * the default code scope, read on first access.
	 */
	private @Nullable Object resolveDefaultValue() {
		if (defaultValue == null && behaviour != null) {
			defaultValue = retrieveDefaultValue();
		}
		return defaultValue;
	}

	/**
	 * Retrieves the current value for the given code scope.
	 */
	public Object retrieveValue(CodeScopeName indexIdentifier) {
		return behaviour.retrieveValue(indexIdentifier);
	}

	/** Retrieves the current value for the default code scope. */
	public Object retrieveValue() {
		return retrieveValue(CodeScopeName.DEFAULT);
	}

	/**
	 * Retrieve default value, using reflection on an option instance.
	 */
	public Object retrieveDefaultValue() {
		return behaviour.retrieveDefaultValue();
	}

	/**
	 * Returns the current value for the given code scope as string or <code>null</code> if there is no value.
	 */
	public @Nullable String retrieveValueAsString(CodeScopeName indexIdentifier) {
		Object value = retrieveValue(indexIdentifier);
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	/** Returns the current value for the default code scope as string or <code>null</code> if there is no value. */
	public @Nullable String retrieveValueAsString() {
		return retrieveValueAsString(CodeScopeName.DEFAULT);
	}

	/** Adds the names of options whose values depend on this option's value. */
	public void addDependentOptions(String... optionNames) {
		List<String> names = new ArrayList<>();
		if (dependentOptions != null) {
			names.addAll(Arrays.asList(dependentOptions));
		}
		names.addAll(Arrays.asList(optionNames));
		dependentOptions = names.toArray(new String[0]);
	}

	/** Returns whether changing the value of this option requires a re-analysis of the project. */
	public boolean isChangeRequiresReAnalysis() {
		return changeRequiresReAnalysis;
	}

	public String getType() {
		return type;
	}

	public @Nullable Object getDefaultValue() {
		return resolveDefaultValue();
	}
	
	/**
	 * Returns null when no default is set, despite the missing Nullable marker.
	 */
	public String getDefaultValueAsString() {
		Object value = resolveDefaultValue();
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	/**
	 * Checks whether an interested tool is active.
	 */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> analysisTools) {
		// Config options are always available, otherwise tools cannot be configured to be added later.
		return true;
	}

	/**
	 * Sets the value of this option in the given code scope; <code>null</code> resets it to the default value.
	 */
	@Override
	public void setValue(String optionValue, CodeScopeName indexIdentifier) throws ProjectConfigurationException {
		// Validation runs before the null check, so validators must accept a null value.
		validateValue(optionValue);
		// If a value is to be removed (e.g config project edit), null is provided.
		if (optionValue == null) {
			// A null value means removal and resets the stored value to the current default, not
			// to an empty value.
			this.storeValue(retrieveDefaultValue(), indexIdentifier);
		} else {
			this.storeValue(parseValue(optionValue), indexIdentifier);
		}
	}

	@Override
	public String toString() {
		return String.format("%s : '%s'", getName(), retrieveValues());
	}

	private @NonNull UnmodifiableList<?> retrieveValues() {
		return behaviour.retrieveValues();
	}

	protected void storeValue(Object optionValue, CodeScopeName indexIdentifier) throws AssertionError {
		behaviour.storeValue(optionValue, indexIdentifier);
	}

	/**
	 * Checks whether the given value conforms with the validator that was configured for this
	 * {@link ConfigOptionDescriptorBase}.
	 *
	 * @throws ProjectConfigurationException if the value does not conform to the validation performed.
	 */
	void validateValue(String optionValue) throws ProjectConfigurationException {
		// An interface as validator class marks "no validation", which is the value the non-field
		// constructors use; only concrete classes are instantiated.
		if (validatorClass != null && !validatorClass
				.isInterface()) {
			try {
				// A fresh validator is created per call through its no-arg constructor, so
				// validators must declare one and need not be stateless.
				validatorClass.getDeclaredConstructor().newInstance().validate(optionValue);
			} catch (ReflectiveOperationException e) {
				// Failure to instantiate is treated as a programming error, not as a configuration
				// error.
				CCSMAssert.fail("Could not create validator class " + validatorClass + ": " + e.getMessage());
			}
		}
	}

	/** Sets the value for the default code scope and makes it the default value. */
	public void setValueAndDefaultValue(String value) throws ProjectConfigurationException {
		setValueAndDefaultValue(value, CodeScopeName.DEFAULT);
	}

	public void setValueAndDefaultValue(String value, CodeScopeName indexIdentifier)
			throws ProjectConfigurationException {
		setValue(value, indexIdentifier);
		// Reads back the stored, parsed value rather than using the raw string, so the default has
		// the option's real type.
		defaultValue = retrieveValue(indexIdentifier);
	}

	/**
	 * Tries to parse the given {@code optionValue} as an object of the implementing class.
	 *
	 * @throws ProjectConfigurationException if value could not be parsed.
	 */
	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

	/**
	 * Returns the given value in the canonical string form of this option (as it would be shown after being parsed
	 * and stored), or null for null.
	 *
	 * @throws ProjectConfigurationException if the value can't be parsed
	 */
	public @Nullable String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		if (value == null) {
			return null;
		}
		return String.valueOf(parseValue(value));
	}

	/**
	 * Returns the type of the collection this option represents if it holds multiple values, or <code>null</code> if
	 * it is a single value option.
	 */
	@JsonIgnore
	public @Nullable String getCollectionType() {
		return collectionType;
	}

	/** Returns a comparator that orders options by their visibility and then by their name. */
	public static Comparator<ConfigOptionDescriptorBase> getComparator() {
		return getByVisibilityComparator().thenComparing(ConfigurationItemBase::getName);
	}

	/**
	 * Returns a comparator that compares based on the configuration item's visibility.
	 */
	public static Comparator<ConfigOptionDescriptorBase> getByVisibilityComparator() {
		return Comparator.comparing(ConfigurationItemBase::getVisibility);
	}

	@Override
	public boolean isActive() {
		// Config options never report themselves as active.
		return false;
	}

	@Schema(oneOf = {Number.class, String.class, Boolean.class, Object.class})
	public interface OptionValue {
	}
}
