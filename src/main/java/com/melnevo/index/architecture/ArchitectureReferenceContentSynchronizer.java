/*
 * Handles deleted content for the reference index in two steps. Deleted files lose their own
 * entry. Each deleted architecture file is then given an empty file set, so that setReferences
 * strips it from every file that still lists it.
 */
package com.melnevo.index.architecture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Keeps the {@link ArchitectureReferenceIndex} in sync with the content: deleted files and the references of deleted
 * architectures are removed.
 */
public class ArchitectureReferenceContentSynchronizer extends ChangeProcessorAnalysisStep {

	/** The changes of the content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The references to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureReferenceIndex referenceIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deleted = contentDelta.getDeletedKeysAsStrings();
		// No deletions means nothing to update.
		if (deleted.isEmpty()) {
			return;
		}
		referenceIndex.removeFiles(deleted);
		// Mapping an architecture to an empty list makes setReferences remove it from all files
		// without adding it anywhere.
		Map<String, List<String>> deletedArchitectures = new HashMap<>();
		IndexBasedArchitectureAnalysis.filterArchitectures(deleted)
				.forEach(architecture -> deletedArchitectures.put(architecture, List.of()));
		// Skipped when no architecture file was deleted, because setReferences reads every entry
		// of the index.
		if (!deletedArchitectures.isEmpty()) {
			referenceIndex.setReferences(deletedArchitectures);
		}
	}
}
