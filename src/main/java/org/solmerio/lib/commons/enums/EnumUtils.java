package org.solmerio.lib.commons.enums;

import java.util.Collection;
import java.util.EnumSet;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for enums. */
public final class EnumUtils {

	private EnumUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the constant with exactly the given name, or {@code null} if there is none. */
	public static <E extends Enum<E>> @Nullable E valueOf(Class<E> enumType, @Nullable String name) {
		if (name == null) {
			return null;
		}
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant with the given name, ignoring case, or {@code null} if there is none. */
	public static <E extends Enum<E>> @Nullable E valueOfIgnoreCase(Class<E> enumType, @Nullable String name) {
		if (name == null) {
			return null;
		}
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns whether a constant has exactly the given name. */
	public static <E extends Enum<E>> boolean isValidEnum(Class<E> enumType, @Nullable String name) {
		return valueOf(enumType, name) != null;
	}

	/** Returns whether a constant has the given name, ignoring case. */
	public static <E extends Enum<E>> boolean isValidEnumIgnoreCase(Class<E> enumType, @Nullable String name) {
		return valueOfIgnoreCase(enumType, name) != null;
	}

	/**
	 * Returns the constants with the given names (ignoring case and surrounding whitespace). Fails for an
	 * unknown name.
	 */
	public static <E extends Enum<E>> EnumSet<E> valuesOf(Class<E> enumType, Collection<String> names) {
		EnumSet<E> result = EnumSet.noneOf(enumType);
		for (String name : names) {
			E constant = valueOfIgnoreCase(enumType, name.strip());
			if (constant == null) {
				throw new IllegalArgumentException("No constant " + name + " in enum " + enumType.getName());
			}
			result.add(constant);
		}
		return result;
	}

	/** Returns the names of the constants in declaration order. */
	@SuppressWarnings("rawtypes")
	public static String[] names(Class<? extends Enum> enumType) {
		Enum<?>[] constants = enumType.getEnumConstants();
		String[] names = new String[constants.length];
		for (int i = 0; i < constants.length; i++) {
			names[i] = constants[i].name();
		}
		return names;
	}

	/** Returns an enum set of the constants, which also works for an empty collection. */
	public static <E extends Enum<E>> EnumSet<E> safeCopyOf(Collection<E> constants, Class<E> enumType) {
		EnumSet<E> result = EnumSet.noneOf(enumType);
		result.addAll(constants);
		return result;
	}
}
