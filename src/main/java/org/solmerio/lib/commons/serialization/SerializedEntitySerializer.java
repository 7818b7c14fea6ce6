/*
 * Turns pool entities into the bytes of a Java object serialization stream. serializeToBytes
 * writes the stream header and then each root through writeEntity, which writes a back-reference
 * for an entity already written and otherwise a new record, recursing through writeHandle into
 * class descriptors, superclasses, field values and annotations. Stream handles are numbered from
 * baseWireHandle in the order records are written, as ObjectInputStream numbers them when reading,
 * so every assign call must happen where the reader would assign a handle. Handles stored in
 * entities are pool handles resolved through the pool, not stream handles. The maps and counter
 * are shared by all roots of one stream.
 */
package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Writes entities of a {@link SerializedEntityPool}, with all entities they refer to, as a Java serialization
 * stream that {@link java.io.ObjectInputStream} can read.
 */
public final class SerializedEntitySerializer implements ObjectStreamConstants {

	/** The maximum size of a block data chunk, as written by {@link java.io.ObjectOutputStream}. */
	private static final int MAX_BLOCK_SIZE = 1024;

	/** The bytes written. */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/** The data output. */
	private final DataOutputStream out = new DataOutputStream(bytes);

	/** The stream handles of the entities written so far. */
	private final Map<SerializedEntityBase, Integer> handles = new IdentityHashMap<>();

	/** The stream handles of the field type strings written so far. */
	private final Map<String, Integer> typeStringHandles = new HashMap<>();

	/** The next stream handle. */
	private int nextHandle = baseWireHandle;

	private SerializedEntitySerializer() {
		// use serializeToBytes
	}

	/** Writes the entities as top-level objects of a serialization stream (null entities as null). */
	public static byte[] serializeToBytes(List<? extends @Nullable SerializedEntityBase> rootEntities)
			throws IOException {
		// A fresh instance per call restarts numbering at baseWireHandle, so no back-references
		// cross into another stream.
		SerializedEntitySerializer serializer = new SerializedEntitySerializer();
		serializer.out.writeShort(STREAM_MAGIC);
		serializer.out.writeShort(STREAM_VERSION);
		// A root repeated in the list is written the second time as a TC_REFERENCE, and a null
		// element as TC_NULL.
		for (SerializedEntityBase entity : rootEntities) {
			serializer.writeEntity(entity);
		}
		serializer.out.flush();
		return serializer.bytes.toByteArray();
	}

	/** Writes the entity with the handle of the pool (null for handle 0). */
	private void writeHandle(SerializedEntityPool pool, int handle) throws IOException {
		// Pool handle 0 stands for a null reference.
		if (handle == 0) {
			out.writeByte(TC_NULL);
			return;
		}
		SerializedEntityBase entity = pool.getEntity(handle);
		if (entity == null) {
			throw new IOException("Reference to unknown handle 0x" + Integer.toHexString(handle));
		}
		writeEntity(entity);
	}

	/**
	 * Writes the entity as a new record, or as a back-reference if it already has a stream handle
	 * in this stream.
	 */
	private void writeEntity(@Nullable SerializedEntityBase entity) throws IOException {
		if (entity == null) {
			out.writeByte(TC_NULL);
			return;
		}
		// The identity map means two distinct entity objects get separate records even if their
		// contents are equal.
		Integer handle = handles.get(entity);
		if (handle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(handle);
			return;
		}
		SerializedEntityPool pool = entity.pool;
		switch (entity) {
			case SerializedStringObject string -> writeNewString(string.getValue(), string);
			case SerializedClass serializedClass -> writeClassDescriptor(serializedClass);
			case SerializedObject object -> {
				out.writeByte(TC_OBJECT);
				// The class descriptor goes before assign because the reader gives a new
				// descriptor its handle first; assigning the object earlier would shift every
				// later handle by one.
				writeHandle(pool, object.getClassHandle());
				assign(object);
				writeObjectData(object, pool.getEntity(object.getClassHandle(), SerializedClass.class));
			}
			case SerializedArrayObject array -> {
				out.writeByte(TC_ARRAY);
				writeHandle(pool, array.getClassHandle());
				assign(array);
				// The second character of the array class name is the component type code: "[I"
				// gives 'I', "[[I" gives '[', and "[Ljava.lang.String;" gives 'L'.
				char componentTypeCode = pool.getEntity(array.getClassHandle(), SerializedClass.class).getName()
						.charAt(1);
				out.writeInt(array.size());
				for (int i = 0; i < array.size(); i++) {
					writeValue(pool, componentTypeCode, array.getValue(i));
				}
			}
			case SerializedEnumLiteral literal -> {
				out.writeByte(TC_ENUM);
				writeHandle(pool, literal.getClassHandle());
				assign(literal);
				// The constant's name is an anonymous string: it uses up a handle but is not
				// recorded, so a later equal name is written again.
				writeNewString(literal.getLiteralName(), null);
			}
			// Any other instance is written as a class object, with only its descriptor and no
			// further data.
			case SerializedObjectBase classObject -> {
				out.writeByte(TC_CLASS);
				writeHandle(pool, classObject.getClassHandle());
				assign(classObject);
			}
			default -> throw new IOException("Cannot serialize " + entity);
		}
	}

