/*
 * Works on a parsed pool of serialized entities handed in by the report slide base class, in two
 * steps. First, the parameter class description gets a list-typed metricOverrides field if it
 * lacks one. Then each stored instance of that class whose field value is null or the integer 0
 * gets the handle of a new, empty serialized ArrayList created in the same pool. The pool is
 * changed in place and nothing is returned.
 */
package com.melnevo.migration.impl.storage.v177;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * changes the {@link com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters}
 * to add a {@code metricOverrides} field when it is absent.
 */
@ThreadSafe
public class StorageVersion177Migrator extends ReportSlideMigratorBase {

	private static final String SYSTEM_QUALITY_PARAMETER_CLASS = "com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide$SystemQualityOverviewSlideParameters";
	private static final String METRIC_OVERRIDES = "metricOverrides";

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {

		SerializedClass serializedParameterClass = entityPool
				.findClass(SYSTEM_QUALITY_PARAMETER_CLASS);
		// Checking containsField keeps the field from being added twice when the stored class
		// already has it.
		if (serializedParameterClass != null && !serializedParameterClass
				.containsField(METRIC_OVERRIDES)) {
			serializedParameterClass.addField(
					new SerializedObjectField(METRIC_OVERRIDES,
							SerializedObjectField.LIST_TYPE));
		}

		for (SerializedObject slideParameters : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(SYSTEM_QUALITY_PARAMETER_CLASS), entityPool)) {
			Object fieldValue = slideParameters.getFieldValue(METRIC_OVERRIDES);
			// Both null and Integer 0 count as unset and are replaced; any other value, such as
			// the handle of an existing list, is kept, so a second run changes nothing.
			if (fieldValue == null || Integer.valueOf(0).equals(fieldValue)) {
				// The field holds the handle of the new list object rather than the object itself,
				// since the list is created as its own entity in the same pool.
				slideParameters.setFieldValue(METRIC_OVERRIDES,
						SerializationMigrationUtils.createSerializedArrayListObject(
								CollectionUtils.emptyList(), entityPool).getHandle());
			}
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V177;
	}
}
