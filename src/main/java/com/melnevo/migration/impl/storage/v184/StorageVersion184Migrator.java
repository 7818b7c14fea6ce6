package com.melnevo.migration.impl.storage.v184;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration for {@code SectionTitleSlide} parameters. Renames {@code color} field to
 * {@code titleColor} and adds the new string fields {@code subtitle} and
 * {@code subtitleColor} to persisted reports.
 *
 */
@ThreadSafe
public class StorageVersion184Migrator extends ReportSlideMigratorBase {

    /** The class name of the section title slide */
    private static final String SECTION_TITLE_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.SectionTitleSlide";

    /** The class name of the slide parameters */
    private static final String SECTION_TITLE_PARAMETER_CLASS = "com.melnevo.index.quality_report.slides.SectionTitleSlide$SectionTitleSlideParameters";

    @Override
    protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
        SerializedClassFieldMigrator migrator = new SerializedClassFieldMigrator(entityPool);

        // The new subtitle is empty and subtitleColor is "#999" for reports saved before these
        // fields existed.
        migrator.addStringField(SECTION_TITLE_PARAMETER_CLASS, "subtitle", "");
        migrator.addStringField(SECTION_TITLE_PARAMETER_CLASS, "subtitleColor", "#999");
        // The rename keeps the existing color value under the name titleColor, so slides that are
        // already stored keep their title color.
        migrator.renameField(SECTION_TITLE_PARAMETER_CLASS, "color", "titleColor");
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V184;
    }
}
