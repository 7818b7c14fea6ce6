/*
 * Writes a readable trace of C macro expansion steps to a writer, one line per step. Each line is
 * indented by the current nesting depth. Callers bracket nested expansions with
 * incrementNestingDepth and decrementNestingDepth so that the indent follows the depth. The
 * message text is padded toward a fixed column before the token texts are added. The NO_OP
 * instance overrides every public method with an empty body, so callers can log without checking
 * whether tracing is on.
 */
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.MacroInvocationPreprocessor.TokenDisablingContext;
import eu.galriro.check.framework.scanner.IToken;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class MacroExpansionStepsLogger {

	private final Writer outputWriter;
	/**
	 * Indent is repeat("  ", nestingDepth + 1), so depth 0 gives two spaces and depth 2 gives six.
	 */
	private int nestingDepth = 0;
    /**
     * Width passed to getFillerSpaces so token content starts at a common column when messages are
     * shorter than this.
     */
    private static final int MAX_ASSUMED_MESSAGE_LENGTH = 30;

    // No-op instance of this class. May be used by macro invocation preprocessors if no output printing of macro expansions is required
	public static final MacroExpansionStepsLogger NO_OP = new MacroExpansionStepsLogger() {
		@Override
		public void incrementNestingDepth() {
		}

		@Override
		public void decrementNestingDepth() {
		}

		@Override
		public void logStatusMessage(
				List<IToken> macroContent,
				String logMessage,
				TokenDisablingContext tokenDisablingContext) {
		}

		@Override
		public void logStatusMessage(
				List<IToken> macroContent,
				Supplier<String> logMessage,
				TokenDisablingContext tokenDisablingContext) {
		}

        @Override
        public void logStatusMessage(List<IToken> currentTokens1, List<IToken> currentTokens2, String logMessage, TokenDisablingContext tokenDisablingContext) {
        }

		@Override
		public void logStatusMessage(String messageTag, Supplier<String> messageContent) {
		}
	};

	public MacroExpansionStepsLogger(PrintStream outputPrintStream) {
		outputWriter = new OutputStreamWriter(outputPrintStream, StandardCharsets.UTF_8);
	}

	public MacroExpansionStepsLogger(Writer outputPrintWriter) {
		this.outputWriter = outputPrintWriter;
	}

	/**
	 * Used only by NO_OP, which leaves the writer null; that is why NO_OP must override each
	 * method that writes.
	 */
	private MacroExpansionStepsLogger() {
		outputWriter = null;
	}

	public void incrementNestingDepth() {
		nestingDepth += 1;
	}

	public void decrementNestingDepth() {
		nestingDepth -= 1;
	}

	public void logStatusMessage(
			List<IToken> macroContent,
			String logMessage,
			TokenDisablingContext tokenDisablingContext) {
		try {
			// Padding lines up the token listings of successive steps under one another.
			logMessage += CPreprocessingUtils.getFillerSpaces(logMessage, MAX_ASSUMED_MESSAGE_LENGTH);
			String currentContent = concatTokenTextsWithBluePaintMarkers(macroContent, tokenDisablingContext);
			String completeMessage = StringUtils.repeat("  ", nestingDepth + 1) + logMessage + currentContent;
			outputWriter.write(completeMessage + "\n");
			// Flushing after each line makes the trace visible at once instead of waiting in a
			// buffer.
			outputWriter.flush();
		} catch (IOException e) {
			LogManager.getLogger().error("IOException while writing preprocessor expansion steps:", e);
		}
	}

	public void logStatusMessage(List<IToken> macroContent, Supplier<String> logMessage, TokenDisablingContext tokenDisablingContext) {
		// The supplier is only called here; NO_OP never calls it, so costly message building is
		// skipped when tracing is off.
		logStatusMessage(macroContent, logMessage.get(), tokenDisablingContext);
	}

    public void logStatusMessage(List<IToken> currentTokens1, List<IToken> currentTokens2, String logMessage, TokenDisablingContext tokenDisablingContext) {
		// The two token lists are joined into one list and logged as a single token sequence.
		logStatusMessage(CPreprocessingUtils.concat(currentTokens1, currentTokens2), logMessage, tokenDisablingContext);
    }

    /**
     * Tokens are joined by single spaces, and each token the context reports as painted blue gets
     * a "°" suffix; for tokens A and B with only B painted, the result is "A B°".
     */
    private static String concatTokenTextsWithBluePaintMarkers(
			List<IToken> tokens,
			TokenDisablingContext tokenDisablingContext) {
		Function<IToken, String> computeTokenRepresentation = token -> {
			if (tokenDisablingContext.isPaintedBlue(token)) {
				return token.getText() + "°";
			} else {
				return token.getText();
			}
		};
		return StringUtils.concat(CollectionUtils.map(tokens, computeTokenRepresentation), " ");
	}

	public void logStatusMessage(String messageTag, Supplier<String> messageContent) {
		try {
			String fillerSpaces = CPreprocessingUtils.getFillerSpaces(messageTag, MAX_ASSUMED_MESSAGE_LENGTH);
			// Unlike the token overloads, this pads the tag and appends the supplied text as is,
			// with no token rendering.
			String completeMessage = StringUtils.repeat("  ", nestingDepth + 1) + messageTag + fillerSpaces + messageContent.get();
			outputWriter.write(completeMessage + "\n");
			outputWriter.flush();
		} catch (IOException e) {
			LogManager.getLogger().error("IOException while writing preprocessor expansion steps:", e);
		}
	}
}
