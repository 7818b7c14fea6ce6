/*
 * Reports every disabled JUnit test that DisabledJunitCheckUtils finds in the syntax tree, placing
 * each finding on the first line of the disabled entity.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

@Check(id = "cqse-ignored-junit-test", languages = ELanguage.JAVA,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class IgnoredJUnitTestCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {

		List<DisabledJunitCheckUtils.DisabledJUnitCheck> disabledTests = DisabledJunitCheckUtils.findDisabledJunitTests(
				context.getAbstractSyntaxTree(getCodeViewOption()));

		for (DisabledJunitCheckUtils.DisabledJUnitCheck disabledCheck : disabledTests) {
			// A null rationale gives the plain message. Otherwise the disable message is quoted
			// inside the finding text, so each disabled test is still reported exactly once.
			if (disabledCheck.rationale() == null) {
				buildFinding("Avoid disabled JUnit tests",
						buildLocation().forEntityFirstLine(disabledCheck.entity())).createAndStore();
			} else {
				buildFinding("Avoid disabled JUnit tests (Disable message is: `" +
						disabledCheck.rationale() + "`)",
						buildLocation().forEntityFirstLine(disabledCheck.entity())).createAndStore();
			}
		}
	}
}
