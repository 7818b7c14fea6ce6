package com.melnevo.index.query;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A {@link IQueryPreprocessor} that replaces {@link BaselinePreprocessor#BASELINE_KEYWORD} tokens with a literal for
 * the baseline date.
 */
public class BaselinePreprocessor extends ReplacePreprocessorBase {

	private static final String BASELINE_KEYWORD = "baseline";
	private final ProjectStorageSystem projectStorageSystem;

	public BaselinePreprocessor(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	/**
	 * Inserts a literal with the date of the referenced baseline in place of the baseline reference.
	 */
	@Override
	protected int insertReplacement(int currentIndex, List<QueryToken> queryTokens, List<QueryToken> preprocessedTokens,
			Set<String> encounteredValues) throws QueryParsingException, StorageException {
		// The baseline name is read from the token right after the keyword; an unknown name fails
		// the whole query rather than matching nothing.
		String baseline = extractParameterName(queryTokens, currentIndex + 1, getKeyword());
		BaselineInfo baselineInfo = getBaseline(baseline);
		if (baselineInfo == null) {
			throw new QueryParsingException("Baseline \"" + baseline + "\" is not defined.",
					queryTokens);
		}

		// The literal keeps the keyword's position so parse errors still point at the original
		// query text, and the time of day of the timestamp is kept.
		preprocessedTokens
				.add(new QueryToken(EQueryTokenType.LITERAL,
						EKeyedObjectType.timestampToDateString(baselineInfo.getTimestamp()),
						queryTokens.get(currentIndex).getPosition()));

		// Consumes the keyword plus the two tokens that follow it, which hold the baseline name;
		// the return value tells the caller how many input tokens were replaced.
		return 3;
	}

	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// The baseline index is opened again on every replacement, so each keyword costs one index
		// lookup.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getBaseline(baseline);
	}
}
