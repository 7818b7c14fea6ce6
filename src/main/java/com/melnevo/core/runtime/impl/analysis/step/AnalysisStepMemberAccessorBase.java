package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Common base class of the accesses to annotated (possibly nested) fields of analysis steps. A nested field is
 * reached through a stack of parent fields: for {@code step.options.limit} the field is {@code limit} and the field
 * stack is {@code [options]}.
 */
public abstract class AnalysisStepMemberAccessorBase {

	/** The annotated field. */
	private final Field field;

	/** The parent fields leading from the analysis step to the object holding {@link #field}. */
	private final List<Field> fieldStack;

	/** Constructor; makes the field and its parent fields accessible. */
	protected AnalysisStepMemberAccessorBase(Field field, List<Field> fieldStack) {
		this.field = field;
		this.fieldStack = List.copyOf(fieldStack);
		field.setAccessible(true);
		for (Field parent : fieldStack) {
			parent.setAccessible(true);
		}
	}

	/** Returns the annotated field. */
	public Field getField() {
		return field;
	}

	/** Returns the parent fields leading from the analysis step to the object holding the field. */
	public List<Field> getFieldStack() {
		return fieldStack;
	}

	/**
	 * Returns the object holding the field in the given analysis step (the step itself for top-level fields).
	 *
	 * @throws NullPointerException if a parent field is null
	 */
	protected Object resolveHolder(Object instance) {
		Object holder = instance;
		try {
			for (Field parent : fieldStack) {
				holder = parent.get(holder);
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError("Fields were made accessible in the constructor: " + e.getMessage(), e);
		}
		return holder;
	}

	/**
	 * Sets the field in the given analysis step. Collection and pair list fields that already hold a value get the
	 * given elements added instead, so repeated calls accumulate.
	 */
	@SuppressWarnings("unchecked")
	protected void set(Object instance, Object value) {
		Object holder = resolveHolder(instance);
		try {
			if (Collection.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof Collection)) {
					throw new AssertionError("Expecting collection as value for collection field " + this
							+ " but received " + value.getClass());
				}
				Collection<Object> currentValue = (Collection<Object>) field.get(holder);
				if (currentValue != null) {
					currentValue.addAll((Collection<?>) value);
					return;
				}
			} else if (PairList.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof PairList)) {
					throw new AssertionError("Expecting pair list as value for pair list field " + this
							+ " but received " + value.getClass());
				}
				PairList<Object, Object> currentValue = (PairList<Object, Object>) field.get(holder);
				if (currentValue != null) {
					currentValue.addAll((PairList<Object, Object>) value);
					return;
				}
			}
			field.set(holder, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Fields were made accessible in the constructor: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the fixed name of the given index class (from its {@link Index} annotation).
	 *
	 * @throws TriggerCompilationException if the index has a dynamic name (then the field must name the index or use
	 *                                     a placeholder) or lacks the annotation
	 */
	protected static IIndexName indexNameOfClass(Class<?> indexClass, Field field)
			throws TriggerCompilationException {
		if (IProjectIndexWithDynamicName.class.isAssignableFrom(indexClass)) {
			throw new TriggerCompilationException("Index " + indexClass.getSimpleName()
					+ " has a dynamic name, so field " + field + " must use the Named or Dynamic annotation variant");
		}
		return IIndexName.fixed(readIndexAnnotationName(indexClass, field));
	}

	/**
	 * Returns the given explicit index name or, if it is empty, the fixed name of the given index class.
	 *
	 * @throws TriggerCompilationException if the name is empty and the class has no fixed name
	 */
	protected static IIndexName explicitOrClassIndexName(String explicitName, Class<?> indexClass, Field field)
			throws TriggerCompilationException {
		if (!StringUtils.isEmpty(explicitName)) {
			return IIndexName.fixed(explicitName);
		}
		return indexNameOfClass(indexClass, field);
	}

	/**
	 * Returns the placeholder name of an index with dynamic name: the given explicit placeholder or, if it is empty,
	 * the name of the class's {@link Index} annotation (which indexes with dynamic names use as placeholder).
	 *
	 * @throws TriggerCompilationException if no placeholder is given and the class lacks the annotation
	 */
	protected static IIndexName placeholderIndexName(String explicitPlaceholder, Class<?> indexClass, Field field)
			throws TriggerCompilationException {
		if (!StringUtils.isEmpty(explicitPlaceholder)) {
			return IIndexName.placeholder(explicitPlaceholder);
		}
		return IIndexName.placeholder(readIndexAnnotationName(indexClass, field));
	}

	/** Returns the name of the {@link Index} annotation of the given class. */
	private static String readIndexAnnotationName(Class<?> indexClass, Field field)
			throws TriggerCompilationException {
		Index indexAnnotation = indexClass.getAnnotation(Index.class);
		if (indexAnnotation == null) {
			throw new TriggerCompilationException(Index.class.getSimpleName() + " annotation missing on index "
					+ indexClass.getSimpleName() + " referenced by field " + field);
		}
		return indexAnnotation.name();
	}

	/** Returns e.g. "index access: foo [options -> field]". */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getToStringPrefix());
		builder.append(" [");
		for (Field parent : fieldStack) {
			builder.append(parent.getName()).append(" -> ");
		}
		builder.append(field.getName()).append("]");
		return builder.toString();
	}

	/** Returns the kind of the access and the accessed thing, e.g. "index access: foo". */
	protected abstract String getToStringPrefix();
}
