package com.melnevo.core.migration;

import org.w3c.dom.Document;

/** One step of an XML migration: changes the document in place. */
@FunctionalInterface
public interface IXmlMigration {

	/** Migrates the document in place. */
	void migrate(Document document) throws MigrationException;
}
