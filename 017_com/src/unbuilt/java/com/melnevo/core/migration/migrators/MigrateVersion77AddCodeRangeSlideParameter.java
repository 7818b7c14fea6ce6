/*
 * Adds a codeRange value to every serialized finding detail slide, in both its render data and its
 * slide parameters, and registers a matching parameter descriptor. For each FindingDetailSlide
 * instance, migrate first makes sure the result and parameters classes declare a codeRange field,
 * then attaches new CodeRange objects, and finally points the parameters at a new descriptor list
 * with one extra descriptor appended. CodeRange objects come from createCodeRangeObject, whose
 * class getOrCreateCodeRangeClass declares with two String fields, startLine and endLine.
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

/** Adds the new CodeRange slide parameter. */
public class MigrateVersion77AddCodeRangeSlideParameter extends ReportSlideMigratorBase {

	private static final String CODE_RANGE_CLASS = "com.melnevo.index.quality_report.slides.FindingDetailSlide$CodeRange";
	private static final String FINDING_DETAIL_SLIDE_PARAM_CLASS = "com.melnevo.index.quality_report.slides.FindingDetailSlide"
			+ "$FindingDetailSlideParameters";
	private static final String FINDING_DETAIL_SLIDE_RESULT_CLASS = "com.melnevo.index.quality_report.slides.FindingDetailSlide"
			+ "$FindingDetailSlideResult";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V77;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		for (SerializedObject findingDetailSlide : SerializedEntityUtils.findInstancesOf(
				entityPool.findClass("com.melnevo.index.quality_report.slides.FindingDetailSlide"), entityPool)) {

			// The class fields are added before any codeRange value is set on objects of those
			// classes; the calls repeat for each slide but change nothing after the first, because
			// addCodeRangeFieldInClass checks for an existing field.
			addCodeRangeFieldInClass(FINDING_DETAIL_SLIDE_RESULT_CLASS, entityPool);
			addCodeRangeFieldInClass(FINDING_DETAIL_SLIDE_PARAM_CLASS, entityPool);

			// slide render data
			int rawRenderDataHandle = (int) findingDetailSlide.getFieldValue("rawRenderData");
			// A zero handle means the slide has no render data, so in that case only the
			// parameters receive a code range.
			if (rawRenderDataHandle != 0) {
				SerializedObject renderData = entityPool.getEntity(rawRenderDataHandle, SerializedObject.class);
				// Render data and parameters each get their own CodeRange object rather than
				// sharing one handle.
				renderData.setFieldValue("codeRange", createCodeRangeObject(entityPool).getHandle());
			}

			// slide parameters
			SerializedObject slideParameters = entityPool
					.getEntity((int) findingDetailSlide.getFieldValue("slideParameters"), SerializedObject.class);
			slideParameters.setFieldValue("codeRange", createCodeRangeObject(entityPool).getHandle());

			// parameter descriptors
			SerializedObject slideParameterDescriptorsObject = entityPool
					.getEntity((int) slideParameters.getFieldValue("parameterDescriptors"), SerializedObject.class);
			// The descriptor list object has ArrayList in its class hierarchy; the index of that
			// level selects the field set whose post-field data holds the list element handles.
			SerializedClass listClass = SerializationMigrationUtils
					.findClassInHierarchy(slideParameterDescriptorsObject, ArrayList.class);
			SerializedClassValues fieldSets = slideParameterDescriptorsObject
					.getFieldSet(slideParameterDescriptorsObject.getPlainClassHierarchy().indexOf(listClass));
			SerializedObject codeRangeParameterDescriptor = createParameterDescriptorObject(entityPool, "codeRange",
					"Code range", "CODE_RANGE", "");
			// Appending the new descriptor's handle adds it as the last list element.
			fieldSets.getPostFieldData().add(codeRangeParameterDescriptor.getHandle());
			fieldSets.setValue(0, 6); // update list size
			// A new list object with the same class and the modified field set is created, and the
			// parameters are pointed at it in place of the old list object.
			SerializedObject updatedParameterDescriptors = new SerializedObject(
					slideParameterDescriptorsObject.getClassHandle(), Collections.singletonList(fieldSets), entityPool);
			slideParameters.setFieldValue("parameterDescriptors", updatedParameterDescriptors.getHandle());
		}
	}

	/**
	 * A class absent from the pool is skipped.
	 */
	private static void addCodeRangeFieldInClass(String className, SerializedEntityPool entityPool) {
		SerializedClass serializedClass = entityPool.findClass(className);
		if (serializedClass == null) {
			return;
		}
		// the field may already exist
		if (!serializedClass.containsField("codeRange")) {
			serializedClass.addField(new SerializedObjectField("codeRange",
					SerializedObjectField.createJvmNotationFromPlainClassName(CODE_RANGE_CLASS)));
		}
	}

	/**
	 * Both startLine and endLine are set to handles of empty string objects, so migrated slides
	 * start with an empty code range.
	 */
	private static SerializedObject createCodeRangeObject(SerializedEntityPool entityPool) throws IOException {
		SerializedObject codeRangeObject = new SerializedObject(getOrCreateCodeRangeClass(entityPool),
				Collections.singletonList(new SerializedClassValues(2)), entityPool);
		codeRangeObject.setFieldValue("startLine", getStringObjectHandle("", entityPool));
		codeRangeObject.setFieldValue("endLine", getStringObjectHandle("", entityPool));
		return codeRangeObject;
	}

	/**
	 * Looks up or creates the CodeRange class with two fields, startLine and endLine, both typed
	 * as String in JVM notation, and returns its handle for new objects.
	 */
	private static int getOrCreateCodeRangeClass(SerializedEntityPool entityPool) {
		String stringClassName = SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName());
		return entityPool.getOrCreateClass(CODE_RANGE_CLASS,
				new SerializedFieldBase[] { new SerializedObjectField("startLine", stringClassName),
						new SerializedObjectField("endLine", stringClassName) });
	}
}
