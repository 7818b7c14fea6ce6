/*
 * Rewrites the stored image paths of image slides in serialized quality reports so that they carry
 * the report's own ID. migrate walks each QualityReport instance in the entity pool, reads its ID
 * from the metaInfo object, resolves the slides list and hands each slide with that ID to
 * fixImageUrlInImageSlide, which edits the path string entity in place. Reports without an ID are
 * skipped with a warning. A slide is changed only when its render data is an ImageSlideResult with
 * a non-zero imagePath handle.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrator that fixes the image URLs for all existing image slides
 */
public class MigrateVersion76ImageSlideUrls extends SerializedValueMigratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public MigrateVersion76ImageSlideUrls() {
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V76;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		for (SerializedObject reportDescriptor : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass("com.melnevo.index.quality_report.QualityReport"), entityPool)) {
			// The ID is read before any slide is touched because it is substituted into each image
			// path; a null ID leaves nothing to substitute, so the whole report is skipped.
			String id = extractReportIdFromQualityReportObject(entityPool, reportDescriptor);
			if (id == null) {
				LOGGER.warn("Found report without ID in backup. Ignoring this report in migration 76.");
				continue;
			}

			// The slides field holds an entity handle; the list object it points to is unpacked
			// into its element entities, one per slide.
			SerializedObject slideList = entityPool
					.getEntity((int) reportDescriptor.getFieldValue("slides"), SerializedObject.class);
			List<SerializedEntityBase> slides = SerializationMigrationUtils.getObjectsFromArrayList(slideList,
					entityPool);
			for (SerializedEntityBase slide : slides) {
				fixImageUrlInImageSlide(entityPool, id, slide);
			}
		}
	}

	private static void fixImageUrlInImageSlide(SerializedEntityPool entityPool, String reportId,
			SerializedEntityBase slide) throws IOException {
		// Each early return leaves the slide unchanged: a non-object entry, a null or zero
		// render-data handle, a pool without the ImageSlideResult class, or render data of any
		// other class.
		if (!(slide instanceof SerializedObject)) {
			return;
		}
		if (((SerializedObject) slide).getFieldValue("rawRenderData") == null) {
			return;
		}

		int renderDataFieldHandle = (int) ((SerializedObject) slide).getFieldValue("rawRenderData");
		if (renderDataFieldHandle == 0) {
			return;
		}

		SerializedClass imageSlideResultClass = entityPool
				.findClass("com.melnevo.index.quality_report.slides.ImageSlide$ImageSlideResult");
		if (imageSlideResultClass == null) {
			return;
		}

		SerializedObject renderData = entityPool.getEntity(renderDataFieldHandle, SerializedObject.class);
		if (renderData.getClassHandle() != imageSlideResultClass.getHandle()) {
			return;
		}

		int imagePathFieldHandle = (int) renderData.getFieldValue("imagePath");
		if (imagePathFieldHandle == 0) {
			LOGGER.warn("Found malformed image slide (no imagePath property) in report " + reportId
					+ ". Ignoring this slide in migration 76.");
			return;
		}
		SerializedStringObject imagePathFieldValue = entityPool.getEntity(imagePathFieldHandle,
				SerializedStringObject.class);

		String brokenURL = imagePathFieldValue.getValue();
		// Only the placeholder segment is rewritten: with report ID abc, a path containing
		// /{reportId}/slides/image-slide/chart.png becomes /abc/chart.png, while a path without
		// that segment is written back unchanged.
		String fixedURL = brokenURL.replace("/{reportId}/slides/image-slide/", "/" + reportId + "/");
		imagePathFieldValue.setValue(fixedURL);
	}

	private static String extractReportIdFromQualityReportObject(SerializedEntityPool entityPool,
			SerializedObject reportDescriptor) throws IOException {
		SerializedObject meta = entityPool
				.getEntity((int) reportDescriptor.getFieldValue("metaInfo"), SerializedObject.class);
		// A metaInfo without an id value yields null, which migrate treats as a report to skip.
		if (meta.getFieldValue("id") == null) {
			return null;
		}
		return entityPool.getEntity((int) meta.getFieldValue("id"), SerializedStringObject.class).getValue();
	}

}
