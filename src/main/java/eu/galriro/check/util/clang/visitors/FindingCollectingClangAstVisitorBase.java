package eu.galriro.check.util.clang.visitors;

import eu.galriro.check.util.clang.ClangAstNode;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base for visitors that walk a clang AST and collect message findings with their text locations
 * for one file.
 */
public abstract class FindingCollectingClangAstVisitorBase {

    /**
     * Kept in report order; getFindings returns this list itself, so callers see later additions
     * and can change it.
     */
    private final List<Pair<TextRegionLocation, String>> findings = new ArrayList<>();

    /** Constructor */
    protected FindingCollectingClangAstVisitorBase(String uniformPath, String fileText) {
        this.uniformPath = uniformPath;
        this.fileText = fileText;
    }

    /**
     * Invoked before visiting a node.
     */
    public abstract EClangVisitResult visit(ClangAstNode node);

    /** Returns all findings found so far. */
    public List<Pair<TextRegionLocation, String>> getFindings() {
        return findings;
    }

    /** Uniform path of the source file on which this visitor checks */
    protected final String uniformPath;

    /** Contents of {@link #uniformPath} */
    protected final String fileText;

    /**
     * Adds a finding with the given message at the given
     * {@link TextRegionLocation}.
     */
    protected void reportFinding(TextRegionLocation textRegionLocation, String message) {
        // Duplicates are not filtered; each report adds one entry.
        findings.add(Pair.createPair(textRegionLocation, message));
    }
}