	/** Assigns the next stream handle to the entity (or to an anonymous string for null). */
	private int assign(@Nullable SerializedEntityBase entity) {
		// The first call returns baseWireHandle, the next baseWireHandle + 1; a null entity still
		// uses up a handle.
		int handle = nextHandle++;
		if (entity != null) {
			handles.put(entity, handle);
		}
		return handle;
	}

	/** Writes a new string object in modified UTF-8 and returns its stream handle. */
	private int writeNewString(String value, @Nullable SerializedEntityBase entity) throws IOException {
		byte[] utf = encodeUtf(value);
		int handle;
		// The limit applies to encoded bytes, not chars: 30000 chars of three bytes each make
		// 90000 bytes, so they go out as TC_LONGSTRING with an eight-byte length.
		if (utf.length <= 0xffff) {
			out.writeByte(TC_STRING);
			handle = assign(entity);
			out.writeShort(utf.length);
		} else {
			out.writeByte(TC_LONGSTRING);
			handle = assign(entity);
			out.writeLong(utf.length);
		}
		out.write(utf);
		return handle;
	}

	/**
	 * Writes a new class descriptor: name, serialVersionUID, flags, fields, the annotation closed
	 * by TC_ENDBLOCKDATA, then the superclass descriptor or TC_NULL.
	 */
	private void writeClassDescriptor(SerializedClass serializedClass) throws IOException {
		out.writeByte(TC_CLASSDESC);
		// The descriptor is assigned before its type strings and superclass, so those get higher
		// handles, matching the reader.
		assign(serializedClass);
		// writeUTF throws UTFDataFormatException for a name longer than 65535 encoded bytes.
		out.writeUTF(serializedClass.getName());
		out.writeLong(serializedClass.getSerialVersionUid());
		out.writeByte(serializedClass.getFlags());
		// Fields are reordered on every write, so the stream is correct even if the stored list is
		// not primitive-first.
		List<SerializedFieldBase> fields = orderedFields(serializedClass);
		out.writeShort(fields.size());
		for (SerializedFieldBase field : fields) {
			out.writeByte(field.getTypeCode());
			out.writeUTF(field.getName());
			// Only object and array fields carry a type string.
			if (field instanceof SerializedObjectField objectField) {
				writeTypeString(objectField.getType());
			}
		}
		writeAnnotation(serializedClass.pool, serializedClass.getClassAnnotation());
		writeHandle(serializedClass.pool, serializedClass.getSuperClassHandle());
	}

	/** Writes a field type string, referring to an equal one written before. */
	private void writeTypeString(String type) throws IOException {
		// Keyed by string content, so every later field with the same type in this stream refers
		// back to the first string.
		Integer handle = typeStringHandles.get(type);
		if (handle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(handle);
		} else {
			typeStringHandles.put(type, writeNewString(type, null));
		}
	}

	/** Returns the fields with the primitive ones first, as the stream format demands. */
	private static List<SerializedFieldBase> orderedFields(SerializedClass serializedClass) {
		List<SerializedFieldBase> fields = new ArrayList<>();
		serializedClass.getFields().stream().filter(SerializedFieldBase::isPrimitive).forEach(fields::add);
		serializedClass.getFields().stream().filter(field -> !field.isPrimitive()).forEach(fields::add);
		return fields;
	}

