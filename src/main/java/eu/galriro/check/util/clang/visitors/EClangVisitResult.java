package eu.galriro.check.util.clang.visitors;

/**
 * Used to control the visitation after a {@link
 * FindingCollectingClangAstVisitorBase#visit(eu.galriro.check.util.clang.ClangAstNode)} call,
 * essentially stating whether the visitation should recurse on, continue, or stop.
 */
public enum EClangVisitResult {
    /** Recurse into the subtree */
    RECURSE,
    /** Do not recurse into the subtree, but continue visiting */
    CONTINUE,
    /** Stop visitation and abort */
    ABORT;
}
