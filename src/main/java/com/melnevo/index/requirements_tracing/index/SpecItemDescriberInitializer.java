package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.SpecItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Teaches the shared {@link SpecItemHistoryIndex#DESCRIBER} the link roles and field types of the stored spec items
 * at server start, since the describer learns them only from the items it describes.
 */
public final class SpecItemDescriberInitializer {

	private static final Logger LOGGER = LogManager.getLogger();

	private SpecItemDescriberInitializer() {
		// utility class
	}

	/** Describes the current spec items of all projects once. */
	public static void initializeDescriber(IndexLayer indexLayer) throws StorageException {
		for (InternalProjectId projectId : indexLayer.openProjectIndex().getAllInternalProjectIds()) {
			SpecItemHistoryIndex historyIndex = indexLayer.openProjectIndex(projectId, SpecItemHistoryIndex.class, null);
			for (SpecItem specItem : historyIndex.getByIds(historyIndex.getAllIds(Long.MAX_VALUE), Long.MAX_VALUE)) {
				if (specItem != null) {
					SpecItemHistoryIndex.DESCRIBER.getKeys(specItem);
				}
			}
		}
		LOGGER.debug("Initialized the spec item describer");
	}
}
