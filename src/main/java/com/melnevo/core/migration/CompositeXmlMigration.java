package com.melnevo.core.migration;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.w3c.dom.Document;

/**
 * Composes a list of separate XML migrations into a single migrator, that
 * applies all migrations in order.
 */
public abstract class CompositeXmlMigration implements IXmlMigration {

	private final List<IXmlMigration> migrations;

	/**
	 * Creates a composite migration migration
	 */
	public CompositeXmlMigration(List<IXmlMigration> migrations) {
		// The list is wrapped unmodifiable once here, so migrate cannot change which migrations
		// run or their order.
		this.migrations = CollectionUtils.asUnmodifiable(migrations);
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		// Migrations share and mutate one document, so each sees the changes made by those before
		// it; an exception stops the rest.
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
	}
}
