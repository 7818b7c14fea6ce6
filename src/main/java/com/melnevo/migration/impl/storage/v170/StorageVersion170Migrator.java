/*
 * Rewrites serialized MetricAssessment objects in the slide-render-data store so that five of
 * their fields move into a newly created MetricDirectorySchemaEntry object, and two further fields
 * are dropped. migrate makes sure the schema entry class exists in the pool and adds a schemaEntry
 * reference field to MetricAssessment. Then, for each instance, it copies the old values into a
 * fresh schema entry and links that entry by handle. The old fields are removed only after every
 * instance has been rewritten, because the copy step reads them; doing it the other way round
 * would lose the data.
 */
package com.melnevo.migration.impl.storage.v170;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * The {@code MetricAssessment} data class gets a new field "schemaEntry" of type
 * {@code com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry}. The former fields "name", "description",
 * "aggregation", "properties" and "valueType" on {@code MetricAssessment} are moved to {@code schemaEntry}.
 * <p>
 * For existing values of {@code MetricAssessment}, we have to synthesize a {@code MetricDirectorySchemaEntry}
 * wrapping these values.
 * <p>
 * Additionally the fields "stringValue" and "formattedTextValue" on {@code MetricAssessment} are dropped.
 */
@ThreadSafe
public class StorageVersion170Migrator extends SerializedValueMigratorBase {

	protected StorageVersion170Migrator() {
		// Passes true for the base constructor flag, the same value the V171 migrators name
		// compressed for this store.
		super(true);
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V170;
	}

	@Override
	public String getStoreName() {
		return "slide-render-data";
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass metricAssessmentClass = entityPool
				.findClass("com.melnevo.index.metrics.assessment.MetricAssessment");
		// Without class metadata in the pool there can be no MetricAssessment instances, so the
		// store is left untouched.
		if (metricAssessmentClass == null) {
			return;
		}

		// Registers the schema entry class with these six fields or returns the one already in the
		// pool. Only its handle is kept, because each new SerializedObject below is created from
		// it. dynamicMetricComputation is the only field with no source on MetricAssessment.
		int schemaEntryClassHandle = entityPool
				.getOrCreateClass("com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry",
						new SerializedFieldBase[] {
								new SerializedObjectField("name", SerializedObjectField.STRING_TYPE),
								new SerializedObjectField("description", SerializedObjectField.STRING_TYPE),
								new SerializedObjectField("aggregation", SerializedObjectField
										.createJvmNotationFromPlainClassName(
												"com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation")),
								new SerializedObjectField("properties", SerializedObjectField
										.createJvmNotationFromPlainClassName("java.util.EnumSet")),
								new SerializedObjectField("valueType", SerializedObjectField
										.createJvmNotationFromPlainClassName(
												"com.melnevo.core.metrics.values.EMetricValueType")),
								new SerializedObjectField("dynamicMetricComputation",
										SerializedObjectField.createJvmNotationFromPlainClassName(
												"com.melnevo.core.analysis.configuration.IDynamicMetricComputation")) })
				.getHandle();

		// Add the new field.
		metricAssessmentClass.addField(
				new SerializedObjectField("schemaEntry", SerializedObjectField.createJvmNotationFromPlainClassName(
						"com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry")));
		List<SerializedObject> metricAssessments = SerializedEntityUtils
				.findInstancesOf(metricAssessmentClass, entityPool);

		// Set values of the new field by synthesizing a Schema entry from the old field values
		for (SerializedObject metricAssessment : metricAssessments) {
			// The old values are copied over unchanged, so whatever an old field referred to is
			// now referred to by the schema entry.
			Object name = metricAssessment.getFieldValue("name");
			Object description = metricAssessment.getFieldValue("description");
			Object aggregation = metricAssessment.getFieldValue("aggregation");
			Object properties = metricAssessment.getFieldValue("properties");
			Object valueType = metricAssessment.getFieldValue("valueType");

			// Every assessment gets its own schema entry object, created in the same pool so that
			// its handle is valid there.
			List<SerializedClassValues> classValuesList = Collections.singletonList(new SerializedClassValues(1));
			SerializedObject schemaEntry = new SerializedObject(schemaEntryClassHandle, classValuesList, entityPool);
			schemaEntry.setFieldValue("name", name);
			schemaEntry.setFieldValue("description", description);
			schemaEntry.setFieldValue("aggregation", aggregation);
			schemaEntry.setFieldValue("properties", properties);
			schemaEntry.setFieldValue("valueType", valueType);
			// dynamicMetricComputation has no counterpart on MetricAssessment, so it is set to 0.
			schemaEntry.setFieldValue("dynamicMetricComputation", 0);

			// The assessment stores the schema entry by its handle, not the object itself.
			metricAssessment.setFieldValue("schemaEntry", schemaEntry.getHandle());
		}

		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);

		// Remove the fields
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "name");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "description");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "aggregation");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "properties");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "valueType");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "stringValue");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "formattedTextValue");
	}
}
