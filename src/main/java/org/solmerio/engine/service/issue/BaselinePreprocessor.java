package org.solmerio.engine.service.issue;

import com.melnevo.index.query.ReplacePreprocessorBase;
import java.util.List;
import java.util.Set;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Preprocesses the "baseline" statement
 */
public class BaselinePreprocessor extends ReplacePreprocessorBase {

	/** Keyword that is replaced by the preprocessor */
	private static final String BASELINE_KEYWORD = "baseline";
	private final ProjectStorageSystem projectStorageSystem;

	/** Constructor */
	public BaselinePreprocessor(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws QueryParsingException, StorageException {
		// The baseline name is read from the tokens after the keyword, in the form baseline(name).
		String baselineName = extractParameterName(tokens, index + 1, getKeyword());
		BaselineInfo baseline = getBaseline(baselineName);
		if (baseline == null) {
			throw new QueryParsingException("Baseline \"" + baselineName + "\" is not defined.", tokens);
		}
		// The baseline is replaced by its date and time in the format of date fields, such as
		// 2020-01-31T14:05:00, so the time of day is kept.
		result.add(new QueryToken(EQueryTokenType.LITERAL,
				EKeyedObjectType.timestampToDateString(baseline.getTimestamp()),
				tokens.get(index).getPosition()));
		// for leading/trailing parenthesis and the identifier
		return 3;
	}

	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// A fresh handle to the project's baseline index is opened on each replacement.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getBaseline(baseline);
	}
}
