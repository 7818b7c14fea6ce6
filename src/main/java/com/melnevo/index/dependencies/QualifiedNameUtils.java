package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Utilities for the token-based dependency extractors: finding the (qualified) names in a token stream and resolving
 * them against the known types.
 */
public final class QualifiedNameUtils {

	private QualifiedNameUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * A name in a token stream, consisting of one or more parts.
	 *
	 * @param parts
	 *            the texts of the parts
	 * @param tokens
	 *            the tokens of the name (parts and separators)
	 */
	public record QualifiedName(List<String> parts, List<IToken> tokens) {

		/** Returns the parts joined with the separator. */
		public String join(String separator) {
			return String.join(separator, parts);
		}

		/** Returns the offset of the first token. */
		public int getOffset() {
			return tokens.get(0).getOffset();
		}
	}

	/**
	 * Collects the maximal sequences {@code part (separator part)*} of tokens matching {@code isPart}. A sequence that
	 * directly follows a token matching {@code excludedPredecessor} (e.g. a member access) is skipped entirely.
	 */
	public static List<QualifiedName> collect(List<IToken> tokens, Predicate<IToken> isPart, ETokenType separator,
			Predicate<IToken> excludedPredecessor) {
		List<QualifiedName> names = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			if (!isPart.test(tokens.get(i))) {
				i++;
				continue;
			}
			boolean excluded = i > 0 && excludedPredecessor.test(tokens.get(i - 1));
			List<String> parts = new ArrayList<>();
			List<IToken> nameTokens = new ArrayList<>();
			parts.add(tokens.get(i).getText());
			nameTokens.add(tokens.get(i));
			i++;
			while (i + 1 < tokens.size() && tokens.get(i).getType() == separator && isPart.test(tokens.get(i + 1))) {
				nameTokens.add(tokens.get(i));
				nameTokens.add(tokens.get(i + 1));
				parts.add(tokens.get(i + 1).getText());
				i += 2;
			}
			if (!excluded) {
				names.add(new QualifiedName(parts, nameTokens));
			}
		}
		return names;
	}

	/**
	 * Resolves a name to a known type: for the name and then for each of its prefixes (as trailing parts may name
	 * members), each of the given qualifiers (e.g. the enclosing namespaces and imported namespaces; the empty
	 * qualifier for the name as written) is put in front and the first known type is returned.
	 */
	public static Optional<String> resolve(QualifiedName name, List<String> qualifiers, String separator,
			ITypeLookupEnvironment typeLookupEnvironment) {
		for (int length = name.parts().size(); length > 0; length--) {
			String candidate = String.join(separator, name.parts().subList(0, length));
			for (String qualifier : qualifiers) {
				String qualified = qualifier.isEmpty() ? candidate : qualifier + separator + candidate;
				if (typeLookupEnvironment.isKnownType(qualified)) {
					return Optional.of(qualified);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the qualifier and all its enclosing qualifiers, from the longest to the shortest (e.g. {@code a.b.c},
	 * {@code a.b}, {@code a} for {@code a.b.c} and separator {@code .}).
	 */
	public static List<String> withEnclosingQualifiers(String qualifier, String separator) {
		List<String> result = new ArrayList<>();
		String current = qualifier;
		while (!current.isEmpty()) {
			result.add(current);
			int index = current.lastIndexOf(separator);
			current = index < 0 ? "" : current.substring(0, index);
		}
		return result;
	}
}
