package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for C++ dependency extraction. */
public class CppDependencyUtils {

	/** Returns whether the given method is declared static. */
	public static boolean isStaticMethod(ShallowEntity method) {
		// STATIC counts only before the first identifier, which is taken to be the method name.
		for (IToken token : method.includedTokens()) {
			if (token.getType() == ETokenType.STATIC) {
				return true;
			}

			if (token.getType() == ETokenType.IDENTIFIER) {
				// if we find the identifier of the entity then we are sure this is not static
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns the name for the given method. If the method is a nested member then the namespace and/or declaring class
	 * is included in that name, e.g. "Namespace::Class::method". If any enclosing type or namespace is anonymous,
	 * <code>null</code> is returned.
	 */
	public static String getMethodName(ShallowEntity method) {
		String name = getFullName(method);
		ShallowEntity parent = method.getParent();
		// Walks outward only through TYPE and MODULE parents; any other parent ends the
		// qualification.
		while (parent != null && (parent.getType() == EShallowEntityType.TYPE
				|| parent.getType() == EShallowEntityType.MODULE)) {

			// Callers treat null as "skip this method".
			if (StringUtils.isEmpty(parent.getName())) {
				// anonymous elements should not be added
				return null;
			}

			// Example: method "f" in class "C" in namespace "N" gives "N::C::f".
			name = getFullName(parent) + "::" + name;
			parent = parent.getParent();
		}
		return name;
	}

	/**
	 * Returns the fully qualified name for the given type or method. This may contain namespace, external type and the
	 * method name, separated by "::".
	 */
	private static String getFullName(ShallowEntity namedElement) {
		String name = namedElement.getName();

		List<IToken> tokens = namedElement.includedTokens();
		int i = 0;
		for (; i < tokens.size(); ++i) {
			// Finds the name token that is not followed by "::", i.e. the last component of a
			// qualified name.
			if (tokens.get(i).getText().equals(name) && (i + 1 >= tokens.size() || tokens.get(i + 1).getType() != ETokenType.SCOPE)) {
				break;
			}
		}
		// Without the token, no qualifiers can be collected.
		if (i >= tokens.size()) {
			// name token not found, so no qualifiers can be prepended
			return name;
		}
		i--;
		// Example: "void A :: B :: f ( )" with name "f" gives "A::B::f". The check i > 0 keeps i -
		// 1 in range.
		while (i > 0 && tokens.get(i).getType() == ETokenType.SCOPE) {
			name = tokens.get(i - 1).getText() + "::" + name;
			i = i - 2;
		}

		return name;
	}

	/** Normalize header path to avoid case conflict */
	public static String normalizeHeaderPath(String headerPath) {
		// Both the type and the dependency extractor use this, so registered and referenced header
		// paths agree.
		return headerPath.toLowerCase();
	}

}
