/*
 * Reports a finding for each call to a configured unwanted method found in a file's statements.
 * Subclasses supply the method names and may veto single matches through a hook. The execute
 * method gathers all statement entities of the chosen code view and scans each one's own start and
 * end tokens separately. The scanning method runs one recognizer per unwanted name, and each
 * accepted match becomes a finding that spans the matched tokens.
 */
package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.java.StaticMethodCallRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * This base implementation allows for the easy creation of "Unwanted method call" checks, which fall into the
 * following category: A method or a set of methods should not be called by underlying code.
 */
public abstract class UnwantedMethodCallsCheckBase extends CheckImplementationBase {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Holds the matched name together with the first and last token of the match, which bound the
     * finding's location.
     */
    protected record UnwantedMethodCall(String methodName, IToken startToken, IToken endToken) {
    }

    /**
     * May be called several times per run, so it should return the same set each time.
     */
    protected abstract Set<String> getUnwantedMethods();

    /**
     * The default keeps every match; overrides get the token list and the match's start index to
     * decide.
     */
    protected boolean shouldIgnoreMethod(List<IToken> tokens, int startIndex, String fullQualifiedMethodName) {
        return false;
    }

    @Override
    public void execute() throws CheckException {
        // An empty set, or a set holding only an empty name, counts as unconfigured, so no
        // findings are made.
        if (getUnwantedMethods().isEmpty() || (getUnwantedMethods().size() == 1 && getUnwantedMethods().contains(""))) {
            logger.info("An option needs to be configured for {} to produce findings", getClass().getSimpleName());
            return;
        }

        List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
        for (ShallowEntity statement : statements) {
            // Start and end tokens are scanned apart, so a call spanning both lists is not
            // matched.
            processTokens(statement.ownStartTokens());
            processTokens(statement.ownEndTokens());
        }
    }

    protected void processTokens(List<IToken> tokens) throws CheckException {
        for (UnwantedMethodCall unwantedMethodCall : findUnwantedMethodCalls(tokens)) {
            buildFinding("Method " + MarkupUtils.formatAsSourceCode(unwantedMethodCall.methodName)
                    + " should not be called",
                    buildLocation().betweenTokens(
                            unwantedMethodCall.startToken,
                            unwantedMethodCall.endToken
                    )).createAndStore();
        }
    }

    protected List<UnwantedMethodCall> findUnwantedMethodCalls(List<IToken> tokens) {
        List<UnwantedMethodCall> methodCalls = new ArrayList<>();

        for (String unwantedMethod : getUnwantedMethods()) {
            // Matches are grouped by unwanted name, in the set's iteration order.
            StaticMethodCallRecognizer recognizer = new StaticMethodCallRecognizer(unwantedMethod);
            for (int startIndex : recognizer.findCallsInTokens(tokens)) {
                if (!shouldIgnoreMethod(tokens, startIndex, recognizer.getFullQualifiedMethodName())) {
                    // The end token index is the start plus the recognizer's token length, so a
                    // match of length 3 at index 5 ends at token 8.
                    methodCalls.add(new UnwantedMethodCall(
                            recognizer.getFullQualifiedMethodName(),
                            tokens.get(startIndex),
                            tokens.get(startIndex + recognizer.getTokenLength())
                    ));
                }
            }
        }
        return methodCalls;
    }
}
