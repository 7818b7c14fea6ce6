/*
 * Base for migrators of the quality-reports-index store that build slide parameter descriptors
 * inside a serialized entity pool. createParameterDescriptorObject makes a
 * SlideParameterDescriptor object and fills its name, formattedName, type and inputHint fields
 * with handles of newly created entities. getStringObjectHandle creates string entities and
 * returns 0 for null.
 */
package com.melnevo.migration.impl.storage.shared;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Collections;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Helper class for report slide migrations */
@ThreadSafe
public abstract class ReportSlideMigratorBase extends SerializedValueMigratorBase {

    private static final String PARAMETER_DESCRIPTOR_CLASS =
            "com.melnevo.index.quality_report.slides.SlideParametersBase$SlideParameterDescriptor";
    private static final String SLIDE_OPTION_ENUM = "com.melnevo.index.quality_report.slides.ESlideOptionType";

    protected ReportSlideMigratorBase() {
        super(false);
    }

    @Override
    public EStorageMigratorType getType() {
        return EStorageMigratorType.GLOBAL;
    }

    @Override
    public String getStoreName() {
        return "quality-reports-index";
    }

    /**
     * Creates a slide parameter descriptor object used for serialization
     */
    protected static SerializedObject createParameterDescriptorObject(SerializedEntityPool entityPool, String name,
            String formattedName, String type, String inputHint) throws IOException {
        // Both classes are looked up in the pool, so the pool must already contain these class
        // descriptions; this method creates no class entries.
        SerializedClass slideOptionEnumClass = entityPool.findClass(SLIDE_OPTION_ENUM);
        SerializedClass slideParameterDescriptorClass = entityPool.findClass(PARAMETER_DESCRIPTOR_CLASS);

        SerializedObject parameterDescriptorObject = new SerializedObject(slideParameterDescriptorClass.getHandle(),
                Collections.singletonList(new SerializedClassValues(4)), entityPool);
        parameterDescriptorObject.setFieldValue("name", getStringObjectHandle(name, entityPool));
        parameterDescriptorObject.setFieldValue("formattedName", getStringObjectHandle(formattedName, entityPool));
        // The type string is the enum constant name, and each call creates a new enum literal
        // entity for it.
        parameterDescriptorObject.setFieldValue("type",
                new SerializedEnumLiteral(entityPool, slideOptionEnumClass.getHandle(), type).getHandle());
        parameterDescriptorObject.setFieldValue("inputHint", getStringObjectHandle(inputHint, entityPool));
        return parameterDescriptorObject;
    }

    /**
     * Create a new {@link SerializedStringObject} in the given pool and return its handle, or 0 for a null string.
     */
    public static int getStringObjectHandle(String object, SerializedEntityPool entityPool) {
        if (object == null) {
            // Handle 0 stands for a null field value, the same convention
            // DashboardMigratorBase.migrate checks for.
            return 0;
        }
        // Every call creates a new string entity, so equal strings passed twice get two separate
        // handles.
        return new SerializedStringObject(object, entityPool).getHandle();
    }
}
