package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Common base class for accesses to annotated (recursive) fields. See
 * {@link Trigger} for background information on fields and recursive fields.
 */
public abstract class AnalysisStepFieldAccessorBase {

	/** Field that models the access. */
	private final Field field;

	/**
	 * List of parent fields to support recursive fields. I.e. if one writes
	 * something like self.child.parent.field this would correspond to three
	 * fields: [child, parent, field] and this list stores all elements in order
	 * except the last one.
	 */
	private final List<Field> fieldStack;

	/** Constructor. */
	protected AnalysisStepFieldAccessorBase(Field field, List<Field> fieldStack) {
		this.field = field;
		this.fieldStack = fieldStack;

		// Access to field might throw IllegalAccessException which will bubble
		// up at a later, less suited point in time.
		field.setAccessible(true);
		// set reads through every parent field, so each one must be made accessible too, not just
		// the final field.
		for (Field f : fieldStack) {
			f.setAccessible(true);
		}
	}

	/** Returns the field. */
	protected Field getField() {
		return field;
	}

	/**
	 * Sets the value of the field in the given instance of the analysis step.
	 */
	@SuppressWarnings("unchecked")
	protected void set(Object instance, Object value) {
		try {
			// Walks from the step instance down to the object that holds the final field. For
			// [child, parent] this reads step.child, then that object's parent. A null
			// intermediate value makes Field.get throw a NullPointerException.
			for (Field f : fieldStack) {
				instance = f.get(instance);
			}

			// We also allow the value of collection fields to be set and in
			// this case simply add all elements from the values collection to
			// the collection of the field (setting the field to the value if
			// it is still null).
			if (Collection.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof Collection)) {
					throw new AssertionError(
							"Expecting collection as value for collection field " + toString()
									+ " but received " + value.getClass());
				}
				// An existing collection is extended, not replaced, so repeated calls accumulate.
				// For example, a field holding [a] and a value of [b, c] ends up as [a, b, c].
				Collection<Object> currentValue = (Collection<Object>) field.get(instance);
				if (currentValue != null) {
					currentValue.addAll((Collection<?>) value);
					return;
				}
				// otherwise fall through
			}

			// same for pair lists
			if (PairList.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof PairList)) {
					throw new AssertionError(
							"Expecting pair list as value for pair list field " + toString()
									+ " but received " + value.getClass());
				}
				PairList<Object, Object> currentValue = (PairList<Object, Object>) field.get(instance);
				if (currentValue != null) {
					currentValue.addAll((PairList<Object, Object>) value);
					return;
				}
				// otherwise fall through
			}

			// When a collection or pair list field is still null, the passed object itself is
			// stored. Later calls then add into that same object.
			field.set(instance, value);
		} catch (IllegalAccessException e) {
			// fields have been set accessible in the constructor, thus this can
			// not happen.
			throw new AssertionError("Illegal access: " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves the name of an index class, which must have an {@link Index}
	 * annotation.
	 */
	protected static String resolveIndexNameFromIndexClass(Class<?> indexClass, Field field)
			throws TriggerCompilationException {

		// Indexes with dynamic names have no fixed name to read, so the annotation must supply
		// indexName explicitly.
		if (IProjectIndexWithDynamicName.class.isAssignableFrom(indexClass)) {
			throw new TriggerCompilationException(
					"Explicit store name must be provided for index with dynamic name referenced by field "
							+ field);
		}

		Index indexAnnotation = indexClass.getAnnotation(Index.class);
		if (indexAnnotation == null) {
			throw new TriggerCompilationException(Index.class.getSimpleName()
					+ " annotation missing on index " + indexClass.getSimpleName()
					+ " referenced by field " + field);
		}
		return indexAnnotation.name();
	}

	/** Generic toString method, delegating to {@link #getToStringPrefix()} */
	@Override
	public String toString() {
		// Produces, for example, "index access: foo [child -> parent -> field]".
		StringBuilder builder = new StringBuilder(getToStringPrefix());
		builder.append(" [");
		for (Field f : fieldStack) {
			builder.append(f.getName()).append(" -> ");
		}
		builder.append(field.getName()).append("]");
		return builder.toString();
	}

	/**
	 * Returns a description of type and index. This method is similar to
	 * {@link Object#toString()} and also loosely needs to uniquely identify the
	 * represented accessor.
	 */
	protected abstract String getToStringPrefix();
}
