package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangAstVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangAstNode;
import eu.galriro.check.util.clang.ClangAstUtils;
import eu.galriro.check.util.clang.EClangCursorKind;
import eu.galriro.check.util.clang.EClangTypeKind;
import eu.galriro.check.util.clang.visitors.EClangVisitResult;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangAstVisitorBase;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Detects usages of the bitwise complement operator <code>~</code> on
 * operands of a signed integer type.
 * </p>
 * <p>
 * Wrapping expressions (unexposed and parenthesized expressions) around the
 * operand are skipped before its type is inspected.
 * </p>
 */

@Check(id = "cqse-bitwise-operator", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C }, parameters = {
				ECheckParameter.CLANG })

public class BitwiseOperatorCheck extends ClangAstVisitorCheckBase {

	@Override
	protected FindingCollectingClangAstVisitorBase createVisitor(String uniformPath,
			String fileText) {
		return new BitwiseOperatorCheckVisitor(uniformPath, fileText);
	}

	/**
	 * Visitor for the traversal of the Abstract Syntax Tree (AST)
	 */
	private static class BitwiseOperatorCheckVisitor
			extends FindingCollectingClangAstVisitorBase {

		/** Signed integer types: `~` must not be applied directly to these */
		private static final Set<EClangTypeKind> SIGNED_INTEGER_TYPES = Set
				.of(EClangTypeKind.INT, EClangTypeKind.SHORT, EClangTypeKind.LONG,
						EClangTypeKind.LONG_LONG, EClangTypeKind.SIGNED_CHAR,
						EClangTypeKind.CHAR_S);

		private BitwiseOperatorCheckVisitor(String uniformPath, String fileText) {
			super(uniformPath, fileText);
		}

		@Override
		public EClangVisitResult visit(ClangAstNode node) {
			// Any node other than a unary operator is only a container here, so RECURSE keeps the
			// search going into its children.
			if (node.getCursorKind() != EClangCursorKind.UNARY_OPERATOR) {
				return EClangVisitResult.RECURSE;
			}

			if (!"~".equals(node.getOperatorSpelling())) {
				return EClangVisitResult.RECURSE;
			}

			// The operand's type is read only after descending through parentheses and unexposed
			// wrappers, because a wrapper node need not carry the type of the operand it encloses.
			ClangAstNode operand = getInnermostExpression(node);

			if (!SIGNED_INTEGER_TYPES.contains(operand.getTypeKind())) {
				return EClangVisitResult.RECURSE;
			}

			Optional<TextRegionLocation> location = ClangAstUtils
					.createTextRegionLocation(node, uniformPath);
			// Without a source location no finding can be reported; CONTINUE still skips the
			// subtree of this operator.
			if (location.isEmpty()) {
				return EClangVisitResult.CONTINUE;
			}

			// The operand may have no name, for example when it is a literal or an expression; the
			// empty string keeps the finding message well formed.
			String operandSpelling = operand.getName() == null ? ""
					: operand.getName();
			reportFinding(location.get(), "Finding: Must not use ~ on signed integer "
					+ StringUtils.truncateWithThreeDots(operandSpelling, 8));

			// CONTINUE rather than RECURSE, so a nested ~ inside an operator that was already
			// flagged does not produce a second finding.
			return EClangVisitResult.CONTINUE;
		}

		/**
		 * Descends through single-child wrapper kinds (UNEXPOSED_EXPR,
		 * PAREN_EXPR) to reach the underlying expression node.
		 */
		private static ClangAstNode getInnermostExpression(ClangAstNode node) {
			ClangAstNode current = node;
			while (true) {
				List<ClangAstNode> children = current.getChildren();
				// Zero or several children means no single wrapped expression exists, so the
				// current node is taken as the operand. For the unary operator itself, that is the
				// operator node.
				if (children.size() != 1) {
					return current;
				}
				ClangAstNode child = children.get(0);
				EClangCursorKind kind = child.getCursorKind();
				if (kind == EClangCursorKind.UNEXPOSED_EXPR
						|| kind == EClangCursorKind.PAREN_EXPR) {
					current = child;
				} else {
					// The first non-wrapper child ends the descent. For ~((x)) the path runs
					// operator, PAREN_EXPR, PAREN_EXPR, and ends at the reference to x.
					return child;
				}
			}
		}
	}

}
