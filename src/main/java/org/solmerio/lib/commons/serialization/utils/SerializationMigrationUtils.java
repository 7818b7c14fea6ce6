package org.solmerio.lib.commons.serialization.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamConstants;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/** Utility methods for migrations that work on serialized entities. */
public final class SerializationMigrationUtils {

	/** The serialVersionUID of {@link ArrayList}. */
	private static final long ARRAY_LIST_SERIAL_VERSION_UID = 8683452581122892189L;

	/** The serialVersionUID of {@link UUID}. */
	private static final long UUID_SERIAL_VERSION_UID = -4856846361193249489L;

	private SerializationMigrationUtils() {
		// utility class
	}

	/** Copies the entity with all entities it refers to into the target pool and returns the copy. */
	@SuppressWarnings("unchecked")
	public static <T extends SerializedEntityBase> T copy(SerializedEntityPool sourcePool, T entity,
			SerializedEntityPool targetPool) throws IOException {
		byte[] bytes = SerializedEntitySerializer.serializeToBytes(List.of(entity));
		return (T) SerializedEntityParser.parseInto(bytes, targetPool).getFirst();
	}

	/** Returns the class of the object's hierarchy that has the name of the given class, or null. */
	public static @Nullable SerializedClass findClassInHierarchy(SerializedObject object, Class<?> clazz) {
		for (SerializedClass serializedClass : object.getPlainClassHierarchy()) {
			if (serializedClass.getName().equals(clazz.getName())) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Returns the elements of a serialized {@link ArrayList} (or subclass), resolved in the pool; null elements are
	 * left out.
	 *
	 * @throws IOException
	 *             if the object is no array list.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends SerializedEntityBase> List<T> getObjectsFromArrayList(SerializedObject list,
			SerializedEntityPool pool) throws IOException {
		SerializedClass listClass = findClassInHierarchy(list, ArrayList.class);
		if (listClass == null) {
			throw new IOException(list + " is no ArrayList");
		}
		SerializedClassValues values = list.getFieldSet(list.getPlainClassHierarchy().indexOf(listClass));
		List<T> result = new ArrayList<>();
		for (Object content : values.getPostFieldData()) {
			if (content instanceof Integer handle && handle != 0) {
				result.add((T) pool.getEntity(handle, SerializedEntityBase.class));
			}
		}
		return result;
	}

	/** Creates a serialized {@link ArrayList} holding the entities with the given handles (0 for null). */
	public static SerializedObject createSerializedArrayListObject(List<Integer> elementHandles,
			SerializedEntityPool pool) {
		SerializedClass listClass = pool.findClass(ArrayList.class.getName());
		if (listClass == null) {
			listClass = new SerializedClass(ArrayList.class.getName(), ARRAY_LIST_SERIAL_VERSION_UID,
					(byte) (ObjectStreamConstants.SC_SERIALIZABLE | ObjectStreamConstants.SC_WRITE_METHOD), pool);
			listClass.addField(SerializedFieldBase.createPrimitiveField('I', "size"));
		}
		SerializedClassValues values = new SerializedClassValues(0);
		values.setValue(0, elementHandles.size());
		// ArrayList writes its size once more as capacity before the elements
		values.getPostFieldData().add(ByteBuffer.allocate(Integer.BYTES).putInt(elementHandles.size()).array());
		values.getPostFieldData().addAll(elementHandles);
		return new SerializedObject(listClass.getHandle(), List.of(values), pool);
	}

	/** Creates a serialized {@link UUID}. */
	public static SerializedObject createSerializedUuid(UUID uuid, SerializedEntityPool pool) {
		SerializedClass uuidClass = pool.getOrCreateClass(UUID.class.getName(), new SerializedFieldBase[] {
				new SerializedLongField("leastSigBits"), new SerializedLongField("mostSigBits") });
		uuidClass.setSerialVersionUid(UUID_SERIAL_VERSION_UID);
		SerializedClassValues values = new SerializedClassValues(0);
		values.setValue(uuidClass.getFieldIndex("leastSigBits"), uuid.getLeastSignificantBits());
		values.setValue(uuidClass.getFieldIndex("mostSigBits"), uuid.getMostSignificantBits());
		return new SerializedObject(uuidClass.getHandle(), List.of(values), pool);
	}

	/**
	 * Serializes the root entities of the pool and deserializes the stream with Java serialization.
	 *
	 * @return the first root object.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T serializeRootEntities(SerializedEntityPool pool) throws IOException, ClassNotFoundException {
		byte[] bytes = SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T) in.readObject();
		}
	}
}
