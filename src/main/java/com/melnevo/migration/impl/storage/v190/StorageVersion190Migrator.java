/*
 * Adds the boolean hideAssessmentColors to the serialized MetricBarChartSlideParameters class in
 * the entity pool handed to migrate. migrate wraps that pool in a SerializedClassFieldMigrator and
 * makes a single addBooleanField call, passing true. The pool is changed in place, and nothing is
 * kept between runs.
 */
package com.melnevo.migration.impl.storage.v190;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the slide render data of the store from version 189 to 190
 * by adding a {@code hideAssessmentColors} boolean field
 * to {@code MetricBarChartSlideParameters}.
 */
@ThreadSafe
public class StorageVersion190Migrator extends ReportSlideMigratorBase {

	private static final String METRIC_BAR_CHART_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.MetricBarChartSlide";

	/**
	 * A "$" joins the nested class's binary name:
	 * "...MetricBarChartSlide$MetricBarChartSlideParameters".
	 */
	private static final String METRIC_BAR_CHART_SLIDE_PARAMETERS_CLASS = METRIC_BAR_CHART_SLIDE_CLASS
			+ "$MetricBarChartSlideParameters";

	private static final String HIDE_ASSESSMENT_COLORS_PARAMETER_NAME = "hideAssessmentColors";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator migrator = new SerializedClassFieldMigrator(entityPool);
		migrator.addBooleanField(METRIC_BAR_CHART_SLIDE_PARAMETERS_CLASS, HIDE_ASSESSMENT_COLORS_PARAMETER_NAME, true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		// This migration produces storage version 190.
		return EStorageSystemVersion.STORAGE_SYSTEM_V190;
	}

}
