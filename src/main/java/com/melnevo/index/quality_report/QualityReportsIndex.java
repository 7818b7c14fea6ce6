package com.melnevo.index.quality_report;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.quality_report.slides.IImageUsingSlide;

/** Stores the quality reports by the ids of their meta-info. */
@Index(name = QualityReportsIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = QualityReport.class)
public class QualityReportsIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "quality-reports-index";

	/** Constructor. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/** Returns the report with the given id, or <code>null</code>. */
	public @Nullable QualityReport getQualityReport(String id) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(id));
	}

	/** Returns a new id that no stored report uses. */
	public String generateIdForNewReport() throws StorageException {
		String id;
		do {
			id = UUID.randomUUID().toString();
		} while (store.getWithString(id) != null);
		return id;
	}

	/** Returns the ids of the stored reports with a slide that shows the image with the given id. */
	public List<String> getIdsOfReportsUsingImage(String imageId) throws StorageException {
		List<String> reportIds = new ArrayList<>();
		PairList<String, byte[]> reports = StorageUtils.listStringKeysAndValues(store);
		for (int i = 0; i < reports.size(); i++) {
			QualityReport report = StorageUtils.deserialize(reports.getSecond(i));
			if (report.getSlides().stream().anyMatch(slide -> slide instanceof IImageUsingSlide imageUsingSlide
					&& imageUsingSlide.getUsedImageIds().contains(imageId))) {
				reportIds.add(reports.getFirst(i));
			}
		}
		return reportIds;
	}

	/** Stores the report under the id of its meta-info, replacing a former version. */
	public void storeReport(QualityReport report) throws StorageException {
		store.putWithString(report.getMetaInfo().getId(), StorageUtils.serialize(report));
	}
}
