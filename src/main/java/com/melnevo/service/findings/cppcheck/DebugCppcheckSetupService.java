/*
 * Builds, for one source file at a given commit, a runnable cppcheck setup in a directory the
 * caller names, and returns a message that points at the generated command file. The endpoint
 * finds the file in the content index, derives its code scope, prepares the target directory and
 * opens the commit-bound indexes used for include resolution and preprocessor inputs. Checks, the
 * C regex and extra arguments are read from the project's cppcheck trigger and reduced at once to
 * plain values for this one scope. An integer query parameter picks premium or open-source
 * cppcheck. Everything is packed into a single analysis input for the static runner.
 */
package com.melnevo.service.findings.cppcheck;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.cppcheck.CppcheckAnalysisInput;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.SetupVerificationServiceUtils;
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
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores a cppcheck execution setup for the given uniform path in the given directory. The file
 * CppcheckCommand.txt contains the exact command we execute to run cppcheck.
 * <p>
 * This service expects parameters in the form of query parameters (e.g., ".../cppcheck-execution-setup/path?t=[current
 * commit]&targetDir=[directory]").
 */
@Path("api/projects/{project}/debug/cppcheck-execution-setup")
public class DebugCppcheckSetupService extends ApiBase {

	/**
	 * The same constant names the query parameter and documents it, so the two cannot drift apart.
	 */
	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION =
			"The directory in which the service will store the execution environment. All current files in the " +
					"directory will be deleted. The service requires admin permission since this can be abused.";
	/**
	 * Names the optional integer query parameter that chooses between premium and open-source
	 * cppcheck; its values are mapped in the switch below.
	 */
	private static final String PREMIUM_PARAM_NAME = "generateForCppCheckPremium";
	private static final String PREMIUM_PARAM_DESCRIPTION =
			"Whether we should generate a setup for cppcheck premium. If not specified, we will use the default " +
					"setting of the Melnevo instance. Values: 0-use default setting; 1-use cppcheck premium, " +
					"2-use open-source cppcheck.";

