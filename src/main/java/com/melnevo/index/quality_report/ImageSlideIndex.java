package com.melnevo.index.quality_report;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the images uploaded for the slides of quality reports, as raw bytes by image id. */
@Index(name = ImageSlideIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class ImageSlideIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "image-slide-images";

	/** Constructor. */
	public ImageSlideIndex(IStore store) {
		super(store);
	}

	/** Returns the image with the given id, or <code>null</code> if there is none. */
	public byte @Nullable [] getSlideImage(String imageId) throws StorageException {
		return store.getWithString(imageId);
	}

	/** Stores the image under the given id, replacing a former one. */
	public void storeSlideImage(String imageId, byte[] image) throws StorageException {
		store.putWithString(imageId, image);
	}
}
