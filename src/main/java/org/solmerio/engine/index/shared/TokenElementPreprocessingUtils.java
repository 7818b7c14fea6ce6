package org.solmerio.engine.index.shared;

import com.melnevo.index.resource.TokenElementInfo;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Utils class for preprocessing operations that are dependant on the programming language those a token stream
 * has.
 */
public class TokenElementPreprocessingUtils {

	/**
	 * This method extends the {@link TokenElementInfo#getShallowEntitiesWithoutPreprocessorTokens} method by first 
	 * unpreprocessing the tokens if supported for the language (C/C++/ObjectiveC elements).
	 * <p>
	 * If the shallowParsing can't be performed with the unprocessed tokens as shallow-parsers requires the tokens to 
	 * be syntactically complete on entity level, the method will return {@link TokenElementInfo#getShallowEntitiesWithoutPreprocessorTokens} 
	 * as they contain all entities directly.
	 * 
	 * @return the shallow-entities in flat list. May be null for not supported languages.
	 */
	public static List<ShallowEntity> getUnpreprocessedEntitiesIfPossible(TokenElementInfo element) {
		// Only C++ and Objective-C take the unpreprocessed path; every other language gets the
		// entities parsed from the preprocessed tokens.
		if (element.getLanguage() == ELanguage.CPP || element.getLanguage() == ELanguage.OBJECTIVE_C) {
			List<ShallowEntity> entities = getUnpreprocessedShallowEntities(element);
			// An incomplete entity means the raw tokens did not parse into whole entities, so the
			// preprocessed entities are returned instead.
			if (ShallowEntityTraversalUtils.findIncompleteEntity(entities) != null) {
				return element.getShallowEntitiesWithoutPreprocessorTokens();
			}
			return entities;
		}
		return element.getShallowEntitiesWithoutPreprocessorTokens();
	}

	/**
	 * Performs a pre-unpreprocessing of the code tokens for the specific language and then performs
	 * bore shallow parsing for these tokens.
	 * 
	 * @return the shallow-entities in flat list. May be null for not supported languages.
	 */
	private static List<ShallowEntity> getUnpreprocessedShallowEntities(TokenElementInfo element) {
		// Without a preprocessor there is nothing to undo, so the preprocessed entities are
		// already the answer.
		if (!PreprocessorUtils.hasPreprocessor(element.getLanguage())) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}

		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return null;
		}

		try {
			// Parses the raw token stream of the element, directives included, starting at top
			// level.
			return ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(element.getTokens());
		} catch (ShallowParserException e) {
			// Language support was checked above, so a parser exception is treated as a
			// programming error rather than a recoverable failure.
			throw new AssertionError("Impossible, as we checked for language " + element.getLanguage() + " before!",
					e);
		}
	}
}
