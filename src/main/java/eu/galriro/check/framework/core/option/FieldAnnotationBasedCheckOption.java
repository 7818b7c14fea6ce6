package eu.galriro.check.framework.core.option;

import java.lang.reflect.Field;

import eu.galriro.check.framework.core.CheckImplementationBase;

/**
 * A check option declared by a field with the {@link CheckOption} annotation; setting it sets the field.
 *
 * @param <T>
 *            the type of the option value.
 */
public class FieldAnnotationBasedCheckOption<T> extends CheckOptionBase<T> {

	private final Field field;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	public FieldAnnotationBasedCheckOption(CheckOption annotation, Field field, Object defaultValue, Class<?> type) {
		super(annotation.name(), annotation.description(), annotation.multilineText(), (Class<T>) type,
				(T) defaultValue);
		this.field = field;
		field.setAccessible(true);
	}

	@Override
	public void setOption(CheckImplementationBase check, T value) {
		try {
			field.set(check, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot set option " + getName() + " of " + check.getClass(), e);
		}
	}
}