	/**
	 * Requires the administrative global permission because the caller picks a directory on the
	 * server that the service prepares and writes into.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Stores a cppcheck execution setup for the given uniform path in the given directory. The " +
			"file CppcheckCommand.txt contains the exact command we execute to run cppcheck.", description = "Stores a cppcheck execution setup for the given uniform path in the given " + "directory.", tags = "Source Code")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath,
									  @QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(
											  description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
									  @QueryParam("t") @Parameter(
											  description = "This parameter can be used to pass a timestamp giving " +
													  "the time (in milliseconds since 1970) for which the data " +
													  "should be provided. This can optionally be prefixed by the " +
													  "name of the branch, followed by a colon.")
									  UnresolvedCommitDescriptor commit,
									  @QueryParam(PREMIUM_PARAM_NAME) @Parameter(
											  description = PREMIUM_PARAM_DESCRIPTION, required = false)
									  int generateForCppcheckPremium)
			throws StorageException, IOException, TypeConversionException {
		// The content index is opened for the requested commit, and the cache is limited to this
		// one path, so only the requested file is fetched.
		TokenElementIndexCache contentIndexCache = new TokenElementIndexCache(openProjectIndex(TokenElementIndex.class,
				"content", determineHistoryOption(commit)),
				Collections.singletonList(uniformPath));
		TokenElementInfo subjectElement = contentIndexCache.getTokenElementInfo(uniformPath);
		// A null element means the path is not known at that commit; the request fails before the
		// target directory is touched.
		if (subjectElement == null) {
			throw new IllegalArgumentException(
					"Could not find file " + uniformPath + " in commit " + commit);
		}
		// The code scope selects which per-scope trigger values and global include arguments apply
		// to this file.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);

		// The parameter description states that the directory's current files are deleted, so the
		// runner writes into a prepared directory.
		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);

		// The remaining commit-bound indexes use the same commit as the content lookup, which
		// keeps file content, compile commands and path lookups consistent.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		CompileCommandIndex compileCommandIndex = openProjectIndex(CompileCommandIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		// The meta index is opened without a history option and, with the global system include
		// cache, backs the system include lookup.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex =
				openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup =
				SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		FileIncludeLookup fileIncludeLookup =
				new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		// Checks, the C regex and additional arguments are read from the project's CppcheckSynchronizer trigger, per
		// code scope as the configuration sets them.
		TriggerDescription.Parameters<String> triggerParameters = determineTriggerProperties().getTriggerParameters();
		// Unlike the per-scope objects in the clang-tidy variant, these values are resolved for
		// this file's scope right away; an unset parameter or scope gives an empty list or an
		// empty string.
		List<String> selectedChecks = extractSelectedChecks(triggerParameters, codeScopeName);
		String enabledChecksForCRegex = extractCodeScopeAwareString(triggerParameters, "enabled-checks-for-c-regex",
				codeScopeName);
		String additionalArguments = extractCodeScopeAwareString(triggerParameters, "additional-cppcheck-arguments",
				codeScopeName);

		// The include handler resolves includes through the commit-bound content, compile command
		// and lookup indexes, using the service's lock provider.
		CppIncludeHandler includeHandler =
				new CppIncludeHandler(basicContentIndex, compileCommandIndex, fileIncludeLookup,
						serviceInfo.getLockProvider());

		// Global include directory arguments are computed only for this file's code scope.
		CodeScopeAware<List<String>> globalCompilerArguments =
				CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(openProjectIndex(MetaIndex.class, null),
						Collections.singleton(codeScopeName), true);

		// For example, an omitted parameter makes JAX-RS inject 0 into the primitive int, so the
		// licensing feature toggle decides; 1 forces premium; 2, a negative number or any other
		// value selects open-source cppcheck.
		boolean useCppcheckPremium = switch (generateForCppcheckPremium) {
			case 0 -> EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
			case 1 -> true;
			default -> false;
		};

		// The content index is opened again for the same commit, here as the token element source
		// for the translation unit inputs.
		Map<String, CppTranslationUnitInputs> translationUnitInputs = CppTranslationUnitInputs
				.loadForBasicTokenElements(Collections.singletonList(subjectElement),
						openProjectIndex(CppCodeScopePreprocessorInputsIndex.class, historyAccessOption),
						openProjectIndex(CppPathDependentProfileDefinesIndex.class, historyAccessOption),
						openProjectIndex(TokenElementIndex.class, "content", historyAccessOption),
						compileCommandIndex);
		// An empty map means no preprocessor inputs are known, so cppcheck would not analyze the
		// file; rejecting here avoids writing a setup that checks nothing.
		if (translationUnitInputs.isEmpty()) {
			throw new IllegalArgumentException("No preprocessor inputs are known for " + uniformPath
					+ ", so cppcheck would not analyze it.");
		}

		// The premium choice is passed twice: once to pick the check mappings and once to the
		// runner. Both must agree so the generated command matches the check set. The dry run of
		// a single file gives a setup whose command is listed in check0/CppcheckCommand.txt.
		CppcheckAnalysisInput input = new CppcheckAnalysisInput(new CanonicalFile(targetDir),
				Collections.singletonList(subjectElement), translationUnitInputs,
				CodeScopeAware.from(codeScopeName,
						CppcheckSynchronizer.loadCheckMappingsForEnabledChecks(selectedChecks, useCppcheckPremium)),
				CodeScopeAware.from(codeScopeName, enabledChecksForCRegex),
				CodeScopeAware.from(codeScopeName, additionalArguments), globalCompilerArguments, useCppcheckPremium);
		// The static runner receives the whole packed input; the flags that follow are the same
		// across every call made from this service.
		CppcheckRunner.prepareAndRunCppcheck(input, true, includeHandler, false);

		// The file name comes from the runner's constant, so the message matches the file the
		// runner writes under check0.
		return "Prepared the setup in " + directoryPath + ". " +
				"Execute the command listed in check0/" + CppcheckRunner.COMMAND_TXT_FILE_NAME + " to run the setup.";
	}

	/**
	 * Loads a code scope aware string parameter of the trigger for the given code scope (empty if not set).
	 */
	private static String extractCodeScopeAwareString(TriggerDescription.Parameters<String> triggerParameters,
			String parameterName, CodeScopeName codeScopeName) throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(parameterName);
		// An absent parameter gives the empty string, so, for example, no additional cppcheck
		// arguments are added.
		if (parameter.isEmpty()) {
			return "";
		}
		// The anonymous TypeReference keeps the generic type at runtime for the conversion; a
		// malformed value raises TypeConversionException.
		CodeScopeAware<String> value = parameter.get().as(new TypeReference<CodeScopeAware<String>>() {
		});
		// A null value for this scope also falls back to the empty string. Callers therefore never
		// receive null.
		return Optional.ofNullable(value.getValue(codeScopeName)).orElse("");
	}

	/**
	 * Loads the selected checks of the code scope from the given trigger parameters.
	 */
	private static List<String> extractSelectedChecks(TriggerDescription.Parameters<String> triggerParameters,
			CodeScopeName codeScopeName) throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter("checks");
		// With no checks parameter the result is an empty list, which is then passed on to
		// loadCheckMappingsForEnabledChecks.
		if (parameter.isEmpty()) {
			return Collections.emptyList();
		}
		CodeScopeAware<List<String>> checks = parameter.get().as(new TypeReference<CodeScopeAware<List<String>>>() {
		});
		// When the parameter exists but holds no list for this scope, the null is replaced by an
		// empty list.
		return Optional.ofNullable(checks.getValue(codeScopeName)).orElse(Collections.emptyList());
	}

	/**
	 * Determines the trigger descriptor defining the parameters to be used
	 */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		// The lookup key is the synchronizer's class (the trigger exists once per project).
		TriggerDescription cppcheckTriggerDescriptor = openProjectIndex(TriggerIndex.class, null).getTrigger(
				TriggerId.of(CppcheckSynchronizer.class, null)).orElse(null);
		// getTrigger yields an Optional that is unwrapped to null here, so a project without the
		// trigger gets a readable message.
		if (cppcheckTriggerDescriptor == null) {
			throw new IllegalArgumentException(
					"Did not find a CppcheckSynchronizer to determine enabled checks and options."
			);
		}
		// Only "checks" and "enabled-checks-for-c-regex" are required keys.
		// "additional-cppcheck-arguments" is not asserted, and its absence falls back to the empty
		// string.
		CCSMAssert.isTrue(cppcheckTriggerDescriptor.getTriggerParameters().getParameterKeys()
						.containsAll(Arrays.asList("checks", "enabled-checks-for-c-regex")),
				"Options of CppcheckSynchronizer have been renamed.");
		return cppcheckTriggerDescriptor;
	}
}
