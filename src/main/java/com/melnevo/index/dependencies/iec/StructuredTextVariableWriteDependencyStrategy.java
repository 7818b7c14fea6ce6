package com.melnevo.index.dependencies.iec;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.dependencies.IVariableWriteDependencyStrategy;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.dependencies.VariableWriteDependencyIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Records the variables that IEC 61131-3 Structured Text files write: the (possibly qualified) names assigned with
 * {@code :=}. Names are recorded in lower case, as Structured Text ignores case.
 */
public class StructuredTextVariableWriteDependencyStrategy implements IVariableWriteDependencyStrategy {

	/** The assignment operator of Structured Text. */
	private static final String ASSIGNMENT = ":=";

	@Override
	public void unregisterVariableWrites(Collection<String> uniformPathList, TokenElementIndex contentIndex,
			VariableWriteDependencyIndex variableWriteIndex) throws StorageException {
		variableWriteIndex.removeVariableWrites(uniformPathList);
	}

	@Override
	public void registerVariableWrite(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException {
		List<IToken> tokens = element.getTokens();
		Set<String> variables = new TreeSet<>();
		for (int i = 1; i < tokens.size(); i++) {
			if (!isAssignment(tokens, i)) {
				continue;
			}
			StringBuilder name = new StringBuilder();
			int start = i - 1;
			while (start >= 0 && tokens.get(start).getType() == ETokenType.IDENTIFIER) {
				name.insert(0, tokens.get(start).getText());
				if (start > 0 && tokens.get(start - 1).getType() == ETokenType.DOT) {
					name.insert(0, '.');
					start -= 2;
				} else {
					break;
				}
			}
			if (!name.isEmpty() && name.charAt(0) != '.') {
				variables.add(name.toString().toLowerCase(Locale.ROOT));
			}
		}
		variableWriteIndex.setVariableWrites(element.getUniformPath(), variables);
	}

	/** Returns whether an assignment operator starts at the index (the scanner may split it into ':' and '='). */
	private static boolean isAssignment(List<IToken> tokens, int index) {
		IToken token = tokens.get(index);
		if (ASSIGNMENT.equals(token.getText())) {
			return true;
		}
		return token.getType() == ETokenType.COLON && index + 1 < tokens.size()
				&& tokens.get(index + 1).getType() == ETokenType.EQ
				&& tokens.get(index + 1).getOffset() == token.getEndOffset() + 1;
	}
}
