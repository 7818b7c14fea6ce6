package eu.galriro.check.matlab;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Utility methods for Matlab checks.
 */
final class MatlabCheckUtils {

	private MatlabCheckUtils() {
		// utility class
	}

	/** Returns the methods of the class, also those inside its {@code methods ... end} blocks. */
	static List<ShallowEntity> getClassMethods(ShallowEntity classEntity) {
		return ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(classEntity.getChildren(),
				EShallowEntityType.METHOD);
	}

	/**
	 * Returns the tokens of the function declaration line starting at the first {@code function} keyword at or after
	 * the start index, without the keyword and the line end; empty if there is none.
	 */
	static List<IToken> getFunctionDeclarationTokens(List<IToken> tokens, int start) {
		List<IToken> result = new ArrayList<>();
		int index = start;
		while (index < tokens.size() && tokens.get(index).getType() != ETokenType.FUNCTION) {
			index++;
		}
		for (index++; index < tokens.size(); index++) {
			ETokenType type = tokens.get(index).getType();
			if (type == ETokenType.EOL || type == ETokenType.SEMICOLON || type.isComment()) {
				break;
			}
			result.add(tokens.get(index));
		}
		return result;
	}
}