	/**
	 * Writes the instance data per class, from the topmost serializable superclass down to the
	 * object's class.
	 */
	private void writeObjectData(SerializedObject object, SerializedClass serializedClass) throws IOException {
		SerializedEntityPool pool = serializedClass.pool;
		if (serializedClass.hasFlags(SC_EXTERNALIZABLE)) {
			// Only block-data externalizable objects with exactly one field set are supported;
			// that set's post-field data holds the external contents.
			if (!serializedClass.hasFlags(SC_BLOCK_DATA) || object.getFieldSetCount() != 1) {
				throw new IOException("Unsupported externalizable data in " + object);
			}
			writeAnnotation(pool, object.getFieldSet(0).getPostFieldData());
			return;
		}
		List<SerializedClass> hierarchy = object.getPlainClassHierarchy();
		if (hierarchy.size() != object.getFieldSetCount()) {
			throw new IOException(object + " has " + object.getFieldSetCount() + " field sets for "
					+ hierarchy.size() + " classes");
		}
		for (int i = 0; i < hierarchy.size(); i++) {
			SerializedClass hierarchyClass = hierarchy.get(i);
			SerializedClassValues values = object.getFieldSet(i);
			List<SerializedFieldBase> fields = hierarchyClass.getFields();
			for (SerializedFieldBase field : orderedFields(hierarchyClass)) {
				writeValue(pool, field.getTypeCode(), values.getValue(fields.indexOf(field)));
			}
			// Only a class flagged with SC_WRITE_METHOD gets its custom data and end marker
			// written.
			if (hierarchyClass.hasFlags(SC_WRITE_METHOD)) {
				writeAnnotation(pool, values.getPostFieldData());
			}
		}
	}

	/** Writes a value of the type: a boxed primitive or a handle (null counts as default value). */
	private void writeValue(SerializedEntityPool pool, char typeCode, @Nullable Object value) throws IOException {
		try {
			switch (typeCode) {
				case 'B' -> out.writeByte(value == null ? 0 : ((Number) value).byteValue());
				// A char value may be given as a Character or as any Number.
				case 'C' -> out.writeChar(value == null ? 0 : value instanceof Character c ? c : ((Number) value).intValue());
				case 'D' -> out.writeDouble(value == null ? 0 : ((Number) value).doubleValue());
				case 'F' -> out.writeFloat(value == null ? 0 : ((Number) value).floatValue());
				case 'I' -> out.writeInt(value == null ? 0 : ((Number) value).intValue());
				case 'J' -> out.writeLong(value == null ? 0 : ((Number) value).longValue());
				case 'S' -> out.writeShort(value == null ? 0 : ((Number) value).shortValue());
				case 'Z' -> out.writeBoolean(value != null && (Boolean) value);
				// Object and array values are pool handles; null or 0 writes TC_NULL.
				case 'L', '[' -> writeHandle(pool, value == null ? 0 : (Integer) value);
				default -> throw new IOException("Unknown type code " + typeCode);
			}
		} catch (ClassCastException e) {
			throw new IOException("Value " + value + " does not fit type code " + typeCode, e);
		}
	}

	/** Writes handles (Integer) and block data (byte[]), followed by the end block marker. */
	private void writeAnnotation(SerializedEntityPool pool, List<Object> contents) throws IOException {
		// An empty list writes only the end marker.
		for (Object content : contents) {
			if (content instanceof byte[] data) {
				writeBlockData(data);
			} else if (content instanceof Integer handle) {
				writeHandle(pool, handle);
			} else {
				throw new IOException("Unsupported annotation content " + content);
			}
		}
		out.writeByte(TC_ENDBLOCKDATA);
	}

	/**
	 * Data is split into chunks of at most 1024 bytes. 1300 bytes give a 1024-byte
	 * TC_BLOCKDATALONG chunk and a 276-byte one, also long since 276 > 255; 200 bytes give one
	 * TC_BLOCKDATA chunk; an empty array writes nothing.
	 */
	private void writeBlockData(byte[] data) throws IOException {
		for (int offset = 0; offset < data.length; offset += MAX_BLOCK_SIZE) {
			int length = Math.min(MAX_BLOCK_SIZE, data.length - offset);
			if (length <= 0xff) {
				out.writeByte(TC_BLOCKDATA);
				out.writeByte(length);
			} else {
				out.writeByte(TC_BLOCKDATALONG);
				out.writeInt(length);
			}
			out.write(data, offset, length);
		}
	}

	/** Encodes the string in modified UTF-8 (0 and surrogates as for {@link DataOutputStream#writeUTF(String)}). */
	private static byte[] encodeUtf(String value) {
		ByteArrayOutputStream result = new ByteArrayOutputStream(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Char 0 is left out of the one-byte range, so it falls to the two-byte form 0xC0
			// 0x80, and each surrogate half takes the three-byte form.
			if (c >= 0x01 && c <= 0x7f) {
				result.write(c);
			} else if (c <= 0x7ff) {
				// For 'é' (0xE9) this writes 0xC0 | 3 = 0xC3, then 0x80 | 0x29 = 0xA9.
				result.write(0xc0 | c >> 6);
				result.write(0x80 | c & 0x3f);
			} else {
				result.write(0xe0 | c >> 12);
				result.write(0x80 | c >> 6 & 0x3f);
				result.write(0x80 | c & 0x3f);
			}
		}
		return result.toByteArray();
	}
}
