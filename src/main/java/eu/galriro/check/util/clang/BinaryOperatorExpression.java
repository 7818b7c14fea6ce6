package eu.galriro.check.util.clang;

import com.google.common.base.Preconditions;

import eu.galriro.check.util.clang.misra.EEssentialType;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents Clang AST binary operator expressions.
 * A binary operator expression is of the form <code>LHS OPERATOR RHS</code>.
 * The node of a binary operator expression in the Clang AST is of kind {@link EClangCursorKind#BINARY_OPERATOR}.
 *
 * <p><b>Example:</b></p>
 * <pre><code>1 + 2</code></pre>
 *
 * <p>In this example,</p>
 * <ul>
 *   <li><code>LHS</code> is <code>1</code>.</li>
 *   <li><code>OPERATOR</code> is <code>+</code>.</li>
 *   <li><code>RHS</code> is <code>2</code>.</li>
 * </ul>
 *
 *
 * <p>This class also represents compound assignments, which Clang reports as kind
 * {@link EClangCursorKind#COMPOUND_ASSIGN_OPERATOR}.
 */
public class BinaryOperatorExpression {

	private static final Logger LOGGER = LogManager.getLogger();

	public final ClangAstNode binaryExpressionNode;
	public final EEssentialType leftHandOperandEssentialType;
	public final EEssentialType rightHandOperandEssentialType;
	public final String operator;

	/**
	 * Instances are built only through createFromNode, which checks the node kind and the operand
	 * types.
	 */
	private BinaryOperatorExpression(ClangAstNode binaryExpressionNode, EEssentialType leftHandOperandEssentialType,
			EEssentialType rightHandOperandEssentialType, String operator) {
		this.binaryExpressionNode = binaryExpressionNode;
		this.leftHandOperandEssentialType = leftHandOperandEssentialType;
		this.rightHandOperandEssentialType = rightHandOperandEssentialType;
		this.operator = operator;
	}

	/**
	 * Creates an instance of a {@link BinaryOperatorExpression} using the given Clang AST node.
	 * The node is assumed to be of kind {@link EClangCursorKind#BINARY_OPERATOR} or
	 * {@link EClangCursorKind#COMPOUND_ASSIGN_OPERATOR}; an assertion fails otherwise.
	 * Returns an empty optional if the node is not from the main file or the essential types of the operands
	 * cannot be determined.
	 */
	public static Optional<BinaryOperatorExpression> createFromNode(ClangAstNode node, String fileText) {
		CCSMAssert.isTrue(ClangAstUtils.isBinaryOperatorOrCompoundAssignment(node),
				"Node must be of kind BinaryOperator or CompoundAssignOperator to use this method. It was "
						+ node.getKindName() + " instead.");

		List<ClangAstNode> operands = node.getChildren();
		// A binary operator node is expected to have exactly the left and right operand as
		// children; any other count throws IllegalStateException.
		Preconditions.checkState(operands.size() == 2, "Expected exactly two operands for binary operator.");

		// The node text is only used for the log message below, but a node outside the main file
		// returns empty here before the operand types are looked up.
		Optional<String> completeNodeText = ClangAstUtils.getCompleteNodeText(node, fileText);
		if (completeNodeText.isEmpty()) {
			return Optional.empty();
		}

		Optional<EEssentialType> leftHandOperandEssentialType = EEssentialType.getEssentialTypeOfNode(operands.get(0));
		Optional<EEssentialType> rightHandOperandEssentialType = EEssentialType.getEssentialTypeOfNode(operands.get(1));
		// Both operand types must be known; a single unknown operand makes the whole expression
		// unusable.
		if (leftHandOperandEssentialType.isEmpty() || rightHandOperandEssentialType.isEmpty()) {
			LOGGER.warn("Unable to determine essential type for operands in binary operator: {} (left={}, right={})",
					completeNodeText.get(), leftHandOperandEssentialType, rightHandOperandEssentialType);
			return Optional.empty();
		}

		return Optional.of(new BinaryOperatorExpression(
				node,
				leftHandOperandEssentialType.get(),
				rightHandOperandEssentialType.get(),
				node.getOperatorSpelling()));
	}
}
