/*
 * Checks that the registry's check infos name exactly the classes the class index finds annotated
 * with Check, each with a non-blank description, and that four known checks are among them.
 */
package eu.galriro.check.framework.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.atteo.classindex.ClassIndex;
import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckInfo;

/** Tests {@link CheckRegistry}. */
class CheckRegistryTest {

	/** Every check class of the build is registered, with a description. */
	@Test
	void listsEveryCheckWithDescription() {
		// Both sets are sorted sets, so they compare equal whatever order each source yields, and
		// a class listed twice counts once.
		Set<String> checkClasses = new TreeSet<>();
		ClassIndex.getAnnotated(Check.class).forEach(checkClass -> checkClasses.add(checkClass.getName()));
		Set<String> registered = new TreeSet<>();
		for (CheckInfo info : CheckRegistry.getInstance().getChecksInfos()) {
			registered.add(info.getCheckClassName());
			assertFalse(info.getDescription().isBlank(), info.getId());
		}
		// Fails both for an annotated class the registry lacks and for a registered class the
		// index does not list.
		assertEquals(checkClasses, registered);
		// Without this, both sets being empty would still pass the equality above.
		assertTrue(registered.containsAll(Set.of("eu.galriro.check.general.ForbiddenLiteralsCheck",
				"eu.galriro.check.java.HardCodedCredentialsShouldNotBeUsedCheck",
				"eu.galriro.check.abap.EmptyAbapCatchBlockCheck", "eu.galriro.check.matlab.MatlabUnusedVariableCheck")));
	}
}
