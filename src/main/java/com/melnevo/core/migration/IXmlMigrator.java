package com.melnevo.core.migration;

/** Migrates XML content (of one file format version) into the next version. */
@FunctionalInterface
public interface IXmlMigrator {

	/** Returns the migrated XML. */
	String migrate(String xml) throws MigrationException;
}
