/*
 * Brings the inverted code search index up to date with one delta of the forward index, keyed by
 * lowercase token text. Tokens of added or changed sources are read from the forward index, old
 * tokens of all changed and deleted sources from the inverted index, and the two are merged per
 * text before both inverted structures are written back. The whole update runs under the forward
 * index lock and, nested inside it, the inverted index lock.
 */
package com.melnevo.index.search;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Analysis step that updates the {@link InvertedCodeSearchIndex} for the changes that took place in a task group.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class CodeSearchIndexInverter extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeSearchIndex codeSearchIndex;

	@DeltaSource(CodeSearchIndex.class)
	private KeyDelta codeSearchDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedCodeSearchIndex invertedCodeSearchIndex;

	@Override
	public void execute() throws StorageException {
		codeSearchIndex.runLocked(() -> {
			// This set holds only added or changed sources at first, so only those are read from
			// the forward index; deleted sources are added afterwards.
			Set<SearchSource> changedSources = new HashSet<>(
					codeSearchIndex.parseKeys(codeSearchDelta.getAddedOrChangedKeys()));
			List<SearchToken> newTokens = codeSearchIndex.getTokensBySource(changedSources);

			// Deleted sources have no new tokens, but their entries must still be removed from the
			// inverted lists.
			changedSources.addAll(codeSearchIndex.parseKeys(codeSearchDelta.getDeletedKeys()));

			invertedCodeSearchIndex.runLocked(() -> {
				List<SearchToken> oldTokens = invertedCodeSearchIndex.getOldTokensBySource(changedSources);

				// Texts are lowercased, so "Foo" and "foo" share one inverted entry. The set also
				// keeps texts that appear only in old tokens, so their lists get rewritten too.
				Set<String> affectedTokens = new HashSet<>();
				ListMap<String, SearchToken> newTokensByText = new ListMap<>();
				// build lowercase tokens for old tokens
				for (SearchToken token : oldTokens) {
					affectedTokens.add(token.getText().toLowerCase());
				}
				// add tokens for new tokens
				for (SearchToken token : newTokens) {
					String lowerCaseText = token.getText().toLowerCase();
					affectedTokens.add(lowerCaseText);
					newTokensByText.add(lowerCaseText, token);
				}
				// The sorted order fixes the position of each text, and the lists built below are
				// aligned with it by index.
				List<String> tokenTexts = CollectionUtils.sort(affectedTokens);

				List<List<SearchToken>> invertedTokensByText = determineUpdatedInvertedTokens(newTokensByText,
						changedSources, tokenTexts);

				invertedCodeSearchIndex.updateOldTokens(codeSearchIndex, codeSearchDelta);
				invertedCodeSearchIndex.updateInvertedTokens(tokenTexts, invertedTokensByText);
			});
		});
	}

	/**
	 * Determines the updated inverted tokens given the changed sources and fetches them from the index. The returned
	 * list of tokens is sorted in the same order as {@code tokenTexts}.
	 */
	private List<List<SearchToken>> determineUpdatedInvertedTokens(ListMap<String, SearchToken> newTokensByText,
			Set<SearchSource> changedSources, List<String> tokenTexts) throws StorageException {
		List<List<SearchToken>> invertedTokensByText = invertedCodeSearchIndex.getTokensByText(tokenTexts);

		for (int i = 0; i < tokenTexts.size(); i++) {
			List<SearchToken> list = invertedTokensByText.get(i);
			// Every token of a changed or deleted source is dropped, while tokens of untouched
			// sources stay.
			list.removeIf(token -> changedSources.contains(token.getSearchSource()));

			String text = tokenTexts.get(i);
			// Texts found only in old tokens receive nothing here, so their list can end up empty.
			if (newTokensByText.containsCollection(text)) {
				list.addAll(newTokensByText.getCollectionOrEmpty(text));
			}
		}
		return invertedTokensByText;
	}

}
