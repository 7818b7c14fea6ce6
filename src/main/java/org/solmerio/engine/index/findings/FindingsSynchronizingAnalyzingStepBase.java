package org.solmerio.engine.index.findings;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.IndexFindingUtils;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.IndexFinding;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Contains common methods for synchronizing findings in the findings index,
 * i.e. filling in missing offsets and adjusting all findings based on their
 * underlying file's content.
 */
public abstract class FindingsSynchronizingAnalyzingStepBase extends AnalysisStepBase {

	/** Index holding the findings we modify */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FindingsIndex findingsIndex;

	/** Index holding the finding schemas, needed when setting the findings */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected FindingsSchemaIndex findingsSchemaIndex;

	/** Index holding the files and folders with any relevance for the index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	/** Content index used to find offsets to annotate for findings */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/**
	 * Delta of the content index. Used to determine which findings to
	 * synchronize.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** Caches access to the content index */
	private TokenElementIndexCache contentIndexCache = null;

	/** Gets the token element index cache. */
	public TokenElementIndexCache getContentIndexCache() throws StorageException {
		// Created lazily and then reused for the lifetime of this step.
		if (contentIndexCache == null) {
			contentIndexCache = new TokenElementIndexCache(contentIndex, CollectionUtils.emptyList());
		}
		return contentIndexCache;
	}

	/** Builds a map from uniform path to token element for the given values. */
	private static Map<String, TokenElementInfo> buildTokenElementMap(List<TokenElementInfo> values) {
		Map<String, TokenElementInfo> tokenElements = new HashMap<>();
		for (TokenElementInfo value : values) {
			tokenElements.put(value.getUniformPath(), value);
		}
		return tokenElements;
	}

	/**
	 * Adjusts all findings that are in the given list. Sets the modified
	 * findings into the given partition.
	 */
	protected void synchronizeFindings(ListMap<String, IndexFinding> findings, String findingIndexPartition)
			throws StorageException {
		// Findings for deleted files are removed before the early return, so deletions apply even
		// when nothing was added or changed.
		findingsIndex.removeFindings(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());
		if (contentDelta.getAddedOrChangedKeysAsStrings().isEmpty()) {
			return;
		}
		PairList<String, ArrayList<IndexFinding>> values = filterFindingsAndFillOffsets(findings);
		// Paths that had no findings carry empty lists, so their stored findings are overwritten
		// with empty lists.
		findingsIndex.setFindings(findingIndexPartition, values, findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * Fill in missing finding offsets for all contained findings based on the
	 * findings' file's content and return the filtered findings.
	 */
	protected PairList<String, ArrayList<IndexFinding>> filterFindingsAndFillOffsets(
			ListMap<String, IndexFinding> findings) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> filteredFindings = new PairList<>();
		List<String> pathsToAdjust = new ArrayList<>();
		for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
			// Only files that have findings need their content loaded.
			if (findings.containsCollection(uniformPath) && !findings.getCollection(uniformPath).isEmpty()) {
				pathsToAdjust.add(uniformPath);
			} else {
				// always add an empty entry for files without findings
				filteredFindings.add(uniformPath, new ArrayList<>(0));
			}
		}
		// A single batched lookup covers all files that have findings.
		Map<String, TokenElementInfo> tokenElements = buildTokenElementMap(getContentIndexCache().getValues(pathsToAdjust));

		for (String uniformPath : pathsToAdjust) {
			TokenElementInfo elementInfo = tokenElements.get(uniformPath);

			// This assumes the content index has an entry for every changed path; a missing entry
			// throws a NullPointerException.
			LineOffsetConverter converter = new LineOffsetConverter(elementInfo.getText());

			List<IndexFinding> findingsInFile = findings.getCollectionOrEmpty(uniformPath);
			for (IndexFinding indexFinding : findingsInFile) {
				IndexFindingUtils.fillInMissingOffsets(indexFinding,
						tokenElements.get(indexFinding.getLocation().getUniformPath()).getText(), converter);
			}
			// Filtering uses the file's deletion filters and the text length, so offsets must be
			// filled in first.
			filteredFindings.add(uniformPath, new ArrayList<>(FindingsDeletionFilterUtils.filterFindings(findingsInFile,
					elementInfo.getFilterDeletions(), elementInfo.getText().length())));
		}
		return filteredFindings;
	}
}
