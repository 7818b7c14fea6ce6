package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.utils.ControlFlowUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.jspecify.annotations.Nullable;

/**
 * Filters out data flows for C# where a value is read in an async method and an await call
 * between the last write of that value and the read uses the value. If that's the case, the
 * value in the await call need not be the same as what has been read beforehand and we can't
 * be sure there is actually a data flow between both.
 * <p>
 * Example:
 * 1   public async void M() {
 * 2       var a = someRandomOperationAffectingA();
 * 3       var b = await someAwaitedCall(a); // may write a => filter out data flow issues from line 3 to line 2
 * 4       var c = await someAwaitedCall(someRandomOperationOnB(b)); // may write b => filter out data flow issues from line 4 to line 3
 * 5   }
 */
public class CsAsyncMethodFilter implements IFalsePositiveFilter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
                              List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
        // Only statements inside a method body can be in an async method, so statements outside
        // any method are never filtered.
        Optional<ShallowEntity> containingBlock =
                ControlFlowUtils.getEntityOfStatement(cfg, statement, "method");
        if (containingBlock.isEmpty()) {
            return false;
        }

        // The async modifier is read from the method's own start tokens; a non-async method has no
        // awaits to reorder values, so the flow is kept.
        if (!TokenStreamUtils.contains(containingBlock.get().ownStartTokens(), ETokenType.ASYNC)) {
            return false;
        }

        return isIntermediateAwaitStatement(cfg, statement, variable, element.getUniformPath());
    }

    private static boolean isIntermediateAwaitStatement(ControlFlowGraph cfg, ControlFlowNode statement,
                                                        String variable, String uniformPath) {
        // The depth-first order stands in for execution order; the window between the last write
        // and the read is taken from this list.
        List<ControlFlowNode> controlFlowNodes = cfg.listDepthFirst();
        List<ControlFlowNode> writingToVar = controlFlowNodes.stream()
                .filter(node -> hasWrittenToVariable(node, variable)).toList();
        if (writingToVar.isEmpty()) {
            return false;
        }

        // The last writer is picked by source offset, not by graph order, so both orders must
        // agree or the next checks give up.
        ControlFlowNode lastWriter = getLastStatementBeforeStatement(writingToVar, statement);
        if (lastWriter == null) {
            return false;
        }

        int indexOfStatement = controlFlowNodes.indexOf(statement);
        // A statement absent from the depth-first list means the graph and statement disagree; the
        // flow is kept rather than guessed at.
        if (indexOfStatement == -1) {
            LOGGER.error(
                    "Found inconsistent control flow graph for {}: the statement is missing from the depth-first order.",
                    uniformPath);
            return false;
        }

        int indexOfLastWriter = controlFlowNodes.indexOf(lastWriter);
        // A writer later in depth-first order than the read, though earlier in the source, happens
        // with loops or jumps; no window can be cut then.
        if (indexOfLastWriter > indexOfStatement) {
            // The order of statements is mixed up. Don't filter.
            return false;
        }

        // Note that subList is exclusive for the upper limit and thus we need to add 1.
        List<ControlFlowNode> intermediate = controlFlowNodes.subList(indexOfLastWriter, indexOfStatement + 1);

        // The window includes both the last writer and the read itself, so an await on either end
        // that names the variable also filters.
        return intermediate.stream()
                .filter(ControlFlowNode::isAwaitNode)
                .anyMatch(node -> isVariableUsedInFunctionCall(node, variable));
    }

    private static boolean hasWrittenToVariable(ControlFlowNode node, String variable) {
        List<VariableWrite> writes = node.getReadWriteInfo().getAllWrites();
        return writes.stream().anyMatch(write -> write.getChangedVariable().equals(variable));
    }

    /**
     * Returns the writer whose first token starts before the read's first token, choosing the one
     * latest in the given list; nodes without tokens never match.
     */
    private static @Nullable ControlFlowNode getLastStatementBeforeStatement(List<ControlFlowNode> nodes,
                                                                             ControlFlowNode untilStatement) {
        Optional<IToken> firstUntilToken = untilStatement.getTokens().stream().findFirst();
        // A read statement without tokens has no offset to compare against, so no writer can be
        // found.
        if (firstUntilToken.isEmpty()) {
            return null;
        }
        int untilOffset = firstUntilToken.get().getOffset();

        return nodes.stream()
                .filter(node -> {
                    Optional<IToken> firstToken = node.getTokens().stream().findFirst();
                    return firstToken.map(token -> token.getOffset() < untilOffset).orElse(false);
                })
                .reduce((first, second) -> second) // This provides the last element not the (only) one in a list.
                .orElse(null);
    }

    /**
     * A plain identifier match: any token with the variable's name counts, even a member or
     * parameter of the same name in the await.
     */
    private static boolean isVariableUsedInFunctionCall(ControlFlowNode node, String variable) {
        return node.getTokens().stream()
                .filter(token -> token.getType() == ETokenType.IDENTIFIER)
                .map(IToken::getText)
                .anyMatch(variable::equals);
    }
}
