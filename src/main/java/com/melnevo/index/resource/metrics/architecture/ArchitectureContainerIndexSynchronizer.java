package com.melnevo.index.resource.metrics.architecture;

import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.resource.ContainerSynchronizerBase;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Synchronizes the container index with the paths of the architectures view, i.e. the mappings of the
 * {@link MetricsToArchitectureMetricsMappingIndex}. The content hash of such a path is the one of the file it shows.
 */
public class ArchitectureContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/** The changed mappings. */
	@DeltaSource(MetricsToArchitectureMetricsMappingIndex.class)
	private KeyDelta mappingDelta;

	/** The files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException {
		return getContentHashes(CollectionUtils.map(addedOrChangedKeys,
				mapping -> MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1]), contentIndex);
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		return mappingDelta.getAddedOrChangedKeysAsStrings();
	}

	@Override
	protected List<String> getDeletedKeys() {
		return mappingDelta.getDeletedKeysAsStrings();
	}
}
