/*
 * Records, for one scope, whether each variable name was declared and whether it was used, so the
 * declared-but-unused names can be listed when the scope ends. Both setters go through
 * addVariable, which keys entries by token text.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the use of the variables in a scope.
 */
public class VariableUsageTracker {
	private final Map<String, Variable> variableMap = new HashMap<>();

	public void setVariableUsed(IToken token) {
		addVariable(token).setUsed();
	}

	public void setVariableDeclared(IToken token) {
		addVariable(token).setDeclared();
	}

	public List<IToken> getDeclaredButUnusedVariables() {
		List<IToken> unusedVariables = new ArrayList<>();
		// Iteration follows HashMap order, so the returned list has no defined order.
		for (Variable variable : variableMap.values()) {
			if (variable.isDeclared() && !variable.isUsed()) {
				unusedVariables.add(variable.getToken());
			}
		}
		return unusedVariables;
	}

	private Variable addVariable(IToken token) {
		// Only the first token seen for a name is stored. If a name is declared at token A and
		// later at token B and never used, only A is returned.
		return variableMap.computeIfAbsent(token.getText(), key -> new Variable(token));
	}

	private static class Variable {
		private final IToken token;
		private boolean used = false;
		private boolean declared = false;

		Variable(IToken token) {
			this.token = token;
		}

		void setUsed() {
			used = true;
		}

		boolean isUsed() {
			return used;
		}

		void setDeclared() {
			declared = true;
		}

		boolean isDeclared() {
			return declared;
		}

		public IToken getToken() {
			return token;
		}
	}
}
