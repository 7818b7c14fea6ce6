package com.melnevo.index.resource.preprocessor;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;

import java.util.Objects;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Reads C/C++-relevant options of the embedded analysis profile of a code scope.
 *
 * The profile options {@value PREPROCESSOR_MACROS_OPTION} and {@value TARGET_TRIPLE_OPTION} are read from the
 * {@link ProjectConfiguration}'s embedded profile.
 */
public final class CppAnalysisProfileReader {

	/**
	 * These keys must equal the option names in the analysis profile exactly, otherwise lookups
	 * silently yield "".
	 */
	private static final String PREPROCESSOR_MACROS_OPTION = "Predefined Preprocessor Macros";

	private static final String TARGET_TRIPLE_OPTION = "Target Triple";

	private CppAnalysisProfileReader() {
		// static utility only
	}

	/** Returns the user-configured preprocessor macro text of the effective profile, or "" if none is available. */
	public static String loadUserDefinesText(MetaIndex metaIndex, CodeScopeName codeScopeName) throws StorageException {
		return loadUserDefinesText(embeddedProfile(metaIndex, codeScopeName));
	}

	/** Returns the configured profile's target triple, or "" if none is available. */
	public static String loadProfileTargetTriple(MetaIndex metaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		return loadProfileTargetTriple(embeddedProfile(metaIndex, codeScopeName));
	}

	private static String loadUserDefinesText(AnalysisProfile profile) {
		if (profile == null) {
			return "";
		}
		// Both a missing profile and an unset option collapse to "", so callers cannot tell them
		// apart.
		return Objects.requireNonNullElse(profile.getOptionValue(PREPROCESSOR_MACROS_OPTION), "");
	}

	private static String loadProfileTargetTriple(AnalysisProfile profile) {
		if (profile == null) {
			return "";
		}
		return Objects.requireNonNullElse(profile.getOptionValue(TARGET_TRIPLE_OPTION), "");
	}

	/**
	 * Returns null when the project has no stored configuration; the callers above turn that into
	 * "".
	 */
	private static AnalysisProfile embeddedProfile(MetaIndex metaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return null;
		}
		// May also return null when the scope has no embedded profile, which is handled the same
		// way.
		return configuration.getEmbeddedProfile(codeScopeName);
	}
}
