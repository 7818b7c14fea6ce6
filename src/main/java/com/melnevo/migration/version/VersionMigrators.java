package com.melnevo.migration.version;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;

/** Finds the {@link IJsonFileMigrator} of a file format version by the name of its class. */
final class VersionMigrators {

	private VersionMigrators() {
		// utility class
	}

	/**
	 * Returns the migrator into the given version, as created by the migrator class of the given name, or a migrator
	 * that changes nothing if the version has no migrator class.
	 */
	@SuppressWarnings("unchecked")
	static <C> IJsonMigrator getMigrator(String migratorClassName, IJsonFileVersion<C> version, String json,
			C context) throws MigrationException {
		Class<?> migratorClass;
		try {
			migratorClass = Class.forName(migratorClassName);
		} catch (ClassNotFoundException e) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}
		IJsonFileMigrator<C> migrator;
		try {
			migrator = (IJsonFileMigrator<C>) migratorClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new MigrationException("Cannot create the migrator " + migratorClassName, e);
		}
		if (migrator.getHandledVersion() != version) {
			throw new MigrationException(
					"Migrator " + migratorClassName + " handles " + migrator.getHandledVersion() + ", not " + version);
		}
		return migrator.getMigrator(json, context);
	}
}
