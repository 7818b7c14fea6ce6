package eu.galriro.check.framework.preprocessor.iec61131;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Preprocessor for IEC 61131-3 Structured Text: removes pragmas, which are enclosed in curly braces (e.g.
 * {@code {attribute 'hide'}}); braces are used for nothing else in the language.
 */
public class Iec61131Preprocessor implements IPreprocessor {

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.LBRACE) {
				depth++;
			} else if (token.getType() == ETokenType.RBRACE && depth > 0) {
				depth--;
			} else if (depth == 0) {
				result.add(token);
			}
		}
		return result;
	}
}
