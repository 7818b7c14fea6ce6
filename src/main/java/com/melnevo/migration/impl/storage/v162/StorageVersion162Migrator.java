package com.melnevo.migration.impl.storage.v162;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrator for version {@link EStorageSystemVersion#STORAGE_SYSTEM_V162},
 * add hideMetricBadge parameter to {@link com.melnevo.index.quality_report.slides.MetricTreemapSlide}
 */
@ThreadSafe
public class StorageVersion162Migrator extends ReportSlideMigratorBase {

	/**
	 * The type {@link com.melnevo.index.quality_report.slides.MetricTreemapSlide}.
	 */
	private static final String METRIC_TREEMAP_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.MetricTreemapSlide";
	/**
	 * The type {@link com.melnevo.index.quality_report.slides.MetricTreemapSlide.MetricTreemapSlideParameters}.
	 */
	private static final String METRIC_TREEMAP_PARAMETERS_CLASS = "com.melnevo.index.quality_report.slides.MetricTreemapSlide$MetricTreemapSlideParameters";
	/**
	 * Name of the added boolean field in the MetricTreemapSlideParameters.
	 */
	private static final String HIDE_METRIC_BADGE_PARAMETER_NAME = "hideMetricBadge";

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		addHideMetricBadgeToMetricTreemapSlides(entityPool, METRIC_TREEMAP_SLIDE_CLASS,
				METRIC_TREEMAP_PARAMETERS_CLASS);
	}

	/**
	 * Add hideMetricBadge parameter to {@link com.melnevo.index.quality_report.slides.MetricTreemapSlide} to preserve
	 * previous behaviour.
	 *
	 * @param entityPool
	 * 		Pool to migrate.
	 * @param slideClass
	 * 		Java type of slide.
	 * @param slideParameterClass
	 * 		Java type of the slide's parameters.
	 * @throws java.io.IOException
	 * 		If the pool cannot be modified.
	 */
	private void addHideMetricBadgeToMetricTreemapSlides(SerializedEntityPool entityPool, String slideClass,
														 String slideParameterClass) throws IOException {

		// Returns null when no slide parameters were ever serialized in this pool; then no field
		// is added.
		SerializedClass serializedParameterClass = entityPool.findClass(slideParameterClass);
		// avoid adding a field if it is already present
		if (serializedParameterClass != null && !serializedParameterClass.containsField(HIDE_METRIC_BADGE_PARAMETER_NAME)) {
			// The class schema must gain the field before values are set on instances, or the
			// field would be unknown.
			serializedParameterClass.addField(new SerializedBooleanField(HIDE_METRIC_BADGE_PARAMETER_NAME));
		}

		// Slides are found by their slide class rather than by the parameters class, since the
		// parameters are reached through each slide's reference.
		List<SerializedObject> slides = SerializedEntityUtils.findInstancesOf(entityPool.findClass(slideClass), entityPool);

		for (SerializedObject slide : slides) {
			// The slideParameters field holds an entity ID in the pool, not the object, so it is
			// resolved here.
			SerializedObject slideParameters = entityPool.getEntity((Integer) slide.getFieldValue("slideParameters"), SerializedObject.class);
			// Existing slides get true so they keep their earlier look; new slides choose the flag
			// themselves.
			slideParameters.setFieldValue(HIDE_METRIC_BADGE_PARAMETER_NAME, true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V162;
	}

}
