/*
 * For storage version 72, renames the two image URL fields of serialized title slide parameters to
 * image id fields. It also rewrites the matching parameter descriptors so they describe image
 * uploads. OLD_TO_NEW_FIELD_NAME drives both steps. First each field of TitleSlideParameters is
 * renamed. Then every SlideParameterDescriptor whose name equals an old field name gets the new
 * name, the IMAGE_UPLOAD enum literal as its type, and an empty input hint. The field renames
 * still run when the descriptor class or the option enum is missing from the pool.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Renames TitleSlide fields to support image uploads. Updates the slide parameter descriptor of every old field.
 */
public class MigrateVersion72RenameTitleSlideFields extends SerializedValueMigratorBase {

	private static final String TITLE_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.TitleSlide$TitleSlideParameters";
	private static final String PARAMETER_DESCRIPTOR_CLASS = "com.melnevo.index.quality_report.slides.SlideParametersBase$SlideParameterDescriptor";
	private static final String SLIDE_OPTION_ENUM = "com.melnevo.index.quality_report.slides.ESlideOptionType";
	/**
	 * Maps each old field name to its new name. It is used for both the field renames and the
	 * descriptor name matching.
	 */
	private static final Map<String, String> OLD_TO_NEW_FIELD_NAME;

	static {
		OLD_TO_NEW_FIELD_NAME = new HashMap<>();
		OLD_TO_NEW_FIELD_NAME.put("headerImageUrl", "headerImageId");
		OLD_TO_NEW_FIELD_NAME.put("companyLogoUrl", "companyLogoId");
	}

	public MigrateVersion72RenameTitleSlideFields() {
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V72;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// Each renameField call is given the same class, once for each map entry.
		OLD_TO_NEW_FIELD_NAME
				.forEach((oldFieldName, newFieldName) -> fieldMigrator.renameField(TITLE_SLIDE_CLASS, oldFieldName,
						newFieldName));

		SerializedClass slideParameterClass = entityPool.findClass(PARAMETER_DESCRIPTOR_CLASS);
		SerializedClass slideOptionEnum = entityPool.findClass(SLIDE_OPTION_ENUM);
		// Descriptors can only be rewritten when both their class and the enum needed for the new
		// type literal are present in the pool.
		if ((slideParameterClass == null) || (slideOptionEnum == null)) {
			return;
		}

		for (SerializedObject descriptor : SerializedEntityUtils.findInstancesOf(slideParameterClass, entityPool)) {
			for (Map.Entry<String, String> oldAndNewFieldName : OLD_TO_NEW_FIELD_NAME.entrySet()) {
				// The name is re-read for each map entry, so after one rename the new name is
				// compared against the other keys. Since no new name is also an old key, each
				// descriptor is rewritten at most once.
				Integer nameValueHandle = (Integer) descriptor.getFieldValue("name");
				// A descriptor without a name handle is skipped. Otherwise the handle is resolved
				// to its string entity for the comparison.
				if (nameValueHandle != null && oldAndNewFieldName.getKey().equals(
						entityPool.getEntity(nameValueHandle, SerializedStringObject.class).getValue())) {

					// The pool gets a new string entity, and its handle is stored in the name
					// field. Example: "headerImageUrl" becomes "headerImageId".
					descriptor.setFieldValue("name",
							new SerializedStringObject(oldAndNewFieldName.getValue(), entityPool).getHandle());
					// The type field gets a handle to a new IMAGE_UPLOAD literal of the
					// ESlideOptionType enum found above.
					descriptor.setFieldValue("type",
							new SerializedEnumLiteral(entityPool, slideOptionEnum.getHandle(), "IMAGE_UPLOAD")
									.getHandle());
					// The input hint is replaced by a new empty string entity.
					descriptor.setFieldValue("inputHint", new SerializedStringObject("", entityPool).getHandle());
				}
			}
		}
	}
}
