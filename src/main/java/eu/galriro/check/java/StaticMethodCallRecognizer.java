package eu.galriro.check.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Simple helper class that takes a full-qualified static method name and finds all actual calls to methods with this
 * name.
 */
public class StaticMethodCallRecognizer {

	/**
	 * Token types that join a qualifier to the following name; a match preceded by one of these is
	 * part of a longer qualified name.
	 */
	private static final EnumSet<ETokenType> METHOD_CALL_TOKEN_TYPES = EnumSet.of(ETokenType.DOT,
			ETokenType.SCOPE, ETokenType.POINTERTO);

	/** The full qualified method name */
	private final String fullQualifiedName;

	/** Sequence to recognize a method call based on it's full qualified name */
	private String[] recognitionSequence;

	// Builds a StaticMethodCallRecognizer for a given full qualified name.
	public StaticMethodCallRecognizer(String fullQualifiedMethodName) {
		CCSMAssert.isNotNull(fullQualifiedMethodName);

		this.fullQualifiedName = fullQualifiedMethodName;
		initializeRecognitionSequence();
	}

	/**
	 * Creates {@link #recognitionSequence} based of the
	 * className/packageName (=dot separated) and methodName (double colon separated)
	 */
	private void initializeRecognitionSequence() {
		// Separators are kept as their own entries, e.g. "a.b::c" gives a, ., b, ::, c; the
		// appended "(" then requires an opening parenthesis right after the method name.
		List<String> splitTokens = StringUtils.splitKeepingSeparators(
				fullQualifiedName, new String[] {".", "::"});
		splitTokens.add("(");
		recognitionSequence = splitTokens.toArray(new String[0]);
	}

	/** Returns a {@link List} of indexes of calls to the method. */
	public List<Integer> findCallsInTokens(List<IToken> tokens) {
		List<Integer> potentialCalls = TokenStreamTextUtils.findAllSequences(
				tokens, 0, ETokenType.IDENTIFIER, recognitionSequence);
		// Only matches that begin the stream or stand on their own count as calls.
		return CollectionUtils.filter(potentialCalls, index -> atBeginningOrNotPreceededByMethodCallSeparator(tokens,
				index));
	}

	/**
	 * Returns true if the identifier at the index is at the beginning of the token stream or not preceded by tokens
	 * that indicate a qualified name. Examples for excluded token types: DOT, SCOPE, POINTERTO.
	 */
	private static boolean atBeginningOrNotPreceededByMethodCallSeparator(List<IToken> tokens, int index) {
		// At index 0 there is no previous token to inspect.
		if (index == 0) {
			return true;
		}
		ETokenType previousType = tokens.get(index - 1).getType();
		// An identifier or a member access separator just before the match means the name is
		// itself qualified or part of a longer chain, so it is not a call to this exact method.
		return !METHOD_CALL_TOKEN_TYPES.contains(previousType)
				&& previousType != ETokenType.IDENTIFIER;
	}

	/** Returns length of the represented call. Used to ignore relevant tokens for other checks. */
	public int getTokenLength() {
		// The generated recognitionSequence includes the final KEYWORD "(". Since it is not always true that the
		// parenthesis is immediately after the start of the range match this might lead to ignoring relevant tokens.
		return recognitionSequence.length - 1;
	}

	public String getFullQualifiedMethodName() {
		return fullQualifiedName;
	}
}
