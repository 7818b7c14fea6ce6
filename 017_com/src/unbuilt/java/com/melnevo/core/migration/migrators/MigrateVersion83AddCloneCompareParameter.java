/*
 * Adds a "siblingInfo" parameter to every finding detail slide in a serialized entity pool. The
 * field is declared on the parameters class, each slide's parameters get a new SiblingInfo object
 * with empty siblingId and originalId strings, and a "Compare with" descriptor of type
 * CLONE_SIBLING is inserted into the slide's descriptor list. The SiblingInfo class is obtained
 * from the pool, or created with two String fields, through getOrCreateSiblingInfoClass. The
 * descriptor list is rebuilt from its ArrayList field set in the same way as in the version 82
 * migrator, and getVersion ties this step to storage version 83.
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
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Adds the new parameter 'Compare with' to all existing finding detail slides, used to compare clone siblings.
 */
public class MigrateVersion83AddCloneCompareParameter extends ReportSlideMigratorBase {

	/**
	 * This class name serves both as the type of the field added to the parameters class and as
	 * the class of the new SiblingInfo objects.
	 */
	private static final String SIBLING_INFO_CLASS = "com.melnevo.index.quality_report.slides.FindingDetailSlide$SiblingInfo";

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		for (SerializedObject findingDetailSlide : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass("com.melnevo.index.quality_report.slides.FindingDetailSlide"),
						entityPool)) {
			// Only the first slide changes the class: an absent class returns early and an
			// existing siblingInfo field is skipped. It runs before the value is set so the field
			// is already declared.
			addSiblingInfoFieldInClass(entityPool);
			SerializedObject slideParameters = entityPool.getEntity(
					(Integer) findingDetailSlide.getFieldValue("slideParameters"),
					SerializedObject.class);

			// Each slide gets its own new SiblingInfo object rather than a shared one.
			slideParameters.setFieldValue("siblingInfo",
					createSiblingInfoObject(entityPool).getHandle());

			SerializedObject slideParameterDescriptorsObject = entityPool.getEntity(
					(Integer) slideParameters.getFieldValue("parameterDescriptors"),
					SerializedObject.class);
			// The ArrayList level of the descriptor object is found by its position in the class
			// hierarchy; its value 0 is the size and its post-field data holds the element
			// handles.
			SerializedClass listClass = SerializationMigrationUtils.findClassInHierarchy(slideParameterDescriptorsObject,
					ArrayList.class);
			SerializedClassValues fieldSets = slideParameterDescriptorsObject.getFieldSet(
					slideParameterDescriptorsObject.getPlainClassHierarchy().indexOf(listClass));

			SerializedObject toggleDiffParameterDescriptor = createParameterDescriptorObject(entityPool,
					"siblingInfo", "Compare with",
					"CLONE_SIBLING", "");
			// Position 7 and size 8 continue from the seven descriptors that the version 82
			// migrator leaves, so "Compare with" lands after the introduction/removal diff toggle;
			// the list must hold exactly seven entries at this point.
			fieldSets.getPostFieldData().add(7, toggleDiffParameterDescriptor.getHandle());

			// increase array size
			fieldSets.setValue(0, 8);

			// The rebuilt list keeps the old class handle but carries only this one field set, and
			// the parameters are pointed at its handle.
			SerializedObject updatedParameterDescriptors = new SerializedObject(
					slideParameterDescriptorsObject.getClassHandle(), Collections.singletonList(fieldSets), entityPool);
			slideParameters.setFieldValue("parameterDescriptors", updatedParameterDescriptors.getHandle());

		}
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V83;
	}

	/**
	 * Declares siblingInfo on FindingDetailSlideParameters as an object field typed by
	 * SIBLING_INFO_CLASS in JVM notation. It does nothing if the class is missing from the pool or
	 * already has the field.
	 */
	private static void addSiblingInfoFieldInClass(SerializedEntityPool entityPool) {
		SerializedClass serializedClass = entityPool
				.findClass("com.melnevo.index.quality_report.slides.FindingDetailSlide$FindingDetailSlideParameters");
		if (serializedClass == null) {
			return;
		}
		if (!serializedClass.containsField("siblingInfo")) {
			serializedClass.addField(
					new SerializedObjectField("siblingInfo",
							SerializedObjectField.createJvmNotationFromPlainClassName(SIBLING_INFO_CLASS)));
		}
	}

	/**
	 * Builds a SiblingInfo object with a single field set sized 2, matching the two fields
	 * declared by getOrCreateSiblingInfoClass, and fills both fields with handles to empty string
	 * objects.
	 */
	private static SerializedObject createSiblingInfoObject(SerializedEntityPool entityPool)
			throws IOException {
		SerializedObject codeRangeObject = new SerializedObject(getOrCreateSiblingInfoClass(entityPool),
				Collections.singletonList(new SerializedClassValues(2)), entityPool);
		codeRangeObject.setFieldValue("siblingId", getStringObjectHandle("", entityPool));
		codeRangeObject.setFieldValue("originalId", getStringObjectHandle("", entityPool));
		return codeRangeObject;
	}

	/**
	 * Returns the pool's class handle for SiblingInfo, declaring it with the String-typed fields
	 * siblingId and originalId when getOrCreateClass has to create it.
	 */
	private static int getOrCreateSiblingInfoClass(SerializedEntityPool entityPool) {
		String stringClassName = SerializedObjectField
				.createJvmNotationFromPlainClassName(String.class.getName());
		return entityPool.getOrCreateClass(SIBLING_INFO_CLASS,
				new SerializedFieldBase[] {
						new SerializedObjectField("siblingId", stringClassName),
						new SerializedObjectField("originalId", stringClassName) });
	}

}
