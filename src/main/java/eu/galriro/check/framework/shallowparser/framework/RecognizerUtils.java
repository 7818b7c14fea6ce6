package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Objects;

/**
 * This utility class holds functionality, which is useful for multiple Recognizer implementations.
 */
public class RecognizerUtils {

	/**
	 * @return an empty recognizer, serving as an initial point
	 */
	static <STATE extends Enum<STATE>> RecognizerBase<STATE> emptyRecognizer() {
		return new RecognizerBase<STATE>() {

			@Override
			protected String getRecognizerStringRepresentation() {
				// This text only labels the starting point in string output.
				return "empty";
			}
		};
	}

	/** Creates an arbitrary recognizer based on a given builder */
	public static <STATE extends Enum<STATE>> RecognizerBase<STATE> createRecognizer(
			final RecognizerBuilder<STATE> builder) {
		RecognizerBase<STATE> start = RecognizerUtils.emptyRecognizer();
		// build returns nothing, so the result is the start recognizer passed in. It is returned
		// as the head of whatever the builder attaches to it.
		builder.build(start);
		return start;
	}

	/**
	 * The builder interface to be used to create recognizers in different entities.
	 */
	@FunctionalInterface
	public interface RecognizerBuilder<STATE extends Enum<STATE>> {
		void build(RecognizerBase<STATE> recognizerBase);
	}

	/**
	 * Resolves a recognized name.
	 *
	 * @param tokens
	 *            The tokens that are being resolved
	 * @param parserState
	 *            the parser state
	 * @param startOffset
	 *            offset for the nameToken
	 * @param name
	 *            the name resolver or null, if no name is expected.
	 * @return the resolved name.
	 */
	public static String resolveShallowEntityName(List<IToken> tokens, ParserState<?> parserState, int startOffset,
			INameResolver name, boolean extractStringContent) {
		// A null resolver falls back to INameResolver.noName, so callers may pass null whenever no
		// name is expected instead of supplying a resolver themselves.
		return Objects.requireNonNullElseGet(name, INameResolver::noName)
				.resolveName(parserState, tokens, startOffset, extractStringContent);
	}
}
