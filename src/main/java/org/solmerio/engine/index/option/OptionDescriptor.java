package org.solmerio.engine.index.option;

import com.melnevo.core.option.Option;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Contains meta data about an option.
 */
@ExportToTypeScript
public final class OptionDescriptor {

	/** Option name */
	@JsonProperty("name")
	private final String name;

	/** Option description */
	@JsonProperty("description")
	private final String description;

	/** List of parameters of this option */
	@JsonProperty("parameterDescriptions")
	private final List<OptionParameterDescriptor> parameterDescriptions = new ArrayList<>();

	/** Class of the option */
	@XStreamOmitField
	@JsonIgnore
	private final Class<? extends IOption> optionClass;

	/**
	 * Returns whether this option can be configured multiple times, e.g., to
	 * integrate with several instances of a third-party tool.
	 */
	@JsonProperty("multiple")
	private final boolean multiple;

	/**
	 * option category
	 */
	@JsonProperty("category")
	private final String category;

	/**
	 * option category index
	 */
	@JsonProperty("categoryIndex")
	private final int categoryIndex;

	/**
	 * The ordering hint within the category
	 */
	@JsonProperty("orderingHint")
	private final int orderingHint;

	/**
	 * Whether the option is hidden.
	 */
	@JsonProperty("hidden")
	private final boolean hidden;

	/**
	 * Creates option descriptor.
	 */
	public OptionDescriptor(String name, String description, Class<? extends IOption> optionClass, boolean multiple,
			boolean hidden) {
		this.name = name;
		this.description = description;
		this.optionClass = optionClass;
		this.multiple = multiple;
		this.hidden = hidden;

		// The category comes from the OptionCategory annotation or from the Option annotation; without either, an
		// option falls into OTHER with ordering hint 1000.
		OptionCategory optionCategory = optionClass.getAnnotation(OptionCategory.class);
		Option option = optionClass.getAnnotation(Option.class);
		if (optionCategory != null) {
			this.category = optionCategory.category().getName();
			this.categoryIndex = optionCategory.category().ordinal();
			this.orderingHint = optionCategory.orderingHint();
		} else if (option != null) {
			this.category = option.category().getName();
			this.categoryIndex = option.category().ordinal();
			this.orderingHint = option.orderingHint();
		} else {
			this.category = EOptionCategory.OTHER.getName();
			this.categoryIndex = EOptionCategory.OTHER.ordinal();
			this.orderingHint = 1000;
		}

		// This runs last because it needs optionClass to be set. Any failed assertion here makes
		// construction fail for option classes that are not valid.
		checkIOptionConstraintsAndFillParameterDescriptions();
	}

	/**
	 * Checks if the optionClass is a valid option and fills the parameterDescriptions.
	 */
	private void checkIOptionConstraintsAndFillParameterDescriptions() {
		CCSMAssert.isTrue(optionClass != null && IOption.class.isAssignableFrom(optionClass),
				"Must provide implementation of IOption: " + optionClass);

		try {
			// A public no-argument constructor is required, presumably so that option instances
			// can be created reflectively. This call only checks that it exists.
			optionClass.getConstructor();
		} catch (NoSuchMethodException e) {
			CCSMAssert.fail("Public parameter-less constructor is missing: " + optionClass);
		} catch (SecurityException e) {
			CCSMAssert.fail("Public parameter-less constructor is not accessible: " + optionClass);
		}

		for (Field field : getOptionFields(optionClass)) {
			parameterDescriptions.add(new OptionParameterDescriptor(field));
		}
	}

	/**
	 * Returns all {@link IOption} declared fields that are annotated with
	 * {@link OptionFieldDescription}. This also contains inherited fields from
	 * {@link IOption} base classes.
	 */
	/* package */ static List<Field> getOptionFields(Class<? extends IOption> optionClass) {
		List<Field> result = new ArrayList<>();
		for (Field field : ReflectionUtils.getAllFields(optionClass)) {
			if (isIgnoredOptionField(field)) {
				continue;
			}
			if (field.isAnnotationPresent(OptionFieldDescription.class)) {
				result.add(field);
			}
		}

		return result;
	}

	/**
	 * Returns whether the given field should be ignored from display to the user
	 */
	private static boolean isIgnoredOptionField(Field field) {
		// Static constants and transient caches such as accessibleFilepathsList are never exposed
		// as parameters, even when they are annotated.
		return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers());
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** Returns the parameter descriptions */
	public UnmodifiableList<OptionParameterDescriptor> getParameterDescriptions() {
		return CollectionUtils.asUnmodifiable(parameterDescriptions);
	}

	/** Returns the option class */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/** Whether multiple can be used */
	public boolean isMultiple() {
		return multiple;
	}

}
