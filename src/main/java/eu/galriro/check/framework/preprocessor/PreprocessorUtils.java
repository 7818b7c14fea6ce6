package eu.galriro.check.framework.preprocessor;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;

/**
 * Utility methods for preprocessing.
 */
public final class PreprocessorUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of tokens a preprocessed file may have; larger ones are not analyzed. */
	public static final int TOKEN_NUMBER_LIMIT = 1_000_000;

	private static final Set<ELanguage> LANGUAGES_WITH_PREPROCESSOR = EnumSet.of(ELanguage.ABAP, ELanguage.RUST,
			ELanguage.SWIFT, ELanguage.IEC61131);

	static {
		LANGUAGES_WITH_PREPROCESSOR.addAll(LanguageGroups.C_AND_DERIVATIVES);
	}

	private PreprocessorUtils() {
		// utility class
	}

	/** Returns whether files of the language are preprocessed. */
	public static boolean hasPreprocessor(ELanguage language) {
		return LANGUAGES_WITH_PREPROCESSOR.contains(language);
	}

	/**
	 * Clears the (modifiable) tokens if there are more than {@link #TOKEN_NUMBER_LIMIT}, e.g. because macros
	 * expanded excessively; returns whether it did.
	 */
	public static boolean clearIfTokenNumberLimitExceeded(List<IToken> tokens, Object uniformPath) {
		if (tokens.size() <= TOKEN_NUMBER_LIMIT) {
			return false;
		}
		LOGGER.warn("Preprocessed file {} has {} tokens, more than the limit of {}; it is not analyzed.",
				uniformPath, tokens.size(), TOKEN_NUMBER_LIMIT);
		tokens.clear();
		return true;
	}
}
