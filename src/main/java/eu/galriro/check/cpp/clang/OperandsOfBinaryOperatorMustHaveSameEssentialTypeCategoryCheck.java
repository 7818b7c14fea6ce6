package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangAstVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.BinaryOperatorExpression;
import eu.galriro.check.util.clang.ClangAstNode;
import eu.galriro.check.util.clang.ClangAstUtils;
import eu.galriro.check.util.clang.misra.EEssentialTypeCategory;
import eu.galriro.check.util.clang.visitors.EClangVisitResult;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangAstVisitorBase;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Detects occurrences of arithmetic binary operator expressions where the
 * operand objects are of different essential type categories.
 * </p>
 * <p>
 * <i> The check performs strict matching on essential type categories.
 * Exceptions are granted for the <b>enum</b> category and for combining the
 * <b>character</b> category with the <b>signed</b> or <b>unsigned</b>
 * categories in additions and subtractions. Additionally, we exclude the
 * assignment, shift and logical operators (<code>=, &lt;&lt;, &gt;&gt;, &amp;&amp;, ||</code>).</i>
 * </p>
 */
@Check( id = "cqse-operands-of-binary-operator-must-have-same-essential-type-category", 
		languages = ELanguage.C, 
		parameters = ECheckParameter.CLANG)
public class OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheck
	extends ClangAstVisitorCheckBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Assignment, shifts and logical operators are excluded here. Compound assignments such as +=
	 * still reach the category comparison.
	 */
	private static final Set<String> EXCLUDED_BINARY_OPERATORS = CollectionUtils.asUnmodifiableHashSet("=", "<<",
			">>", "&&", "||");

	@Override
	protected OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor createVisitor(String uniformPath,
			String fileText) {
		return new OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor(uniformPath, fileText);
	}

	private static class OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor
		extends FindingCollectingClangAstVisitorBase {

		private OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor(String uniformPath,
				String fileText) {
			super(uniformPath, fileText);
		}

		@Override
		public EClangVisitResult visit(ClangAstNode node) {
			// Compound assignments are included, so that += and -= take part in the checks below.
			if (!ClangAstUtils.isBinaryOperatorOrCompoundAssignment(node)) {
				return EClangVisitResult.RECURSE;
			}

			Optional<BinaryOperatorExpression> binaryOperatorExpression = BinaryOperatorExpression
					.createFromNode(node, fileText);
			// If no binary expression with essential types can be built, nothing is compared.
			// Recursion still goes on to inspect the operands.
			if (binaryOperatorExpression.isEmpty()) {
				return EClangVisitResult.RECURSE;
			}

			return visitBinaryOperatorExpression(binaryOperatorExpression.get());
		}

		private EClangVisitResult visitBinaryOperatorExpression(BinaryOperatorExpression binaryOperatorExpression) {
			// An excluded operator produces no finding itself, but its operands are still visited
			// by recursion.
			if (EXCLUDED_BINARY_OPERATORS.contains(binaryOperatorExpression.operator)) {
				return EClangVisitResult.RECURSE;
			}
			
			EEssentialTypeCategory leftHandOperandCategory = binaryOperatorExpression.leftHandOperandEssentialType
					.getCategory();
			EEssentialTypeCategory rightHandOperandCategory = binaryOperatorExpression.rightHandOperandEssentialType
					.getCategory();

			if (!isMatchingEssentialTypeCategory(binaryOperatorExpression.operator, leftHandOperandCategory,
					rightHandOperandCategory)) {
				createFinding(binaryOperatorExpression.binaryExpressionNode, leftHandOperandCategory, rightHandOperandCategory);
				// After a finding, the subtree is not visited, so no further findings are reported
				// from inside the flagged expression.
				return EClangVisitResult.CONTINUE;
			}

			return EClangVisitResult.RECURSE;
		}

		/**
		 * Checks whether the two essential type categories match. The following
		 * exceptions are also treated as matching:
		 * <ul>
		 * <li>at least one operand is of the enum category</li>
		 * <li>addition of a character and a signed/unsigned operand (in either
		 * order)</li>
		 * <li>subtraction of a signed/unsigned operand from a character
		 * operand</li>
		 * </ul>
		 * 
		 * @return true if the two {@link EEssentialTypeCategory} match.
		 */
		private static boolean isMatchingEssentialTypeCategory(String operator,
				EEssentialTypeCategory leftHandOperandCategory, EEssentialTypeCategory rightHandOperandCategory) {
			// Basic matching
			if (leftHandOperandCategory == rightHandOperandCategory) {
				return true;
			}
			// Enum classification exception
			if (isEnumCategory(leftHandOperandCategory) || isEnumCategory(rightHandOperandCategory)) {
				// When either operand has the enum category, the pair is accepted whatever the
				// other category is.
				return true;
			}

			// MISRA exceptions for addition and subtraction
			return isMisraExceptionCaseAddition(operator, leftHandOperandCategory, rightHandOperandCategory)
					|| isMisraExceptionCaseSubtraction(operator, leftHandOperandCategory, rightHandOperandCategory);

		}

		private static boolean isEnumCategory(EEssentialTypeCategory operandCategory) {
			return operandCategory == EEssentialTypeCategory.ENUM;

		}

		private static boolean isMisraExceptionCaseAddition(String operator, EEssentialTypeCategory firstOperandCategory,
				EEssentialTypeCategory secondOperandCategory) {
			if (!"+".equals(operator) && !"+=".equals(operator)) {
				return false;
			}

			// Addition is symmetric, so both orders are accepted. Both 'c' + 1 and 1 + 'c' match.
			return areCharacterAndSignedOrUnsignedCategory(firstOperandCategory, secondOperandCategory)
					|| areCharacterAndSignedOrUnsignedCategory(secondOperandCategory, firstOperandCategory);
		}

		private static boolean isMisraExceptionCaseSubtraction(String operator,
				EEssentialTypeCategory firstOperandCategory, EEssentialTypeCategory secondOperandCategory) {
			if (!"-".equals(operator) && !"-=".equals(operator)) {
				return false;
			}

			// Only the order character minus integer is accepted. For example, 'c' - 1 matches,
			// while 1 - 'c' is reported.
			return areCharacterAndSignedOrUnsignedCategory(firstOperandCategory, secondOperandCategory);
		}

		private static boolean areCharacterAndSignedOrUnsignedCategory(EEssentialTypeCategory characterCategory,
				EEssentialTypeCategory signedOrUnsignedCategory) {
			return characterCategory == EEssentialTypeCategory.CHARACTER
					&& (signedOrUnsignedCategory == EEssentialTypeCategory.SIGNED
							|| signedOrUnsignedCategory == EEssentialTypeCategory.UNSIGNED);
		}

		private void createFinding(ClangAstNode node, EEssentialTypeCategory firstOperandCategory,
				EEssentialTypeCategory secondOperandCategory) {
			Optional<TextRegionLocation> textRegionLocation = ClangAstUtils.createTextRegionLocation(node, uniformPath);
			Optional<String> completeNodeText = ClangAstUtils.getCompleteNodeText(node, fileText);

			// Both the location and the expression text are needed for the message. If either is
			// missing, an error is logged and nothing is reported.
			if (textRegionLocation.isEmpty() || completeNodeText.isEmpty()) {
				LOGGER.error("Unable to determine text region location " + textRegionLocation + " or expression text "
						+ completeNodeText + " in file " + uniformPath);
				return;
			}

			String truncatedNodeText = StringUtils.truncateWithThreeDots(completeNodeText.get(), 20);
			reportFinding(textRegionLocation.get(), "Operands in binary arithmetic expression `" + truncatedNodeText
					+ "` have different essential type categories _" + firstOperandCategory.readableName + "_ and _"
					+ secondOperandCategory.readableName + "_");
		}
	}
}
