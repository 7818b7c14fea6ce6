/*
 * Keeps the license index in step with the token content index. For each content delta it first
 * drops the entries of deleted paths. It then rescans the comment tokens of every added or changed
 * file and writes the found statements back. Each comment token is checked against the license
 * types in declaration order, so one token yields at most one statement.
 */
package com.melnevo.index.audit.analysis.copyrightlicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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

/**
 * Finds the license statements in the comments of the added and changed files and stores them in the
 * {@link CopyrightLicenseIndex}.
 */
public class CopyrightLicenseIndexUpdater extends AnalysisStepBase {

	/**
	 * The delta of the content index; both its deleted keys and its added-or-changed keys are
	 * uniform paths.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CopyrightLicenseIndex copyrightLicenseIndex;

	@Override
	public void execute() throws StorageException {
		// Deletions are applied before the early return, so removed files lose their statements
		// even when nothing was added or changed.
		copyrightLicenseIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (changedPaths.isEmpty()) {
			return;
		}
		PairList<String, ArrayList<LicenseInfoElement>> values = new PairList<>();
		// The returned list is read by position alongside changedPaths, so it must hold one entry
		// per requested path in the same order. A null entry means there is no element for that
		// path, and nothing is written for it.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element != null) {
				values.add(changedPaths.get(i), findLicenseStatements(element));
			}
		}
		// All lists are written in one call; a file without license comments is stored with an
		// empty list, which replaces any earlier statements.
		copyrightLicenseIndex.setValues(values);
	}

	/** Returns the license statements in the comments of the element. */
	static ArrayList<LicenseInfoElement> findLicenseStatements(TokenElementInfo element) {
		ArrayList<LicenseInfoElement> statements = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			// Only comment tokens are scanned, so license words in literals or identifiers never
			// produce a statement.
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			Optional<ELicenseType> licenseType = ELicenseType.detect(token.getText());
			licenseType.ifPresent(type -> statements.add(new LicenseInfoElement(element.getUniformPath(),
					token.getText(), type, token.getLineNumber() + 1)));
		}
		return statements;
	}
}
