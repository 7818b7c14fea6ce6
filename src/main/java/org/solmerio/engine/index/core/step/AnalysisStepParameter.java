package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.reflect.TypeConversionException;

/**
 * Describes one field annotated as a step parameter and converts configured string values into
 * that field's type.
 */
public class AnalysisStepParameter extends AnalysisStepFieldAccessorBase {

	/** The parameter annotation */
	private final StepParameter parameter;

	/** Name prefix */
	private final String namePrefix;

	/** Separator for parameter pairs */
	private static final String PAIR_SEPARATOR = ",";

	/** Constructor. */
	AnalysisStepParameter(Field field, List<Field> fieldStack, String namePrefix,
			StepParameter parameter) {
		super(field, fieldStack);
		this.namePrefix = namePrefix;
		this.parameter = parameter;
	}

	/** Returns the name of the parameter. */
	public String getName() {
		// For example, prefix "a." and annotation value "x" give the name "a.x".
		return namePrefix + parameter.value();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "Step parameter: " + getName();
	}

	/** Sets the value for this parameter on the given block. */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);
	}

	/** Returns whether this parameter is optional. */
	public boolean isOptional() {
		return parameter.optional();
	}

	/** Builds a specification string for a parameter explicitly passing in a key&value pair. */
	public static String buildParameterPair(String key, String value) {
		// For example, key "k" and value "v" give "k,v", which parseValues splits back at the
		// first comma.
		return key + PAIR_SEPARATOR + value;
	}

	/**
	 * Parses the list of values into a single field value. The following
	 * cases are supported:
	 * <ol>
	 * <li>The parameter is a {@link PairList}. Each value is split at the
	 * first separator and both parts are converted to the type arguments.</li>
	 * <li>The parameter is a collection other than a {@link PatternList}. Each
	 * value is converted to the element type.</li>
	 * <li>The parameter is a single value. In this case, exactly one value
	 * must be given.</li>
	 * </ol>
	 */
	public Object parseValues(List<?> values) throws TriggerCompilationException {
		Class<?> targetType = getField().getType();
		try {
			if (PairList.class.isAssignableFrom(targetType)) {
				PairList<Object, Object> result = new PairList<>();
				Class<?> firstTypeArgument = getNthGenericTypeArgument(
						getField(), 0);
				Class<?> secondTypeArgument = getNthGenericTypeArgument(
						getField(), 1);
				for (Object value : values) {
					// The limit of 2 splits only at the first comma, so "k,v1,v2" yields key "k"
					// and value "v1,v2". A value without a comma gives a single part and is
					// rejected.
					String[] parts = value.toString().split(
							PAIR_SEPARATOR, 2);
					if (parts.length < 2) {
						throw new TriggerCompilationException("Expecting key and value separated by '"
								+ PAIR_SEPARATOR + "' but received '" + value + "' in " + toString());
					}
					result.add(
							ReflectionUtils.convertString(parts[0],
									firstTypeArgument),
							ReflectionUtils.convertString(parts[1],
									secondTypeArgument));
				}
				return result;
			}
			// Pattern lists are excluded here and fall through to single-value conversion, so they
			// take exactly one value.
			if (Collection.class.isAssignableFrom(targetType) &&
					!PatternList.class.isAssignableFrom(targetType)) {
				Class<?> typeArgument = getNthGenericTypeArgument(getField(), 0);
				return CollectionUtils.mapWithException(values,
						value -> ReflectionUtils.convertString(
								value.toString(), typeArgument));
			}
			// An empty list is rejected here as well as a list with several values.
			if (values.size() != 1) {
				throw new TriggerCompilationException(
						"Expecting single value for setting primitive field " + toString() + " but received "
								+ values.size() + " values");
			}

			return ReflectionUtils.convertString(values.get(0).toString(),
					targetType);
		} catch (TypeConversionException e) {
			// The message lists all given values, not just the one that failed conversion.
			throw new TriggerCompilationException("Could not convert '"
					+ values + "' to type " + targetType + " in "
					+ toString(), e);
		}
	}

	/** Returns the nth generic type argument of the given field. */
	static Class<?> getNthGenericTypeArgument(Field field, int index)
			throws TriggerCompilationException {
		// A raw collection field, declared without type arguments, is rejected here.
		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new TriggerCompilationException(
					"Expecting type of field "
							+ field + " to be of ParameterizedType, but was "
							+ field.getGenericType().getClass());
		}
		Type typeArgument = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[index];
		// Wildcards, type variables and nested generics such as List<List<String>> are not Class
		// instances and are rejected.
		if (!(typeArgument instanceof Class<?>)) {
			throw new TriggerCompilationException(
					"Expecting type argument " + index
							+ " of field " + field
							+ " to be of type Class, but was "
							+ typeArgument.getClass());
		}
		return (Class<?>) typeArgument;
	}

}
