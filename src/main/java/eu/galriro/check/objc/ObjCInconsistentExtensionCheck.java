/*
 * Reports one finding for the whole file when its extension is missing or not in the expected set
 * for its language. The extension is taken from the uniform path.
 */
package eu.galriro.check.objc;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * 	Checks that Objective-C and Objective-C++ files use the file extensions expected for their language.
 */
@Check(id = "cqse-objc-inconsistent-extension", languages = { ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP },
		groupName = "Naming")
public class ObjCInconsistentExtensionCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE = "%s source files and headers should use file extensions specific to %s: %s";

	// Only the Objective-C set is a configurable option. The Objective-C++ set is fixed.
	@CheckOption(name = "Expected Objective-C File Extensions",
			description = "Extensions that every file containing Objective-C code is expected to have")
	private final Set<String> objcExpectedExtensions = Sets.newHashSet("h", "m");

	private final Set<String> objCppExpectedExtensions = Sets.newHashSet("h", "mm");

	@Override
	public void execute() throws CheckException {

		// Any language other than Objective-C, which here means Objective-C++, falls through to
		// the fixed "h"/"mm" set.
		Set<String> expectedExtensions = (context.getLanguage() == ELanguage.OBJECTIVE_C) ?
			objcExpectedExtensions :
			objCppExpectedExtensions;

		String expectedLanguage = (context.getLanguage() == ELanguage.OBJECTIVE_C) ? "Objective-C" : "Objective-CPP";

		String fileExtension = FileSystemUtils.getFileExtension(context.getUniformPath());

		// A null extension is reported the same way as an unexpected one.
		if (fileExtension == null || !expectedExtensions.contains(fileExtension)) {
			// The language name fills both placeholders. For example, an Objective-C file named
			// foo.c gets "Objective-C source files and headers should use file extensions specific
			// to Objective-C: " followed by the expected extensions joined with ", " in set
			// iteration order.
			buildFinding(String.format(FINDING_MESSAGE, expectedLanguage, expectedLanguage, StringUtils.concat
					(expectedExtensions, ", "))
					, buildLocation().forElement())
					.createAndStore();
		}
	}
}
