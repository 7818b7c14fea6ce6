package org.solmerio.lib.commons.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for reflection. */
public final class ReflectionUtils {

	/** Wrapper classes by primitive class. */
	private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(boolean.class, Boolean.class, byte.class,
			Byte.class, char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class,
			Long.class, float.class, Float.class, double.class, Double.class, void.class, Void.class);

	private ReflectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the class and its superclasses, starting with the class itself. */
	public static List<Class<?>> getBaseHierarchy(Class<?> clazz) {
		List<Class<?>> result = new ArrayList<>();
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			result.add(current);
		}
		return result;
	}

	/** Returns the fields declared by the class and its superclasses, those of the class first. */
	public static List<Field> getAllFields(Class<?> clazz) {
		List<Field> result = new ArrayList<>();
		for (Class<?> current : getBaseHierarchy(clazz)) {
			result.addAll(List.of(current.getDeclaredFields()));
		}
		return result;
	}

	/** Returns the field of the given name declared by the class or a superclass, or {@code null}. */
	public static @Nullable Field getField(Class<?> clazz, String name) {
		for (Field field : getAllFields(clazz)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the annotation of the class, its superclasses or its interfaces (the nearest first), or
	 * {@code null}.
	 */
	public static <A extends Annotation> @Nullable A getAnnotation(Class<?> clazz, Class<A> annotationType) {
		for (Class<?> current : getBaseHierarchy(clazz)) {
			A annotation = current.getAnnotation(annotationType);
			if (annotation != null) {
				return annotation;
			}
			for (Class<?> implemented : current.getInterfaces()) {
				annotation = getAnnotation(implemented, annotationType);
				if (annotation != null) {
					return annotation;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the annotation of the method or of a method it overrides (in superclasses or interfaces), or
	 * {@code null}.
	 */
	public static <A extends Annotation> @Nullable A getAnnotation(Method method, Class<A> annotationType) {
		A annotation = method.getAnnotation(annotationType);
		if (annotation != null) {
			return annotation;
		}
		List<Class<?>> supertypes = new ArrayList<>(List.of(method.getDeclaringClass().getInterfaces()));
		if (method.getDeclaringClass().getSuperclass() != null) {
			supertypes.addFirst(method.getDeclaringClass().getSuperclass());
		}
		for (Class<?> supertype : supertypes) {
			try {
				annotation = getAnnotation(supertype.getDeclaredMethod(method.getName(), method.getParameterTypes()),
						annotationType);
			} catch (NoSuchMethodException e) {
				annotation = getAnnotationOfInherited(supertype, method, annotationType);
			}
			if (annotation != null) {
				return annotation;
			}
		}
		return null;
	}

	private static <A extends Annotation> @Nullable A getAnnotationOfInherited(Class<?> supertype, Method method,
			Class<A> annotationType) {
		try {
			return getAnnotation(supertype.getMethod(method.getName(), method.getParameterTypes()), annotationType);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** Returns the wrapper class of a primitive class, or the class itself if it is no primitive. */
	public static Class<?> resolvePrimitiveClass(Class<?> clazz) {
		return WRAPPERS.getOrDefault(clazz, clazz);
	}

	/** Returns whether a value of the source class can be assigned to the target class (with boxing). */
	public static boolean isAssignable(Class<?> source, Class<?> target) {
		return resolvePrimitiveClass(target).isAssignableFrom(resolvePrimitiveClass(source));
	}

	/**
	 * Converts the string to a value of the given type: strings, primitives and their wrappers, enums
	 * (ignoring case) and classes with a constructor taking a string.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T convertString(String value, Class<T> type) throws TypeConversionException {
		Class<?> target = resolvePrimitiveClass(type);
		try {
			Object result;
			if (target == String.class) {
				result = value;
			} else if (target == Boolean.class) {
				result = parseBoolean(value);
			} else if (target == Integer.class) {
				result = Integer.valueOf(value.strip());
			} else if (target == Long.class) {
				result = Long.valueOf(value.strip());
			} else if (target == Double.class) {
				result = Double.valueOf(value.strip());
			} else if (target == Float.class) {
				result = Float.valueOf(value.strip());
			} else if (target == Short.class) {
				result = Short.valueOf(value.strip());
			} else if (target == Byte.class) {
				result = Byte.valueOf(value.strip());
			} else if (target == Character.class && value.length() == 1) {
				result = value.charAt(0);
			} else if (target.isEnum()) {
				result = EnumUtils.valueOfIgnoreCase((Class) target, value.strip());
				if (result == null) {
					throw new TypeConversionException("'" + value + "' is no constant of " + target.getName());
				}
			} else {
				result = target.getConstructor(String.class).newInstance(value);
			}
			return (T) result;
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new TypeConversionException("Cannot convert '" + value + "' to " + type.getName(), e);
		}
	}

	private static Boolean parseBoolean(String value) {
		String stripped = value.strip();
		if ("true".equalsIgnoreCase(stripped) || "false".equalsIgnoreCase(stripped)) {
			return Boolean.valueOf(stripped);
		}
		throw new IllegalArgumentException("No boolean: " + value);
	}
}
