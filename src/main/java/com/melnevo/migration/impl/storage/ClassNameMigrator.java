package com.melnevo.migration.impl.storage;

import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** A helper class to assist in migrating Serializable classes. */
public class ClassNameMigrator {
	/**
	 * Prefix to detect all classes from frozen Melnevo code used in migrations.
	 */
	private static final String FROZEN_MIGRATION_CLASS_PACKAGE_PREFIX = "com.melnevo.migration.impl.";

	/**
	 * Matches one-letter type descriptors, optionally preceded by array brackets, such as "I" or
	 * "[[B". Only whole-name matches count, so "[Ljava.lang.String;" is accepted through the
	 * "java." check rather than this pattern.
	 */
	private static final Pattern PRIMITIVE_TYPE_PATTERN = Pattern.compile("\\[*[A-Z]");

	private final PairList<String, String> intermediateClasses = new PairList<>();
	private final PairList<String, String> unmigratedClasses = new PairList<>();
	private final PairList<String, String> migratedClasses = new PairList<>();

	/**
	 * Adds the intermediate class back into Melnevo code. The intermediate class is a clone/shallow copy of the original class.
	 * The {@link ClassNameMigrator} will rename the original class to the intermediate class and vice versa to
	 * deserialize/serialize with the intermediate class just before a class was migrated and after that up until
	 * the next migration of the same class. So the original class will be deserialized with the intermediate class,
	 * migrated to the new version of the class and serialized with the new version of the class. The source of the
	 * intermediate class will then be stored in frozen storage migration code. From then on the class is renamed to its
	 * intermediate version before deserialization and renamed to the new version after serialization. After the next
	 * changes to the class, a new intermediate class is created and added to storage migration code and the same process
	 * starts again.
	 *
	 * @param fullyQualifiedClassName full class name that can be found in storage
	 * @param intermediateClass       the intermediate class which is an almost exact copy of the original class.
	 */
	public void registerIntermediateClass(String fullyQualifiedClassName, Class<?> intermediateClass) {
		// Strips the package and then any outer class, so "a.b.Outer$Inner" yields "Inner". The
		// intermediate class may carry an extra prefix but must keep the original simple name as
		// its suffix.
		String originalSimpleClassName = StringUtils
				.getLastPart(StringUtils.getLastPart(fullyQualifiedClassName, '.'), '$');
		CCSMAssert.isTrue(intermediateClass.getSimpleName().endsWith(originalSimpleClassName),
				intermediateClass + " does not end with " + originalSimpleClassName);
		// The key is the name found in storage and the value is the intermediate class name;
		// deserialization renames key to value, serialization renames value back to key.
		intermediateClasses.add(fullyQualifiedClassName, intermediateClass.getName());
	}

	/**
	 * Adds the migrated class. This is usually just the same class as used throughout the rest of the code.
	 *
	 * @param newClassName  name of the class in storage
	 * @param migratedClass the migrated class
	 */
	public void registerMigratedClass(String newClassName, Class<?> migratedClass) {
		migratedClasses.add(newClassName, migratedClass.getName());
	}

	/**
	 * Adds unmigrated classes back in from frozen storage migration code. This must not be used for new storage persisted
	 * classes.
	 *
	 * @param oldClassName      name of the class in storage
	 * @param unmigratedClass   frozen class from storage migration code
	 */
	public void registerUnmigratedClass(String oldClassName, Class<?> unmigratedClass) {
		unmigratedClasses.add(oldClassName, unmigratedClass.getName());
	}

