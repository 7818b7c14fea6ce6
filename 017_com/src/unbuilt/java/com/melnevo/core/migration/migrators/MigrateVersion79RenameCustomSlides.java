/*
 * Renames the serialized Custom slide classes to their Markdown names. migrate first rewrites the
 * fullType and typeId string fields of CustomSlide objects to the Markdown class name and the
 * MARKDOWN type ID, then renames the slide class and its parameters class in the entity pool.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;

/** Renames the "Custom" slide type to "Markdown". */
public class MigrateVersion79RenameCustomSlides extends SerializedValueMigratorBase {

	private static final String CUSTOM_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.CustomSlide";
	private static final String MARKDOWN_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.MarkdownSlide";

	private static final String CUSTOM_SLIDE_PARAMETERS_CLASS =
			"com.melnevo.index.quality_report.slides.CustomSlide$CustomSlideParameters";
	private static final String MARKDOWN_SLIDE_PARAMETERS_CLASS =
			"com.melnevo.index.quality_report.slides.MarkdownSlide$MarkdownSlideParameters";

	/**
	 * Type ID written into the typeId field of every migrated slide.
	 */
	private static final String MARKDOWN_TYPE_ID = "MARKDOWN";

	public MigrateVersion79RenameCustomSlides() {
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V79;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);

		// rename slide type references
		fieldMigrator.updateStringFieldValue(CUSTOM_SLIDE_CLASS, "fullType", name -> MARKDOWN_SLIDE_CLASS);
		fieldMigrator.updateStringFieldValue(CUSTOM_SLIDE_CLASS, "typeId", name -> MARKDOWN_TYPE_ID);

		// rename the serialized classes itself
		renameClass(CUSTOM_SLIDE_CLASS, MARKDOWN_SLIDE_CLASS, entityPool);
		renameClass(CUSTOM_SLIDE_PARAMETERS_CLASS, MARKDOWN_SLIDE_PARAMETERS_CLASS, entityPool);
	}

}
