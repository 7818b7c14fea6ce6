package com.melnevo.index.configuration.tools;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * This class is the base class for any JavaScript Linters depending only on the NodeJs executable.
 */
public abstract class NodeJsLinterConfiguration extends ToolConfigurationBase {

    /**
     * Creates an instance.
     *
     * @param tool the analysis tool.
     * @param categoryName the category name.
     * @param descriptionsPath the path to the check descriptions.
     * @param mappingsFile the path to the file containing the tab-separated list of checks to be activated.
     * @param optionsFile the path to the file containing the tab-separated list of check options, may be null.
     */
    protected NodeJsLinterConfiguration(EAnalysisTool tool, String categoryName, String descriptionsPath,
            String mappingsFile, @Nullable String optionsFile)
            throws ProjectConfigurationException {
        // The trailing empty string is passed the same way by every NodeJs linter built on this
        // base.
        super(tool, categoryName, descriptionsPath, mappingsFile, optionsFile, "");
    }

    /** Verifies the path to the NodeJs executable */
    protected static void checkNodeJsAvailable() throws ProjectConfigurationException {
    
        // A working node prints its version, such as "v18.0.0", and exits with 0; any other output
        // or exit code counts as unavailable.
        Predicate<ProcessUtils.ExecutionResult> availabilityPredicate =
                result -> result.getReturnCode() == 0 && result.getStdout().startsWith("v");
        // No configured path is given, so the executable "node" has to be found on its own.
        AnalysisToolsConfigurationUtils.checkProgramAvailability(
                "node",
                null,
                availabilityPredicate,
                false, false);
    }
}