	/** Renames the stored class names to the names of the registered intermediate and unmigrated classes. */
	public void renameToIntermediateNames(SerializedEntityPool entityPool) {
		// Intermediate renames run before unmigrated ones. If both lists register the same stored
		// name, the intermediate mapping is applied first.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			entityPool.renameClass(intermediateClassPair.getFirst(), intermediateClassPair.getSecond());
		}
		for (Pair<String, String> unmigratedClassPair : unmigratedClasses) {
			entityPool.renameClass(unmigratedClassPair.getFirst(), unmigratedClassPair.getSecond());
		}
	}

	/**
	 * Serialize the given object to byte array, renaming registered intermediate and migrated classes to the class
	 * names used in storage.
	 * <p>
	 * This method asserts that {@code serializable} does not contain any classes from the current frozen code of Melnevo which
	 * have not been renamed during (de)serialization because they are non-migrated.
	 */
	public byte[] serialize(Serializable serializable) throws StorageException {
		try {
			// Serializing with the standard Java serializer first, then reparsing, lets class
			// names be rewritten in the entity pool before the bytes that are actually stored are
			// produced.
			byte[] serializedValue = SerializationUtils.serializeToByteArray(serializable);

			SerializedEntityPool entityPool = SerializedEntityParser.parse(serializedValue);

			// Can be used to detect code leaking into the store that should not be used anymore. This check avoids that we
			// persist data that is not migrated even though some migrator would accept it.
			entityPool.assertAllPlainClassNamesMatch(
					className -> isJavaType(className)
								|| isMigrationClass(className),
					"Class name not allowed during serialization before rename");
			// Between the two assertions, every non-Java class has to move out of the migration
			// package. A migration class without a registered rename fails the second check.
			renameToSerializableNames(entityPool);
			entityPool.assertAllPlainClassNamesMatch(
					className -> isJavaType(className)
								|| !isMigrationClass(className),
					"Class name not allowed during serialization after rename");

			// The returned bytes are rebuilt from the renamed pool, not taken from
			// serializedValue, which still holds the in-memory class names.
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Returns <code>true</code> if the classname belongs to a Java core type class or an array of such a class */
	private static boolean isJavaType(String className) {
		// check for java core type or a primitive type
		return className.startsWith("java.") || PRIMITIVE_TYPE_PATTERN.matcher(className).matches();
	}

	/**
	 * Returns <code>true</code> if the classname belongs to a class from the frozen current Melnevo code that is used in
	 * previous migrations.
	 */
	private static boolean isMigrationClass(String className) {
		return className.startsWith(FROZEN_MIGRATION_CLASS_PACKAGE_PREFIX);
	}

	/**
	 * Renames the registered intermediate and migrated classes back to the class names used in storage.
	 */
	private void renameToSerializableNames(SerializedEntityPool entityPool) {
		// This is the exact reverse of renameToIntermediateNames for intermediate classes.
		// Migrated classes are only ever renamed on the way out, so data written here is read back
		// through their storage names.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			entityPool.renameClass(intermediateClassPair.getSecond(), intermediateClassPair.getFirst());
		}
		for (Pair<String, String> migratedClassPair : migratedClasses) {
			entityPool.renameClass(migratedClassPair.getSecond(), migratedClassPair.getFirst());
		}
	}

	/**
	 * Deserialize the given object using intermediate classes, if a corresponding intermediate class has been added to the
	 * {@link ClassNameMigrator}.
	 *
	 * @param value the byte array read from the store
	 */
	public <T extends Serializable> T deserialize(byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

			// Renaming has to happen before the assertion, because the stored names are usually
			// outside the migration package and would only pass once they are mapped to registered
			// classes.
			renameToIntermediateNames(entityPool);
			// Can be used to detect code leaking into the store that should not be used anymore. This check avoids that
			// we persist data that is not migrated even though some migrator would accept it.
			entityPool.assertAllPlainClassNamesMatch(
					className -> isJavaType(className)
								|| isMigrationClass(className),
					"Class name not allowed during deserialization after rename");

			// The exact type of the root object is not known here, so the generic version is used.
			return SerializationMigrationUtils.serializeRootEntities(entityPool);
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns the serialized class name of this class.
	 */
	public String getSerializedClassName(Class<?> clazz) {
		String className = clazz.getName();
		// Intermediate mappings take precedence over migrated mappings, and the first matching
		// pair wins. An unregistered class keeps its own name.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			if (intermediateClassPair.getSecond().equals(className)) {
				return intermediateClassPair.getFirst();
			}
		}
		for (Pair<String, String> migratedClassPair : migratedClasses) {
			if (migratedClassPair.getSecond().equals(className)) {
				return migratedClassPair.getFirst();
			}
		}

		return className;
	}
}
