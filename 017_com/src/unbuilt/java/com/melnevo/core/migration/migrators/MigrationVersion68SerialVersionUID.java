/*
 * Sets the serialVersionUID of nine serialized classes to 1 in the entity pool. migrate walks the
 * fixed class-name list in order and passes each name with the value 1L to the inherited
 * setSerialVersionUID.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * Adds the missing serial version UID to the given class names.
 */
public class MigrationVersion68SerialVersionUID extends SerializedValueMigratorBase {

	/**
	 * Fully qualified names of the classes whose stored class descriptors receive a serial version
	 * UID, wrapped as an unmodifiable list.
	 */
	private static final UnmodifiableList<String> CLASSES_WITH_MISSING_SERIAL_VERSION_UID = CollectionUtils
			.asUnmodifiable(Arrays.asList(
					"com.melnevo.index.quality_report.ReportProfile$ReportPointInTime",
					"com.melnevo.index.metrics.assessment.MetricAssessment",
					"com.melnevo.index.quality_report.slides.ProjectBranchPath",
					"com.melnevo.index.quality_report.slides.SelfContainedFinding",
					"com.melnevo.index.quality_report.slides.SelfContainedFinding$FindingLocation",
					"com.melnevo.index.quality_report.slides.SelfContainedFinding$FindingContent",
					"com.melnevo.index.quality_report.SlideRenderDataBase", "com.melnevo.index.quality_report.slides.WrappedLogEntry",
					"org.solmerio.engine.index.resource.metrics.values.MetricValueBase"));

	public MigrationVersion68SerialVersionUID() {
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V68;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Every listed class receives the same value, 1L.
		for (String className : CLASSES_WITH_MISSING_SERIAL_VERSION_UID) {
			setSerialVersionUID(className, 1L, entityPool);
		}
	}

}
