/*
 * When files are deleted from the content, drops their findings from every findings partition that
 * belongs to an architecture, so no architecture keeps findings for a file that no longer exists.
 * Architecture partitions are recognized by the prefix that getFindingsPartition yields for an
 * empty path.
 */
package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.resource.TokenElementIndex;

/** Removes the architecture findings of deleted files from the findings of all architectures. */
public class ArchitectureFindingsCleaner extends ChangeProcessorAnalysisStep {

	/** The changes of the content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The findings to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deleted = contentDelta.getDeletedKeysAsStrings();
		// Without deletions, no partition is touched, and the partitions of the findings index
		// need not be listed.
		if (deleted.isEmpty()) {
			return;
		}
		// With an empty path this is just the shared prefix "architecture:", which every
		// single-architecture partition such as "architecture:a/b.architecture" starts with.
		String prefix = IndexBasedArchitectureAnalysis.getFindingsPartition("");
		for (String partition : findingsIndex.getPartitions()) {
			if (partition.startsWith(prefix)) {
				findingsIndex.removeFindings(partition, deleted);
			}
		}
	}
}
