package com.melnevo.core.migration;

/**
 * A version of a JSON file format (implemented by enums whose constants are ordered oldest first). The migrator of a
 * version turns content of the previous version into this version.
 *
 * @param <C>
 *            the context the migrators need (e.g. the storage), {@link Void} if none.
 */
public interface IJsonFileVersion<C> {

	/** Returns the migrator that turns the given content of the previous version into this version. */
	IJsonMigrator getMigrator(String json, C context) throws MigrationException;

	/** Returns the name of the version (the enum constant). */
	String name();

	/** Returns the position of the version (the ordinal of the enum constant). */
	int ordinal();
}
