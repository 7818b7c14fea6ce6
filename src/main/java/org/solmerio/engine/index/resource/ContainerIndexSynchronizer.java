package org.solmerio.engine.index.resource;

import com.melnevo.index.resource.TokenElementIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An analysis step to read the index containing contents (e.g. tokens) and calculate
 * hashes and paths of the containers.
 * <p>
 * This step is expected to be executed after content indexers, such as the token indexer
 * ({@link org.solmerio.engine.index.resource.TokenElementIndex}).
 */
public class ContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/** Delta on which this analysis is based. */
	@DeltaSource(indexName = "content", value = TokenElementIndex.class)
	private KeyDelta contentDelta;

	/** Other indices accessed by this analysis. */
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(
			List<String> addedOrChangedKeys) throws StorageException {
		// Hashes are computed over the token text, so the returned list has one digest per key in
		// the same order as addedOrChangedKeys.
		List<TokenElementInfo> fileInfos = contentIndex.getTokenElements(addedOrChangedKeys);
		return fileInfos.stream().map(BasicTokenElementInfo::getText)
				.map(ContainerInfo::calculateContentDigest).collect(Collectors.toList());
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		// Both key lists come from the content delta, tying container updates to the token index
		// changes.
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	@Override
	protected List<String> getDeletedKeys() {
		return contentDelta.getDeletedKeysAsStrings();
	}

}
