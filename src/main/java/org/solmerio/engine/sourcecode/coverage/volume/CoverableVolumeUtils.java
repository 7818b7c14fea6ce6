package org.solmerio.engine.sourcecode.coverage.volume;

import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

/** Decides where the coverable lines of a file come from: the code structure or the coverage reports. */
public final class CoverableVolumeUtils {

	/** The extensions of C and C++ files (lower case). */
	private static final Set<String> C_AND_CPP_EXTENSIONS = Set.of("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp",
			"hxx", "h++", "inl", "ipp", "tpp");

	private CoverableVolumeUtils() {
		// utility class
	}

	/**
	 * Whether the coverable lines of the language are taken from the coverage reports, which is the case for
	 * languages whose statements cannot be parsed, or only by the generic parser, which makes declarations statements.
	 */
	public static boolean useCoverableLinesFromCoverageReports(ELanguage language) {
		return !ShallowParserFactory.supportsLanguage(language) || ShallowParserFactory.usesGenericParser(language);
	}

	/**
	 * Whether the file is C/C++ code, for which only lines that both the parser and the coverage report consider
	 * coverable count (the compiler may not emit code for every statement).
	 */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		String extension = UniformPathUtils.getExtension(uniformPath);
		return extension != null && C_AND_CPP_EXTENSIONS.contains(extension.toLowerCase());
	}
}
