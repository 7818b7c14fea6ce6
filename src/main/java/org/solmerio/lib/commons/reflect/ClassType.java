package org.solmerio.lib.commons.reflect;

import java.util.List;

/** A type given by a base class and (optionally) additional interfaces that a value must implement. */
public class ClassType {

	/** The base class. */
	private final Class<?> baseClass;

	/** The additional interfaces. */
	private final List<Class<?>> interfaces;

	/** Constructor. */
	public ClassType(Class<?> baseClass, Class<?>... interfaces) {
		this.baseClass = baseClass;
		this.interfaces = List.of(interfaces);
	}

	/** Returns the base class. */
	public Class<?> getBaseClass() {
		return baseClass;
	}

	/** Returns whether additional interfaces are required. */
	public boolean hasInterfaces() {
		return !interfaces.isEmpty();
	}

	/** Returns whether the class is of this type. */
	public boolean isAssignableFrom(Class<?> clazz) {
		return baseClass.isAssignableFrom(clazz) && interfaces.stream().allMatch(i -> i.isAssignableFrom(clazz));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return baseClass.getName() + (interfaces.isEmpty() ? "" : " & " + interfaces);
	}
}
