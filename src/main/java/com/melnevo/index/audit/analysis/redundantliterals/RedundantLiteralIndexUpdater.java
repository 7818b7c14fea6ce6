/*
 * Keeps the RedundantLiteralIndex in step with the content token index, keyed by uniform path.
 * Each run first removes the entries of deleted paths, then reads the tokens of added or changed
 * paths and stores their string literals. Only the delta is touched; paths not in it keep what was
 * stored before.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;

/**
 * Collects the string literals of the added and changed files into the {@link RedundantLiteralIndex}.
 */
public class RedundantLiteralIndexUpdater extends AnalysisStepBase {

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RedundantLiteralIndex redundantLiteralIndex;

	@Override
	public void execute() throws StorageException {
		// Deletions are applied before the early return, so a run whose delta only deletes files
		// still updates the index.
		redundantLiteralIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (changedPaths.isEmpty()) {
			return;
		}
		PairList<String, ArrayList<String>> values = new PairList<>();
		// The result list runs parallel to changedPaths; a null element means the content index
		// has no tokens for that path, and no value is written for it.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element != null) {
				values.add(changedPaths.get(i), collectStringLiterals(element));
			}
		}
		redundantLiteralIndex.setValues(values);
	}

	/** Returns the (unquoted) string literals of the element, one per occurrence. */
	static ArrayList<String> collectStringLiterals(TokenElementInfo element) {
		ArrayList<String> literals = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			// ABAP's text field literals ('...') are character literals
			if (token.getType() == ETokenType.STRING_LITERAL || token.getType() == ETokenType.CHARACTER_LITERAL
					&& LanguageGroups.SAP_LANGUAGES.contains(token.getLanguage())) {
				// A literal whose normalized text is empty is dropped; repeated literals stay, one
				// entry per occurrence.
				String literal = token.getNormalizedText(true);
				if (!literal.isEmpty()) {
					literals.add(literal);
				}
			}
		}
		return literals;
	}
}
