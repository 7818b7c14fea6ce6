/*
 * Adds a boolean "showIntroOrRemovalDiff" field to the finding detail slide parameters class in a
 * serialized entity pool, sets it to false on every finding detail slide found, and inserts a
 * matching descriptor into each slide's parameter descriptor list. The list is edited at the level
 * of its serialized ArrayList field set: the new descriptor handle is placed in the post-field
 * data and the size value is raised, and then a fresh list object built from that field set
 * replaces the old reference. createParameterDescriptorObject comes from ReportSlideMigratorBase,
 * and getVersion ties the step to storage version 82.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.migration.impl.storage.shared.ReportSlideMigratorBase;

import com.melnevo.core.migration.MigrationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Adds an introduction/removal diff parameter to all existing finding detail slides.
 */
public class MigrateVersion82AddIntroductionDiffSlideParameter extends ReportSlideMigratorBase {

	/**
	 * This is the plain class name of the nested parameters class that receives the new boolean
	 * field.
	 */
	private static final String FINDING_DETAIL_SLIDE_PARAM_CLASS = "com.melnevo.index.quality_report.slides.FindingDetailSlide$FindingDetailSlideParameters";

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V82;
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		for (SerializedObject findingDetailSlide : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass("com.melnevo.index.quality_report.slides.FindingDetailSlide"),
						entityPool)) {
			// This runs once per slide but changes the class only the first time: it returns early
			// if the class is absent and skips a field that already exists. It comes before
			// setting the field value, so the parameters class already declares
			// showIntroOrRemovalDiff.
			addDiffOptionFieldInClass(entityPool);
			// slideParameters stores an integer handle into the pool, and getEntity resolves that
			// handle to the parameters object.
			SerializedObject slideParameters = entityPool.getEntity((Integer) findingDetailSlide.getFieldValue("slideParameters"),
					SerializedObject.class);
			slideParameters.setFieldValue("showIntroOrRemovalDiff", false);

			SerializedObject slideParameterDescriptorsObject = entityPool.getEntity(
					(Integer) slideParameters
							.getFieldValue("parameterDescriptors"),
					SerializedObject.class);
			// The position of ArrayList in the object's class hierarchy selects the field set
			// whose value 0 is the size and whose post-field data holds the element handles.
			SerializedClass listClass = SerializationMigrationUtils.findClassInHierarchy(slideParameterDescriptorsObject,
					ArrayList.class);
			SerializedClassValues fieldSets = slideParameterDescriptorsObject.getFieldSet(
					slideParameterDescriptorsObject.getPlainClassHierarchy().indexOf(listClass));

			SerializedObject toggleDiffParameterDescriptor = createParameterDescriptorObject(entityPool,
					"showIntroOrRemovalDiff", "Show introduction/removal diff", "BOOLEAN", "");
			// Index 6 appends after six existing descriptors at positions 0 to 5, and the size set
			// just below becomes 7 to match, so the list must hold exactly six descriptors here.
			fieldSets.getPostFieldData().add(6, toggleDiffParameterDescriptor.getHandle());

			// increase array size
			fieldSets.setValue(0, 7);

			// A new list object of the same class is built from this one field set alone, and the
			// parameters are then pointed at its handle in place of the old list.
			SerializedObject updatedParameterDescriptors = new SerializedObject(
					slideParameterDescriptorsObject.getClassHandle(), Collections.singletonList(fieldSets), entityPool);
			slideParameters.setFieldValue("parameterDescriptors", updatedParameterDescriptors.getHandle());

		}

	}

	private static void addDiffOptionFieldInClass(SerializedEntityPool entityPool) {
		SerializedClass serializedClass = entityPool.findClass(FINDING_DETAIL_SLIDE_PARAM_CLASS);
		if (serializedClass == null) {
			return;
		}
		if (!serializedClass.containsField("showIntroOrRemovalDiff")) {
			serializedClass.addField(new SerializedBooleanField("showIntroOrRemovalDiff"));
		}
	}
}
