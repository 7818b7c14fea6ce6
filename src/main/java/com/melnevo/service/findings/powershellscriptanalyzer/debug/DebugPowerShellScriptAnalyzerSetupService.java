/*
 * Rebuilds on disk, for debugging, the environment in which PowerShellScriptAnalyzer would analyze
 * one file at one commit, through an endpoint limited to administrative permission. The request
 * method finds the file's token element in the content index and derives its code scope name. It
 * then prepares the target directory and reads the project's PowerShellScriptAnalyzerSynchronizer
 * trigger through determineTriggerProperties. Next it resolves the "checks" and "check-options"
 * values that apply to that scope. Finally it passes the file, directory and settings to the
 * runner, which writes the setup there.
 */
package com.melnevo.service.findings.powershellscriptanalyzer.debug;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerRunner;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerSynchronizer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.SetupVerificationServiceUtils;
import com.melnevo.service.findings.clangtidy.ToolSetupDebugServiceUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Reads the PowerShellScriptAnalyzer trigger for the given project, prepares the given file to PowerShellScriptAnalyzer
 * using the provided directory as produced with {@link PowerShellScriptAnalyzerRunner#prepareAndRunPowerShellScriptAnalyzer}.
 * <p>
 * Intended for debugging purposes only. Each call of this with a fixed target directory will delete all files from that
 * directory to setup the PowerShellScriptAnalyzer environment there.
 */
@Path("api/projects/{project}/powershell-script-analyzer/debug/execution-setup")
public class DebugPowerShellScriptAnalyzerSetupService extends ApiBase {

	/** Service parameter specifying the name of the directory to prepare. */
	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";
	/**
	 * Built only from string literals, so it is a compile-time constant and can be used as the
	 * value of the Parameter annotation below.
	 */
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION = "The directory in which the service will store the execution environment."
			+ " All current files in the directory will be deleted."
			+ " The service requires admin permission since this can be abused.";

	/** Prepares PowerShellScriptAnalyzer execution environments in the directories provided to this service. */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Stores a PowerShellScriptAnalyzer execution setup for the given uniform path in the given directory."
			+ " The stored .txt file contains the exact command we execute to run PowerShellScriptAnalyzer.", description = "Stores a PowerShellScriptAnalyzer execution setup for the given uniform path in the given directory.", tags = "Source Code")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storePowerShellScriptAnalyzerExecutionSetup(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException, SolmeRioException {

		// The history option is derived from the requested commit descriptor, so the lookup sees
		// the file as it is at that commit.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				determineHistoryOptionExact(commit));
		TokenElementInfo subjectElement = contentIndex.getTokenElement(uniformPath);
		// A missing path fails here, before setupCleanTargetDir runs, so a wrong path or commit
		// leaves the existing contents of the target directory untouched.
		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}

		// The code scope name selects which scope-specific value of each code-scope-aware trigger
		// parameter applies to this file.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);
		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);
		// This throws IllegalArgumentException when the project has no synchronizer trigger, but
		// that happens after the target directory has already been prepared.
		TriggerDescription.Parameters<String> triggerParameters = determineTriggerProperties().getTriggerParameters();
		// The keys "check-options" and "checks" must match those asserted in
		// determineTriggerProperties; renaming one without the other breaks the check.
		CodeScopeAware<PairList<String, String>> checkOptions = ToolSetupDebugServiceUtils.loadCodeScopeAwarePairListParameter(
				triggerParameters, "check-options", codeScopeName);
		CodeScopeAware<List<String>> selectedChecks = ToolSetupDebugServiceUtils.loadCodeScopeAwareListParameter(
				triggerParameters, "checks", codeScopeName);
		// The options are converted per code scope from a list of pairs to a map, which is the
		// form the runner's constructor takes.
		PowerShellScriptAnalyzerRunner runner = new PowerShellScriptAnalyzerRunner(
				checkOptions.map(PairList::toMap));
		// A one-element list limits the setup to the requested file, and the directory is wrapped
		// as a CanonicalFile for the runner.
		runner.prepareAndRunPowerShellScriptAnalyzer(Collections.singletonList(subjectElement),
				new CanonicalFile(targetDir), selectedChecks, true);
		// The message repeats the path exactly as the caller supplied it, not the resolved File
		// returned by setupCleanTargetDir.
		return "Prepared the setup in " + directoryPath
				+ ". Execute the command stored in the .txt file to run the setup.";
	}

	/**
	 * Determines the PowerShellScriptAnalyzer trigger of the project.
	 *
	 * @throws IllegalArgumentException when no such trigger is defined.
	 */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		// The trigger is identified by the change-processor id of the synchronizer class; the null
		// argument is the second argument to openProjectIndex for the trigger index.
		TriggerDescription powerShellScriptAnalyzerTriggerDescriptor = openProjectIndex(TriggerIndex.class, null)
				.getTrigger(TriggerId.ofChangeProcessor(PowerShellScriptAnalyzerSynchronizer.class))
				.orElseThrow(() -> new IllegalArgumentException("Did not find a"
						+ " PowerShellScriptAnalyzerSynchronizer to determine enabled checks and options."));
		// This fails early if either parameter key is missing from the trigger, instead of letting
		// the later loads for that key fail.
		CCSMAssert.isTrue(powerShellScriptAnalyzerTriggerDescriptor.getTriggerParameters().getParameterKeys()
						.containsAll(Arrays.asList("checks", "check-options")),
				"Options of PowerShellScriptAnalyzerSynchronizer have been renamed.");

		return powerShellScriptAnalyzerTriggerDescriptor;
	}

}
