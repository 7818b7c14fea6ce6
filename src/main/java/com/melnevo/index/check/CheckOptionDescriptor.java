package com.melnevo.index.check;

import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.IConfigOptionDescriptorBehaviour;
import com.melnevo.core.analysis.configuration.model.option.JsonOptionDescriptor;
import org.solmerio.engine.index.configuration.model.NumberOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholdsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringListOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringSetOptionDescriptor;

import eu.galriro.check.framework.core.option.ICheckOption;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;

/**
 * Wraps a {@link ICheckOption} as {@link IConfigOptionDescriptorBehaviour}. Uses the given
 * {@link ICheckOption} for type information and default value, but the actual value must be set via
 * {@link #storeValue(Object, CodeScopeName)}. Optionally, a {@link ConfigOptionDescriptorBase} can be constructed that
 * will delegate calls to {@link #retrieveValue(CodeScopeName)} and {@link #storeValue(Object, CodeScopeName)} to this
 * descriptor.
 */
public class CheckOptionDescriptor<T> implements IConfigOptionDescriptorBehaviour {

	/**
	 * Options of these types are edited as single values, so a multiline flag on them is rejected
	 * by assertValidMultilineSupportUsage.
	 */
	private static final Set<Class<?>> TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT = CollectionUtils.asHashSet(Boolean.class,
			Integer.class, Long.class, NumericThresholds.class);

	/**
	 * Null means no value was stored yet; retrieveValue then falls back to the option's default.
	 */
	private T value = null;

	private final ICheckOption<T> option;

	public CheckOptionDescriptor(ICheckOption<T> option) {
		CCSMAssert.isNotNull(option);
		this.option = option;
	}

	/** Unique name of the option. */
	public String getName() {
		return option.getName();
	}

	/** Java type of the option. */
	public Class<T> getType() {
		return option.getType();
	}

	/** Java type of the option for GUI. */
	public String getTypeName() {
		return getType().getSimpleName();
	}

	/**
	 * The code scope is ignored: one stored value serves every scope.
	 */
	@Override
	public T retrieveValue(CodeScopeName codeScopeName) {
		if (value == null) {
			return option.getDefaultValue();
		}
		return value;
	}

	/**
	 * Always a one-element list holding the current or default value.
	 */
	public @NonNull UnmodifiableList<T> retrieveValues() {
		return CollectionUtils.asUnmodifiable(Collections.singletonList(retrieveValue(null)));
	}

	@Override
	public Object retrieveDefaultValue() {
		return option.getDefaultValue();
	}

	/**
	 * Throws ClassCastException if the value is not an instance of the option's type. The code
	 * scope is ignored, so the last store wins for all scopes.
	 */
	public void storeValue(Object value, CodeScopeName codeScopeName) {
		this.value = getType().cast(value);
	}

	/** Current option value. */
	public T getValue() {
		return value;
	}

	/**
	 * Wrap {@link ICheckOption} into a {@link ConfigOptionDescriptorBase} using the correct implementation based on the
	 * class type of the option. The returned descriptor has {@link #retrieveValue(CodeScopeName)} and
	 * {@link #storeValue(Object, CodeScopeName)} methods that delegate calls to this descriptor.
	 */
	public ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {
		Class<T> type = getType();
		// Runs before any descriptor is built, so an option with an invalid multiline flag never
		// gets wrapped.
		assertValidMultilineSupportUsage(type);

		if (type == Boolean.class) {
			return new BooleanOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (type == Integer.class) {
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this, Integer::valueOf);
		} else if (type == Long.class) {
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this, Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (type == JsonNode.class) {
			return new JsonOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		}

		// Reached for any type not matched above, such as Double.
		throw new AssertionError("Unsupported option type: " + type);
	}

	private void assertValidMultilineSupportUsage(Class<T> type) throws AssertionError {
		CCSMAssert.isFalse(option.isMultilineText() && TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT.contains(type),
				"Multiline editing not supported for option with type " + type.getSimpleName());
	}

}
