package eu.galriro.check.framework.typetracker;

import java.util.List;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Creates the {@link ITypeInfoExtractor} for a language.
 */
public final class TypeInfoExtractorFactory {

	private TypeInfoExtractorFactory() {
		// utility class
	}

	/** Returns whether variables can be extracted for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return switch (language) {
		case JAVA, CS, C, CPP, CPP_MS_CLI, OBJECTIVE_C, OBJECTIVE_CPP, OPEN_CL, ABAP -> true;
		default -> false;
		};
	}

	/**
	 * Returns the extractor for the language, or null if it is not supported. The entities of the file may be given
	 * as context; the extractors do not need them.
	 */
	public static @Nullable ITypeInfoExtractor getTypeInfoExtractor(ELanguage language,
			@Nullable List<ShallowEntity> fileEntities) {
		return switch (language) {
		case JAVA -> new CLikeTypeInfoExtractor(LanguageFeatureParser.JAVA);
		case CS -> new CLikeTypeInfoExtractor(LanguageFeatureParser.CS);
		case C -> new CLikeTypeInfoExtractor(LanguageFeatureParser.C);
		case CPP, CPP_MS_CLI, OPEN_CL -> new CLikeTypeInfoExtractor(LanguageFeatureParser.CPP);
		case OBJECTIVE_C -> new CLikeTypeInfoExtractor(LanguageFeatureParser.OBJECTIVE_C);
		case OBJECTIVE_CPP -> new CLikeTypeInfoExtractor(LanguageFeatureParser.OBJECTIVE_CPP);
		case ABAP -> new AbapTypeInfoExtractor();
		default -> null;
		};
	}
}
