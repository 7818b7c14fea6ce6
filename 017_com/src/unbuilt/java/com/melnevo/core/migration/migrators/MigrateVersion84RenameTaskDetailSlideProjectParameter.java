/*
 * Converts the project parameter of every task detail slide in a serialized entity pool from a
 * project branch path to a plain project. For each slide it resolves the parameters object, resets
 * the branch and empties the path of the stored projectBranchPath object, and then scans the
 * descriptor list. In the first descriptor whose type literal is PROJECT_BRANCH_PATH, it replaces
 * the formatted name and the type with new pool entities. The stored parameter value stays in the
 * projectBranchPath field, and only its content and the descriptor change; getVersion ties this
 * step to storage version 84.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrates the task detail slide's project parameter from a project branch path to a project. Changes the parameter
 * type from 'PROJECT_BRANCH_PATH' to 'PROJECT' and its formatted name to 'Project'.
 */
public class MigrateVersion84RenameTaskDetailSlideProjectParameter extends SerializedValueMigratorBase {

	private static final String TASK_DETAIL_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.TaskDetailSlide";

	private static final String OLD_PARAMETER_TYPE = "PROJECT_BRANCH_PATH";

	private static final String NEW_PARAMETER_TYPE = "PROJECT";

	private static final String NEW_PARAMETER_FORMATTED_NAME = "Project";

	public MigrateVersion84RenameTaskDetailSlideProjectParameter() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V84;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException,
			MigrationException {
		for (SerializedObject taskDetailSlide : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(TASK_DETAIL_SLIDE_CLASS), entityPool)) {
			SerializedObject slideParameters = entityPool.getEntity(
					(Integer) taskDetailSlide.getFieldValue("slideParameters"),
					SerializedObject.class);

			// The resolved path object may be null, and migrateToProjectPath checks for that
			// before touching it.
			SerializedObject projectBranchPathObject = entityPool.getEntity(
					(Integer) slideParameters
							.getFieldValue("projectBranchPath"),
					SerializedObject.class);

			migrateToProjectPath(entityPool, projectBranchPathObject);

			SerializedObject slideParameterDescriptorsObject = entityPool.getEntity(
					(Integer) slideParameters
							.getFieldValue("parameterDescriptors"),
					SerializedObject.class);
			// Here the descriptor list is read as resolved element objects instead of being edited
			// at its field-set level, because only fields inside one descriptor change and the
			// list length stays the same.
			List<SerializedObject> descriptors = SerializationMigrationUtils
					.getObjectsFromArrayList(slideParameterDescriptorsObject,
							entityPool);
			for (SerializedObject descriptor : descriptors) {
				// The type field holds a handle to an enum literal, which is matched by its
				// literal name.
				SerializedEnumLiteral parameterType = entityPool.getEntity(
						(Integer) descriptor
								.getFieldValue("type"),
						SerializedEnumLiteral.class);
				if (parameterType.getLiteralName().equals(
						OLD_PARAMETER_TYPE)) {
					descriptor
							.setFieldValue(
									"formattedName",
									new SerializedStringObject(NEW_PARAMETER_FORMATTED_NAME,
											entityPool).getHandle());
					// The new enum literal reuses the old literal's class handle, so it stays a
					// constant of the same enum, now named PROJECT.
					descriptor.setFieldValue("type",
							new SerializedEnumLiteral(entityPool,
									parameterType.getClassHandle(), NEW_PARAMETER_TYPE)
									.getHandle());
					break; // should only appear once
				}
			}
		}
	}

	/**
	 * Resets the branch and clears the path of the given project branch path object, if it exists.
	 */
	private static void migrateToProjectPath(SerializedEntityPool entityPool,
			SerializedObject projectBranchPathObject) throws IOException {
		// A null object leaves the call with no effect, so the descriptor is still retyped
		// afterwards.
		if (projectBranchPathObject != null) {
			projectBranchPathObject.setFieldValue("branch", 0);
			SerializedStringObject pathObject = entityPool.getEntity(
					(Integer) projectBranchPathObject
							.getFieldValue("path"),
					SerializedStringObject.class);
			// The existing string entity is changed in place to the empty string, so the path
			// field keeps pointing at the same pool object and its handle does not change.
			pathObject.setValue("");
		}
	}
}
