package eu.galriro.check.util.clang;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Small utility collection for common operations on the Clang AST.
 */
public final class ClangAstUtils {

	/** The languages that can be scanned with clang. */
	public static final Set<ELanguage> CLANG_ENABLED_LANGUAGES = EnumSet.of(
			ELanguage.CPP,
			ELanguage.CPP_MS_CLI,
			ELanguage.C,
			ELanguage.OBJECTIVE_C
	);

	/** Returns all descendants of a certain node, which match the specified kind. */
	public static List<ClangAstNode> findDescendantsOfKind(ClangAstNode node, EClangCursorKind kind) {
		List<ClangAstNode> matches = new ArrayList<>();
		// The walk is breadth-first and starts at the children, so the given node itself is never
		// part of the result even if it matches.
		Deque<ClangAstNode> worklist = new ArrayDeque<>(node.getChildren());

		while (!worklist.isEmpty()) {
			ClangAstNode current = worklist.poll();
			if (current.getCursorKind() == kind) {
				matches.add(current);
			}
			worklist.addAll(current.getChildren());
		}

		return matches;
	}

	/** Extracts a text region location from a node. */
	public static Optional<TextRegionLocation> createTextRegionLocation(ClangAstNode node, String uniformPath) {
		if (!node.isFromMainFile()) {
			return Optional.empty();
		}
		return Optional.of(new TextRegionLocation(
				uniformPath,
				node.getStartOffset(),
				node.getEndOffset(),
				node.getStartLine(),
				node.getEndLine()
		));
	}

	/**
	 * Returns the text that the node covers.
	 * This may include comments, since the end offset given by clang is the start of the next token.
	 * Result has all line breaks removed to enable simpler string comparison.
	 */
	public static Optional<String> getCompleteNodeText(ClangAstNode node, String mainFileContent) {
		if (!node.isFromMainFile()) {
			return Optional.empty();
		}

		// The offsets are assumed to lie within mainFileContent; out-of-range offsets throw
		// StringIndexOutOfBoundsException.
		String textAtLocation = mainFileContent.substring(node.getStartOffset(), node.getEndOffset());
		return Optional.of(StringUtils.replaceLineBreaks(textAtLocation, ""));
	}

	/**
	 * Returns the corresponding Clang AST node for a given solmerio token.
	 * This method expects that clang and solmerio operate on the same file, i.e. that no preprocessing is used.
	 * @param token The token.
	 * @param clangAst The Clang AST to search for the node.
	 * @return The clang AST node matching the given token or an empty optional, if there is no such node.
	 */
	public static Optional<ClangAstNode> getNodeForToken(IToken token, ClangAst clangAst) {
		int inclusiveStartOffset = token.getOffset();
		// Token end offsets are inclusive while clang's are exclusive. For example, a token at 10
		// to 12 matches a node with offsets 10 to 13.
		int exclusiveEndOffset = token.getEndOffset() + 1;

		// The search is linear over all nodes and returns the first node whose span matches
		// exactly; a token that covers only part of a node finds nothing.
		for (ClangAstNode node : clangAst.getNodes()) {
			// only nodes of the main file can correspond to a token of the analyzed file
			if (!node.isFromMainFile()) {
				continue;
			}
			if (node.getStartOffset() == inclusiveStartOffset && node.getEndOffset() == exclusiveEndOffset) {
				return Optional.of(node);
			}
		}

		return Optional.empty();
	}

	/** Returns whether the given node is of kind {@link EClangCursorKind#BINARY_OPERATOR} or {@link EClangCursorKind#COMPOUND_ASSIGN_OPERATOR}. */
	public static boolean isBinaryOperatorOrCompoundAssignment(ClangAstNode node) {
		EClangCursorKind kind = node.getCursorKind();
		return kind == EClangCursorKind.BINARY_OPERATOR || kind == EClangCursorKind.COMPOUND_ASSIGN_OPERATOR;
	}

	/** Private constructor. */
	private ClangAstUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
