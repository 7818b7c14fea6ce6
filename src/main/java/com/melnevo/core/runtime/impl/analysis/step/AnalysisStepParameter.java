package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.reflect.TypeConversionException;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;

/**
 * A field of an analysis step annotated with {@link StepParameter}, which receives a trigger parameter of the
 * trigger's description (converted from JSON to the field's generic type).
 */
public final class AnalysisStepParameter extends AnalysisStepMemberAccessorBase {

	/** The name of the parameter, including the prefixes of enclosing parameter objects. */
	private final String name;

	/** Whether the trigger may omit the parameter. */
	private final boolean optional;

	/** Constructor. */
	public AnalysisStepParameter(Field field, List<Field> fieldStack, String namePrefix, StepParameter annotation) {
		super(field, fieldStack);
		this.name = namePrefix + annotation.value();
		this.optional = annotation.optional();
	}

	/** Returns the name of the parameter, including the prefixes of enclosing parameter objects. */
	public String getName() {
		return name;
	}

	/** Returns whether the trigger may omit the parameter. */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * Converts the given trigger parameter to the value of the field.
	 *
	 * @throws TriggerCompilationException if the value does not fit the field's type
	 */
	public Object parseValue(TriggerDescription.Parameter<?> parameter) throws TriggerCompilationException {
		try {
			return parameter.as(getField().getGenericType());
		} catch (TypeConversionException e) {
			throw new TriggerCompilationException(
					"Could not convert the value of " + this + " to " + getField().getGenericType().getTypeName()
							+ ": " + e.getMessage(), e);
		}
	}

	/** Sets the field in the given analysis step to the given (parsed) value. */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);
	}

	/**
	 * Returns the class of the given type argument of the given field's (parameterized) type.
	 *
	 * @throws TriggerCompilationException if the field's type is not parameterized or the argument is no class
	 */
	public static Class<?> getNthGenericTypeArgument(Field field, int index) throws TriggerCompilationException {
		if (!(field.getGenericType() instanceof ParameterizedType parameterizedType)) {
			throw new TriggerCompilationException(
					"Expecting type of field " + field + " to be parameterized, but was " + field.getGenericType());
		}
		Type typeArgument = parameterizedType.getActualTypeArguments()[index];
		if (!(typeArgument instanceof Class<?> typeClass)) {
			throw new TriggerCompilationException("Expecting type argument " + index + " of field " + field
					+ " to be a class, but was " + typeArgument);
		}
		return typeClass;
	}

	@Override
	protected String getToStringPrefix() {
		return "step parameter: " + name;
	}
}
