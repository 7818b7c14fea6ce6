package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangAstVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangAstNode;
import eu.galriro.check.util.clang.ClangAstUtils;
import eu.galriro.check.util.clang.EClangCursorKind;
import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.check.util.clang.visitors.EClangVisitResult;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangAstVisitorBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 *
 * <p>
 * This check has the {@code clang} parameter set and depends on the Clang AST.
 * </p>
 * 
 * <p>
 * <i> This check flags assignments where the left operand has a wider essential
 * type (according to {@link EEssentialType#isWiderThan(EEssentialType)}) than
 * the right operand, if the right operand is a composite expression (an
 * expression whose AST subtree contains a binary operator, see
 * {@link #isCompositeExpression}). The check covers both {@code =} binary
 * assignments and function calls where a composite expression is passed as an
 * actual parameter to a formal parameter of a wider essential type.</i>
 * </p>
 * 
 */
@Check(id = "cqse-composite-expression-assignment-type", languages = {
		ELanguage.C }, parameters = {
				ECheckParameter.CLANG })
public class CompositeExpressionAssignmentTypeCheck
		extends ClangAstVisitorCheckBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Calls to compiler builtins report this type spelling; their argument types are not compared
	// against the actual arguments.
	private static final String CLANG_BUILTIN_FN_TYPE = "<builtin fn type>";

	@Override
	protected FindingCollectingClangAstVisitorBase createVisitor(String uniformPath,
			String fileText) {
		return new CompositeExpressionAssignmentTypeCheckVisitor(uniformPath, fileText);
	}

	private static class CompositeExpressionAssignmentTypeCheckVisitor
			extends FindingCollectingClangAstVisitorBase {

		private CompositeExpressionAssignmentTypeCheckVisitor(String uniformPath,
				String fileText) {
			super(uniformPath, fileText);
		}

		@Override
		public EClangVisitResult visit(ClangAstNode node) {
			findAssignmentToWiderType(node);
			findCallWithWiderParameterType(node);
			// Both searches run on every node, and the visitor always recurses, so assignments and
			// calls nested inside other expressions are examined too.
			return EClangVisitResult.RECURSE;
		}

		/**
		 * Looks for function calls where an actual parameter is a composite
		 * expression and the formal parameter type is essentially wider than the
		 * actual parameter.
		 */
		private void findCallWithWiderParameterType(ClangAstNode node) {
			if (node.getCursorKind() != EClangCursorKind.CALL_EXPR) {
				return;
			}

			List<ClangAstNode> children = node.getChildren();
			if (children.isEmpty()) {
				return;
			}

			Optional<ClangAstNode> functionReference = resolveFunctionReference(
					children.get(0));
			// The first child is the callee expression and the remaining children are the actual
			// arguments. For f(a, b), this sublist is [a, b].
			List<ClangAstNode> actualParameters = children.subList(1,
					children.size());
			if (functionReference.isEmpty() || actualParameters.isEmpty()) {
				return;
			}

			ClangAstNode functionNode = functionReference.get();
			// Without a signature there is no list of formal parameter types to compare against.
			if (!functionNode.hasSignature()) {
				return;
			}

			if (CLANG_BUILTIN_FN_TYPE
					.equals(functionNode.getTypeSpelling())) {
				return;
			}

			List<String> formalParameterTypes = functionNode.getArgumentTypes();

			int numFormalParameters = formalParameterTypes.size();
			boolean functionIsVariadic = functionNode.isVariadic();
			if (!checkNumberOfParametersMatch(node, actualParameters, numFormalParameters,
					functionIsVariadic)) {
				return;
			}

			List<Integer> parameterIndicesWithWiderType = getParameterIndicesWithWiderType(
					formalParameterTypes, actualParameters, numFormalParameters,
					functionIsVariadic);
			if (parameterIndicesWithWiderType.isEmpty()) {
				return;
			}

			String message = buildParameterFindingMessage(parameterIndicesWithWiderType);
			Optional<TextRegionLocation> nodeLocation = ClangAstUtils
					.createTextRegionLocation(node, uniformPath);
			nodeLocation.ifPresent(textRegionLocation -> reportFinding(
					textRegionLocation, message));
		}

		/**
		 * Checks whether number of actual and formal parameters match. Functions
		 * without formal parameters never match. If a function is variadic it must
		 * provide at least the formal parameters. If a function is non-variadic,
		 * the number of actual and formal parameters must equal.
		 * 
		 * @return true if the number of parameters match.
		 */
		private boolean checkNumberOfParametersMatch(ClangAstNode node,
				List<ClangAstNode> actualParameters, int numFormalParameters,
				boolean functionIsVariadic) {
			// Zero formal parameters covers f() and also the case where no parameter types are
			// known, so the check cannot pair arguments with types.
			if (numFormalParameters == 0) {
				return false;
			}

			// A variadic call with fewer arguments than named parameters is inconsistent with the
			// AST. It is logged and skipped rather than flagged, because otherwise the indexing in
			// getParameterIndicesWithWiderType would run out of range.
			if (functionIsVariadic && actualParameters.size() < numFormalParameters) {
				String startLine = ClangAstUtils
						.createTextRegionLocation(node, uniformPath)
						.map(location -> String
								.valueOf(location.getRawStartLine()))
						.orElse("?");
				LOGGER.warn(
						"Found inconsistent number of parameters in (variadic) function call in "
								+ uniformPath + ":" + startLine + " " + numFormalParameters
								+ " >" + actualParameters.size());
				return false;
			}

			if (!functionIsVariadic && actualParameters.size() != numFormalParameters) {
				String startLine = ClangAstUtils
						.createTextRegionLocation(node, uniformPath)
						.map(location -> String
								.valueOf(location.getRawStartLine()))
						.orElse("?");
				LOGGER.warn(
						"Found inconsistent number of parameters in function call in "
								+ uniformPath + ":" + startLine + " " + numFormalParameters
								+ " vs " + actualParameters.size());
				return false;
			}
			return true;
		}

		/**
		 * For each actual parameter which is a composite expression
		 * {@link #isCompositeExpression}, and only if the formal parameter type is
		 * essentially wider, the parameter index is added to the resulting list.
		 * 
		 * @param formalParameterTypes
		 *            List of types of formal parameters of the function.
		 * @param actualParameters
		 *            List of AST nodes of the actual parameters.
		 * @param numFormalParameters
		 *            Number of formal parameters.
		 * @param isVariadicFunction
		 *            The function may be variadic.
		 * @return List of indices of actual parameters which are assigned to a wider
		 *         type.
		 */
		private static List<Integer> getParameterIndicesWithWiderType(
				List<String> formalParameterTypes, List<ClangAstNode> actualParameters,
				int numFormalParameters, boolean isVariadicFunction) {
			// The capacity is only a size hint, so a variadic call with more arguments still works
			// because the list grows.
			List<Integer> parameterIndicesWithWiderType = new ArrayList<>(
					numFormalParameters);
			for (int i = 0; i < actualParameters.size(); i++) {
				String formalParameterType;
				// The guard in checkNumberOfParametersMatch ensures this branch is reached only
				// when numFormalParameters is at least 1, so the index numFormalParameters - 1 is
				// valid.
				if (isVariadicFunction && i >= numFormalParameters) {
					// For variadic functions apply type of last formal parameter to all
					// additional actual parameters
					formalParameterType = formalParameterTypes
							.get(numFormalParameters - 1);
				} else {
					formalParameterType = formalParameterTypes.get(i);
				}

				if (isCompositeExpression(actualParameters.get(i))
						&& formalParameterIsEssentiallyWiderThanActualParameter(
								formalParameterType, actualParameters.get(i))) {
					parameterIndicesWithWiderType.add(i);
				}
			}

			return parameterIndicesWithWiderType;
		}

		/**
		 * Tells whether a given formal parameter type is essentially wider than the
		 * essential type of an actual parameter.
		 * 
		 * @param formalParameterCanonicalType
		 *            Canonical type name of formal parameter as provided by Clang.
		 * @param actualParameter
		 *            AST node of actual parameter.
		 * @return true if the formal parameter is essentially wider than the actual
		 *         parameter.
		 */
		private static boolean formalParameterIsEssentiallyWiderThanActualParameter(
				String formalParameterCanonicalType, ClangAstNode actualParameter) {
			Optional<EEssentialType> formalParameterEssentialType = EEssentialType
					.fromClangResolvedTypeName(formalParameterCanonicalType);
			Optional<EEssentialType> actualParameterEssentialType = EEssentialType
					.getEssentialTypeOfNode(actualParameter);

			// If either essential type cannot be determined, the pair is not reported.
			return formalParameterEssentialType.isPresent()
					&& actualParameterEssentialType.isPresent()
					&& formalParameterEssentialType.get()
							.isWiderThan(actualParameterEssentialType.get());
		}

		/** Builds finding message including list of indices of arguments. */
		private static String buildParameterFindingMessage(
				List<Integer> findingIndices) {
			// The indices are 0-based, but the message shows them 1-based. For indices [0, 2], the
			// message ends in "parameters 1, 3".
			return StringUtils.pluralize(
					"Assignment to wider essential parameter type in parameter",
					findingIndices.size()) + " "
					+ findingIndices.stream()
							.map(index -> String.valueOf(index + 1))
							.collect(Collectors.joining(", "));
		}

		/**
		 * Resolve the actual function called in a call node via the first
		 * DECL_REF_EXPR.
		 * 
		 * @param functionCallNameNode
		 *            Example sub tree rooted by UNEXPOSED_EXPR or DECL_REF_EXPR.
		 * @return The resolved function node if present.
		 */
		private static Optional<ClangAstNode> resolveFunctionReference(
				ClangAstNode functionCallNameNode) {
			// Only the first DECL_REF_EXPR in the callee subtree is used. When the callee is
			// reached by a call through a pointer expression with several references, that first
			// one is the one resolved.
			return ClangAstUtils
					.findDescendantsOfKind(functionCallNameNode,
							EClangCursorKind.DECL_REF_EXPR)
					.stream().findFirst();
		}

		/**
		 * Looks for assignment expressions where the assignment targets a node of a
		 * wider essential type <b>and</b> involves a composite expression
		 */
		private void findAssignmentToWiderType(ClangAstNode node) {
			if (node.getCursorKind() != EClangCursorKind.BINARY_OPERATOR
					|| !"=".equals(node.getOperatorSpelling())) {
				return;
			}
			List<ClangAstNode> children = node.getChildren();

			// An "=" binary operator is expected to have exactly two children: the left side at
			// index 0 and the right side at index 1.
			ClangAstNode rightHandSide = children.get(1);
			// The right side is tested first, because that test does not need the essential types
			// of either side.
			if (!isCompositeExpression(rightHandSide)) {
				return;
			}

			ClangAstNode leftHandSide = children.get(0);

			Optional<EEssentialType> leftHandSideEssentialType = EEssentialType
					.getEssentialTypeOfNode(leftHandSide);
			Optional<EEssentialType> rightHandSideEssentialType = EEssentialType
					.getEssentialTypeOfNode(rightHandSide);
			if (leftHandSideEssentialType.isPresent()
					&& rightHandSideEssentialType.isPresent()
					&& leftHandSideEssentialType.get()
							.isWiderThan(rightHandSideEssentialType.get())) {

				Optional<TextRegionLocation> nodeLocation = ClangAstUtils
						.createTextRegionLocation(node, uniformPath);
				Optional<String> nameOrExpression = ClangAstUtils
						.getCompleteNodeText(leftHandSide, fileText);

				// The finding is dropped if the location or the text of the left side cannot be
				// determined. Only the first 8 characters of that text appear in the message.
				if (nodeLocation.isPresent() && nameOrExpression.isPresent()) {
					reportFinding(nodeLocation.get(),
							"Assignment to wider essential type "
									+ StringUtils.truncateWithThreeDots(
											nameOrExpression.get(), 8));
				}
			}
		}

		/** Checks whether an AST subtree contains a binary operator */
		private static boolean isCompositeExpression(ClangAstNode node) {
			if (node.getCursorKind() == EClangCursorKind.BINARY_OPERATOR) {
				return true;
			}
			// Any binary operator anywhere in the subtree counts, including one nested deep inside
			// a call argument or a cast.
			return !ClangAstUtils
					.findDescendantsOfKind(node, EClangCursorKind.BINARY_OPERATOR)
					.isEmpty();
		}

	}

}
