/*
 * Groups the storage version 179 migrators. An abstract base fixes the version and passes a
 * compression flag to SerializedValueMigratorBase, and two nested subclasses supply store name,
 * scope and a migrate step over a parsed entity pool. A third nested class extends
 * DashboardMigratorBase and edits widget JSON instead. The project-options migrator renames the
 * stored key and the option class and collapses a list of threshold configurations into one
 * configuration name. The slide-render-data migrator drops one field, and the dashboard migrator
 * removes one widget parameter.
 */
package com.melnevo.migration.impl.storage.v179;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.migration.impl.storage.shared.DashboardMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates the ProjectThresholdConfiguration from multiple configurations to a single configuration
 * Updates both the project options store and the slide render data store.
 */
@ThreadSafe
public abstract class V179ThresholdConfigurationProjectOptionMigratorBase extends SerializedValueMigratorBase {

	protected V179ThresholdConfigurationProjectOptionMigratorBase(boolean compressed) {
		super(compressed);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V179;
	}

	/**
	 * Renames the ProjectThresholdConfigurationsOption class to ProjectThresholdConfigurationOption
	 * and changes the field name from thresholdConfigurationsWithTimeSpecification to
	 * thresholdConfigurationName (String).
	 */
	@ThreadSafe
	public static class StorageVersion179ProjectOptionIndexMigrator
			extends V179ThresholdConfigurationProjectOptionMigratorBase {

		private static final String OLD_NAME = "com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption";
		private static final String NEW_NAME = "com.melnevo.index.thresholds.ProjectThresholdConfigurationOption";
		private static final String OLD_KEY = "<p>:threshold.configurations";
		private static final String NEW_KEY = "<p>:threshold.configuration";
		private static final String OLD_FIELD_NAME = "thresholdConfigurationsWithTimeSpecification";
		private static final String NEW_FIELD_NAME = "thresholdConfigurationName";

		protected StorageVersion179ProjectOptionIndexMigrator() {
			super(true);
		}

		@Override
		public EStorageMigratorType getType() {
			return EStorageMigratorType.PROJECT;
		}

		@Override
		public String getStoreName() {
			return "project-options";
		}

		@Override
		protected byte[] migrateKey(byte[] key) {
			if (StringUtils.bytesToString(key).equals(OLD_KEY)) {
				return StringUtils.stringToBytes(NEW_KEY);
			}
			return super.migrateKey(key);
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool)
				throws StorageException, IOException, MigrationException {
			SerializedClass optionClass = entityPool.findClass(OLD_NAME);
			// A value without the old option class has nothing to migrate, and returning early
			// also leaves an already renamed value untouched.
			if (optionClass == null) {
				return;
			}
			optionClass.setName(NEW_NAME);
			// The new field is added to the class after the rename, so it is addressed by
			// NEW_NAME, and "Melnevo Default" is its starting value.
			new SerializedClassFieldMigrator(entityPool)
					.addStringField(NEW_NAME, NEW_FIELD_NAME, "Melnevo Default");
			for (SerializedObject serializedObject : SerializedEntityUtils.findInstancesOf(optionClass, entityPool)) {
				// The old field holds an int handle to an ArrayList object in the pool, which is
				// resolved before its elements are read; the cast throws if the field holds no
				// Integer.
				int listHandle = (int) serializedObject.getFieldValue(OLD_FIELD_NAME);
				SerializedObject oldValue = entityPool.getEntity(listHandle, SerializedObject.class);
				List<SerializedObjectBase> arrayList = SerializationMigrationUtils
						.getObjectsFromArrayList(oldValue, entityPool);
				// With an empty list the option keeps the "Melnevo Default" name set above.
				if (arrayList.isEmpty()) {
					continue;
				}
				// Only the first configuration supplies the name, so a list of three
				// configurations keeps the first one's thresholdConfigurationName and drops the
				// other two.
				SerializedObject defaultConfig = (SerializedObject) arrayList.getFirst();
				Object thresholdConfigurationName = defaultConfig.getFieldValue("thresholdConfigurationName");
				serializedObject.setFieldValue(NEW_FIELD_NAME, thresholdConfigurationName);
			}
			// The old field is removed only after the loop, which still reads it, and it is
			// addressed by NEW_NAME because the class was renamed above.
			new SerializedClassFieldMigrator(entityPool).removeField(NEW_NAME, OLD_FIELD_NAME);
			// These calls remove every entity of the three types in the pool, not only those
			// reached through the old field.
			entityPool.removeEntitiesOfType("com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification");
			entityPool.removeEntitiesOfType("java.util.ArrayList");
			entityPool.removeEntitiesOfType("java.util.Date");
		}
	}

	/**
	 * Removes the field evaluationDate from com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold.
	 */
	@ThreadSafe
	public static class StorageVersion179SlideRenderDataIndexMigrator
			extends V179ThresholdConfigurationProjectOptionMigratorBase {

		protected StorageVersion179SlideRenderDataIndexMigrator() {
			super(true);
		}

		@Override
		public EStorageMigratorType getType() {
			return EStorageMigratorType.GLOBAL;
		}

		@Override
		public String getStoreName() {
			return "slide-render-data";
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool)
				throws StorageException, IOException, MigrationException {
			// Only the named field of this one class is removed. Unlike the project-options
			// migrator, this one is GLOBAL in scope.
			new SerializedClassFieldMigrator(entityPool).removeField(
					"com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold",
					"evaluationDate");
		}
	}

	/**
	 * Removes the "Number of days in future" parameter from dashboard widgets.
	 */
	@ThreadSafe
	public static class StorageVersion179NumberOfDaysInFutureMetricsTableWidgetMigrator extends DashboardMigratorBase {

		private static final String NUMBER_OF_DAYS_IN_FUTURE_FIELD_NAME = "Number of days in future";

		@Override
		public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
			// Each widget is passed as an ObjectNode to migrateNumberOfDaysInFutureParameter
			// through the SafeJsonWidgetMigrator wrapper, which returns the rewritten descriptor
			// JSON.
			return new SafeJsonWidgetMigrator(StorageVersion179NumberOfDaysInFutureMetricsTableWidgetMigrator::migrateNumberOfDaysInFutureParameter)
					.migrate(descriptorJSON);
		}

		private static ObjectNode migrateNumberOfDaysInFutureParameter(ObjectNode widget) {
			// Removing a property an ObjectNode lacks leaves the node as it is, so widgets without
			// the parameter pass through unchanged.
			widget.remove(NUMBER_OF_DAYS_IN_FUTURE_FIELD_NAME);
			return widget;
		}

		/**
		 * This class extends DashboardMigratorBase rather than the outer base, so it must state
		 * version 179 itself.
		 */
		@Override
		public EStorageSystemVersion getVersion() {
			return EStorageSystemVersion.STORAGE_SYSTEM_V179;
		}
	}
}
