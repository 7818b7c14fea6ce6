package org.solmerio.lib.commons.serialization;

import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;

/**
 * The entities of a Java serialization stream, accessible by their handles, together with the root entities (the
 * objects written at the top level of the stream). Entities parsed from a stream keep the handles they had there.
 */
public class SerializedEntityPool {

	/** The entities by their handles, in the order they were added. */
	private final Map<Integer, SerializedEntityBase> entities = new LinkedHashMap<>();

	/** The handles of the root entities. */
	private final List<Integer> rootHandles = new ArrayList<>();

	/** The handle the next added entity gets. */
	private int nextHandle = ObjectStreamConstants.baseWireHandle;

	/** Adds the entity and returns its handle. */
	/* package */ int register(SerializedEntityBase entity) {
		int handle = nextHandle++;
		entities.put(handle, entity);
		return handle;
	}

	/** Returns the handle the next added entity gets. */
	/* package */ int getNextHandle() {
		return nextHandle;
	}

	/** Marks the entity with the handle as root entity, i.e. as object written at the top level of the stream. */
	public void registerRootHandle(int handle) {
		rootHandles.add(handle);
	}

	/** Returns the entity with the handle or null. */
	/* package */ @Nullable SerializedEntityBase getEntity(int handle) {
		return entities.get(handle);
	}

	/**
	 * Returns the entity with the handle.
	 *
	 * @throws IOException
	 *             if there is no such entity or it is not of the expected type.
	 */
	public <T extends SerializedEntityBase> T getEntity(int handle, Class<T> type) throws IOException {
		SerializedEntityBase entity = entities.get(handle);
		if (!type.isInstance(entity)) {
			throw new IOException("Expected entity of type " + type.getSimpleName() + " for handle 0x"
					+ Integer.toHexString(handle) + " but found " + entity);
		}
		return type.cast(entity);
	}

	/** Returns all entities of the given type. */
	public <T extends SerializedEntityBase> List<T> getEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (SerializedEntityBase entity : entities.values()) {
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns all objects whose class is exactly the given class (see also subclasses in SerializedEntityUtils). */
	public List<SerializedObject> getEntities(SerializedClass serializedClass) {
		List<SerializedObject> result = new ArrayList<>();
		for (SerializedObject object : getEntities(SerializedObject.class)) {
			if (object.getClassHandle() == serializedClass.getHandle()) {
				result.add(object);
			}
		}
		return result;
	}

	/** Returns the root entities, i.e. the objects written at the top level of the stream. */
	public List<SerializedEntityBase> getRootEntities() {
		List<SerializedEntityBase> result = new ArrayList<>();
		for (int handle : rootHandles) {
			result.add(entities.get(handle));
		}
		return result;
	}

	/** Returns the root entities of the given type. */
	public <T extends SerializedEntityBase> List<T> getRootEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (SerializedEntityBase entity : getRootEntities()) {
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns the (first) descriptor of the class with the given name, or null if there is none. */
	public @Nullable SerializedClass findClass(String className) {
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			if (serializedClass.getName().equals(className)) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Returns the descriptor of the class with the given name or, if there is none, creates a serializable class
	 * with serialVersionUID 1, no superclass and the given fields.
	 */
	public SerializedClass getOrCreateClass(String className, SerializedFieldBase[] fields) {
		SerializedClass serializedClass = findClass(className);
		if (serializedClass == null) {
			serializedClass = new SerializedClass(className, 1, ObjectStreamConstants.SC_SERIALIZABLE, this);
			for (SerializedFieldBase field : fields) {
				serializedClass.addField(field);
			}
		}
		return serializedClass;
	}

	/**
	 * Renames the class in all class descriptors (also of arrays of the class) and in the types of fields.
	 */
	public void renameClass(String oldName, String newName) {
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			serializedClass.renameReferencedClass(oldName, newName);
		}
	}

	/** Removes all objects, arrays and enum constants whose class has the given name. */
	public void removeEntitiesOfType(String className) {
		entities.values().removeIf(entity -> entity instanceof SerializedObjectBase object
				&& entities.get(object.getClassHandle()) instanceof SerializedClass serializedClass
				&& serializedClass.getName().equals(className));
		rootHandles.removeIf(handle -> !entities.containsKey(handle));
	}

	/**
	 * Asserts that the plain names (for arrays, the names of their element classes) of all classes in the pool
	 * match the predicate.
	 *
	 * @throws AssertionError
	 *             with the message and the class name, if a class does not match.
	 */
	public void assertAllPlainClassNamesMatch(Predicate<String> predicate, String message) {
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			String plainName = serializedClass.getPlainClassName();
			if (!predicate.test(plainName)) {
				throw new AssertionError(message + ": " + plainName);
			}
		}
	}
}
