package com.melnevo.index.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base of analysis steps that analyze the added or changed files (per code scope) and synchronize the resulting
 * findings into a partition of the findings index.
 */
public abstract class FindingsSynchronizingAnalyzingStepBase
		extends org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase {

	/** The line infos of the token elements. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/** Returns the added or changed token elements of the given languages. */
	protected List<TokenElementInfo> getAddedOrChangedTokenElements(Set<ELanguage> languages)
			throws StorageException {
		return CollectionUtils.filter(getContentIndexCache().getValues(contentDelta.getAddedOrChangedKeysAsStrings()),
				element -> element != null && languages.contains(element.getLanguage()));
	}

	/** Returns the token elements to analyze, i.e. the added or changed ones of the given languages. */
	protected List<TokenElementInfo> getTokenElementsToAnalyze(EnumSet<ELanguage> languages) throws StorageException {
		return getAddedOrChangedTokenElements(languages);
	}

	/** Returns the added or changed token elements of the given languages by their code scope. */
	protected CodeScopeAware<List<TokenElementInfo>> getAddedOrChangedTokenElementsByCodeScope(
			EnumSet<ELanguage> languages) throws StorageException {
		CodeScopeAware<List<TokenElementInfo>> result = CodeScopeAware.empty();
		for (TokenElementInfo element : getAddedOrChangedTokenElements(languages)) {
			result.getOrComputeValue(CodeScopeDetail.getCodeScopeNameFromTokenElement(element),
					codeScopeName -> new ArrayList<>()).add(element);
		}
		return result;
	}

	/**
	 * Synchronizes the findings of all code scopes for the files of the content delta, see
	 * {@link #synchronizeFindings(ListMap, String)}.
	 */
	protected void synchronizeFindingsForTokenElementIndexDelta(
			CodeScopeAware<ListMap<String, IndexFinding>> findings, String findingIndexPartition)
			throws StorageException {
		synchronizeFindings(mergeCodeScopes(findings), findingIndexPartition);
	}

	/**
	 * Replaces the findings of the analyzed paths (a path without findings loses its findings) and removes those of
	 * the deleted files. Missing offsets are filled in and the findings in deleted regions are dropped, based on the
	 * content of the file or on the element that {@link #overrideBasicTokenElementInfoForOffsetAndDeletions(String)}
	 * returns for it.
	 */
	protected void synchronizeFindings(CodeScopeAware<ListMap<String, IndexFinding>> findings,
			String findingIndexPartition, Set<String> analyzedPaths) throws StorageException {
		findingsIndex.removeFindings(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());
		ListMap<String, IndexFinding> allFindings = mergeCodeScopes(findings);
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		for (String uniformPath : analyzedPaths) {
			List<IndexFinding> pathFindings = allFindings.getCollectionOrEmpty(uniformPath);
			if (pathFindings.isEmpty()) {
				values.add(uniformPath, new ArrayList<>(0));
				continue;
			}
			Optional<BasicTokenElementInfo> overridingElement = overrideBasicTokenElementInfoForOffsetAndDeletions(
					uniformPath);
			BasicTokenElementInfo element = overridingElement.isPresent() ? overridingElement.get()
					: Objects.requireNonNull(getContentIndexCache().getValue(uniformPath), uniformPath);
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			for (IndexFinding finding : pathFindings) {
				IndexFindingUtils.fillInMissingOffsets(finding, element.getText(), converter);
			}
			values.add(uniformPath, new ArrayList<>(FindingsDeletionFilterUtils.filterFindings(pathFindings,
					element.getFilterDeletions(), element.getText().length())));
		}
		findingsIndex.setFindings(findingIndexPartition, values, findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * Returns the element whose text and deletions are used for the findings of the path instead of the stored
	 * content, if there is one. By default there is none.
	 */
	protected Optional<BasicTokenElementInfo> overrideBasicTokenElementInfoForOffsetAndDeletions(String uniformPath)
			throws StorageException {
		return Optional.empty();
	}

	/** Creates a temporary directory with the given name prefix, which is deleted when closed. */
	protected TemporaryDirectory getTempDirectory(String prefix) throws IOException {
		return AnalysisToolExecutionUtils.createTemporaryDirectory(getTempFileFactory(), prefix);
	}

	private static ListMap<String, IndexFinding> mergeCodeScopes(CodeScopeAware<ListMap<String, IndexFinding>> findings) {
		ListMap<String, IndexFinding> result = new ListMap<>();
		for (ListMap<String, IndexFinding> codeScopeFindings : findings.getValues()) {
			result.addAll(codeScopeFindings);
		}
		return result;
	}
}
