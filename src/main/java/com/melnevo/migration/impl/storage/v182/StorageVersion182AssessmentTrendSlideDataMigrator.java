package com.melnevo.migration.impl.storage.v182;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration for {@code AssessmentTrendChartSlide} parameters. Adds the new fields {@code showPercentages},
 * {@code showBaselines} and {@code showDatesOnXAxis} to persisted reports.
 *
 */
@ThreadSafe
public class StorageVersion182AssessmentTrendSlideDataMigrator extends ReportSlideMigratorBase {

	/** The class name of the assessment trend slide */
	private static final String ASSESSMENT_TREND_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide";

	/** The class name of the slide parameters */
	private static final String ASSESSMENT_TREND_PARAMETER_CLASS = "com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide$AssessmentTrendChartSlideParameters";

	/** Name of the show dates on x axis field */
	private static final String SHOW_DATES_ON_XAXIS = "showDatesOnXAxis";

	/** Name of the show percentages field */
	private static final String SHOW_PERCENTAGES = "showPercentages";

	/** Name of the show baselines field */
	private static final String SHOW_BASELINES = "showBaselines";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// One field migrator works on the whole entity pool, so all three additions apply to every
		// instance of the parameter class found in this value.
		SerializedClassFieldMigrator migrator = new SerializedClassFieldMigrator(entityPool);

		// Existing reports get showBaselines and showDatesOnXAxis set to false and showPercentages
		// set to true as the values stored in their parameters.
		migrator.addBooleanField(ASSESSMENT_TREND_PARAMETER_CLASS, SHOW_BASELINES, false);
		migrator.addBooleanField(ASSESSMENT_TREND_PARAMETER_CLASS, SHOW_DATES_ON_XAXIS, false);
		// Unlike the other two flags, this one defaults to true for reports saved before the field
		// existed.
		migrator.addBooleanField(ASSESSMENT_TREND_PARAMETER_CLASS, SHOW_PERCENTAGES, true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V182;
	}
}
