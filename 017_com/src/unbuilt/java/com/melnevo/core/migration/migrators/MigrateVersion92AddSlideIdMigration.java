/*
 * Version 92 report-slide migrator that gives slides an id field in a serialized entity pool. It
 * adds a string field id to the slide base class when the pool has that class without one. It then
 * visits the listed slide classes in array order and sets each instance's id to "id-1", "id-2" and
 * so on. Listed classes absent from the pool are skipped.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import com.melnevo.core.migration.MigrationException;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Adds the new {@code id} field to all slides.
 */
public class MigrateVersion92AddSlideIdMigration extends ReportSlideMigratorBase {

	private static final String SLIDE_PACKAGE = "com.melnevo.index.quality_report.slides.";
	/**
	 * The order of this array decides which slides get the lower numbers.
	 */
	private static final String[] SLIDE_NAMES = {
			"TitleSlide",
			"SectionTitleSlide",
			"MetricBarChartSlide",
			"SystemQualityOverviewSlide",
			"FindingDetailSlide",
			"MetricTrendChartSlide",
			"AssessmentTrendChartSlide",
			"TestGapTreemapSlide",
			"TaskDetailSlide",
			"TasksSlide",
			"ImageSlide",
			"MarkdownSlide"
	};

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V92;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		// Counts across all slide classes of one pool, so IDs are unique within a pool and restart
		// at 1 for the next pool; two TitleSlides and one MarkdownSlide get id-1, id-2 and id-3.
		int idCounter = 1;
		SerializedClass baseClass = entityPool.findClass("com.melnevo.index.quality_report.ReportSlideBase");
		// The null check lets pools without the base class pass, and containsField keeps a rerun
		// from adding the field twice.
		if (baseClass != null && !baseClass.containsField("id")) {
			baseClass.addField(SerializedObjectField.createStringField("id"));
		}

		for (String slideClassName : SLIDE_NAMES) {
			String fullSlideClass = SLIDE_PACKAGE + slideClassName;
			SerializedClass serializedClass = entityPool.findClass(fullSlideClass);
			if (serializedClass == null) {
				continue;
			}
			Iterable<SerializedObject> instancesOf = SerializedEntityUtils.findInstancesOf(serializedClass,
					entityPool);
			for (SerializedObject slide : instancesOf) {
				slide.setFieldValue("id", getStringObjectHandle("id-" + idCounter, entityPool));
				idCounter++;
			}
		}
	}
}
