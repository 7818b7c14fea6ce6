package eu.galriro.check.framework.preprocessor;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;

/**
 * A preprocessor for the tokens of one file, e.g. one that expands macros or removes code excluded by conditional
 * compilation.
 */
@FunctionalInterface
public interface IPreprocessor {

	/** Returns the preprocessed tokens of the file with the uniform path. */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);
}
