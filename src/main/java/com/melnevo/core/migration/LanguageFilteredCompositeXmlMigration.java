package com.melnevo.core.migration;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.w3c.dom.Document;

/**
 * Variation of {@link CompositeXmlMigration} that only runs migrations when one
 * of the relevant languages occurs in a configuration. This is useful in order
 * to reduce the amount of migration necessary for large or old data sets.
 */
public class LanguageFilteredCompositeXmlMigration extends CompositeXmlMigration {

	/** The languages of interest for this migration. */
	private final Set<String> languages;

	/**
	 * Languages are copied into a set, so duplicates collapse and later changes to the caller's
	 * collection have no effect.
	 */
	public LanguageFilteredCompositeXmlMigration(List<IXmlMigration> migrations,
			Collection<String> languages) {
		super(migrations);
		this.languages = new HashSet<String>(languages);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Performs the migration only if the document contains one of the defined
	 * languages.
	 */
	@Override
	public void migrate(Document document) throws MigrationException {
		// All migrations are skipped unless the document's languages and the configured ones share
		// at least one entry; an empty language set never runs anything.
		if (!CollectionUtils
				.intersectionSet(MigrationUtils.getLanguages(document),
						languages).isEmpty()) {
			super.migrate(document);
		}
	}
}
