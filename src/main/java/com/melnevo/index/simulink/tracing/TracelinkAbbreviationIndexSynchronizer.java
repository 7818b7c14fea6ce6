/*
 * Keeps the abbreviation index in step with the code files. Each run first drops the entries of
 * every changed or deleted file, then re-reads each added or changed file and stores the
 * abbreviations it lists, keyed by the file's uniform path. A file that no longer lists a root
 * entry therefore stays removed. extractAbbreviations collects every quoted abbreviation and
 * system pair found anywhere in a text.
 */
package com.melnevo.index.simulink.tracing;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * Reads the system abbreviations listed in code generated from Simulink models (lines like
 * {@code '<S1>' : 'model/Subsystem'}) into the {@link TracelinkAbbreviationIndex}.
 */
public class TracelinkAbbreviationIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** Matches a line of the list of abbreviations. */
	private static final Pattern ABBREVIATION_PATTERN = Pattern.compile("'(<(?:Root|S\\d+)>)'\\s*:\\s*'([^'\\n]*)'");

	/** The changes of the code. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta delta;

	/** The code. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The abbreviations to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TracelinkAbbreviationIndex abbreviationIndex;

	@Override
	public void execute() throws StorageException {
		// Removal covers added and changed keys too, so an edited file loses its old entries even
		// if it no longer lists any.
		abbreviationIndex.removeAbbreviations(delta.getAllKeysAsStrings());
		PairList<String, HashMap<String, String>> abbreviations = new PairList<>();
		List<String> changed = delta.getAddedOrChangedKeysAsStrings();
		// The returned list is aligned by index with changed; a null entry means the content index
		// has no element for that path.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(changed);
		for (int i = 0; i < changed.size(); i++) {
			if (elements.get(i) == null) {
				continue;
			}
			HashMap<String, String> fileAbbreviations = extractAbbreviations(elements.get(i).getText());
			// Only files listing the root abbreviation count as listing files, since the model
			// name is read from that entry.
			if (fileAbbreviations.containsKey(TracelinkAbbreviationIndex.ROOT_ABBREVIATION)) {
				abbreviations.add(changed.get(i), fileAbbreviations);
			}
		}
		abbreviationIndex.setAbbreviations(abbreviations);
	}

	/** Returns the abbreviations listed in the text. */
	/* package */ static HashMap<String, String> extractAbbreviations(String text) {
		HashMap<String, String> result = new HashMap<>();
		Matcher matcher = ABBREVIATION_PATTERN.matcher(text);
		while (matcher.find()) {
			// A repeated abbreviation keeps the system of its last match, e.g. '<S1>' :
			// 'model/Sub' maps <S1> to model/Sub.
			result.put(matcher.group(1), matcher.group(2));
		}
		return result;
	}
}
