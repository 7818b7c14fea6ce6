/*
 * Builds, for one source file at a given commit, a runnable clang-tidy setup in a directory the
 * caller names, and returns a message that points at the generated command file. The endpoint
 * first finds the file in the content index and derives its code scope. It then prepares the
 * target directory and opens the commit-bound indexes that feed include resolution and
 * preprocessor inputs. Check selection, check options and the C-check regex come from the
 * project's clang-tidy trigger, stored per code scope. All of this goes to the runner in a single
 * call, and a missing file, trigger or preprocessor input ends the request with an
 * IllegalArgumentException before the runner runs.
 */
package com.melnevo.service.findings.clangtidy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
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

import eu.galriro.check.framework.scanner.ELanguage;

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

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores a clang-tidy execution setup for the given uniform path in the given directory. The file
 * ClangTidyCommand.txt contains the exact command we execute to run clang-tidy.
 * <p>
 * This service expects parameters in the form of query parameters (e.g., ".../clang-tidy-execution-setup/path?t=[current
 * commit]&targetDir=[directory]").
 */
@Path("api/projects/{project}/debug/clang-tidy-execution-setup")
public class DebugClangTidySetupService extends ApiBase {

	/**
	 * The same constant names the query parameter and documents it, so the two cannot drift apart.
	 */
	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION =
			"The directory in which the service will store the execution environment. All current files in the " +
					"directory will be deleted. The service requires admin permission since this can be abused.";

	/**
	 * Requires the administrative global permission because the caller picks a directory on the
	 * server that the service prepares and writes into.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Stores a clang-tidy execution setup for the given uniform path in the given directory. The " +
			"file ClangTidyCommand.txt contains the exact command we execute to run clang-tidy.", description = "Stores a clang-tidy execution setup for the given uniform path in the given " + "directory.", tags = "Source Code")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath,
									  @QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(
											  description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
									  @QueryParam("t") @Parameter(
											  description = "This parameter can be used to pass a timestamp giving " +
													  "the time (in milliseconds since 1970) for which the data " +
													  "should be provided. This can optionally be prefixed by the " +
													  "name of the branch, followed by a colon.")
									  UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException {
		// This index is opened for the requested commit. Besides the lookup below, it is reused
		// later as the token element source when loading translation unit inputs.
		TokenElementIndex contentIndex =
				openProjectIndex(TokenElementIndex.class, "content",
						determineHistoryOption(commit));
		// The cache is built for just this one path, so only the requested file is fetched from
		// the index.
		TokenElementIndexCache contentIndexCache =
				new TokenElementIndexCache(contentIndex, Collections.singletonList(uniformPath));
		TokenElementInfo subjectElement = contentIndexCache.getTokenElementInfo(uniformPath);
		// A null element means the path is not known at that commit; the request fails here,
		// before the target directory is touched.
		if (subjectElement == null) {
			throw new IllegalArgumentException(
					"Could not find file " + uniformPath + " in commit " + commit);
		}
		// The code scope decides which per-scope trigger settings and global include arguments
		// apply to this file.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);

		// The parameter description states that the directory's current files are deleted, so all
		// later output goes into a prepared directory.
		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);

		// The remaining commit-bound indexes use the same commit as the content index, which keeps
		// file content, compile commands and path lookups in step.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		CompileCommandIndex compileCommandIndex = openProjectIndex(CompileCommandIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		// The meta index is opened without a history option; together with the global system
		// include cache it backs the system include lookup.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex =
				openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup =
				SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		// Combines project path lookup with system include resolution; the include handler below
		// uses it to resolve include directives.
		FileIncludeLookup fileIncludeLookup =
				new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		// Throws IllegalArgumentException when the project has no clang-tidy trigger. At that
		// point the target directory has already been prepared.
		TriggerDescription.Parameters<String> triggerParameters = determineTriggerProperties().getTriggerParameters();
		// Each extractor returns the setting for every configured code scope. If the parameter is
		// absent, it returns a value for this file's scope only, with an empty default.
		CodeScopeAware<PairList<String, String>> checkOptions =
				extractCheckOptions(triggerParameters, codeScopeName);
		CodeScopeAware<List<String>> selectedChecks =
				extractSelectedChecks(triggerParameters, codeScopeName);
		CodeScopeAware<String> enabledChecksForCRegex =
				extractEnabledChecksForC(triggerParameters, codeScopeName);

		CppIncludeHandler includeHandler =
				new CppIncludeHandler(basicContentIndex, compileCommandIndex, fileIncludeLookup,
						serviceInfo.getLockProvider());

		// Check options are turned from per-scope pair lists into per-scope maps for the runner;
		// for example, the pairs (a,1),(b,2) of a scope become the map {a=1, b=2}.
		ClangTidyRunner runner = new ClangTidyRunner(checkOptions.map(PairList::toMap));
		// Selectors are built only for this file's code scope and map each language to a selector
		// string built from the check list and the C regex.
		CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage =
				ClangTidySynchronizer.buildCheckSelectorsForCodeScopes(selectedChecks, enabledChecksForCRegex,
						Collections.singleton(codeScopeName));
		CodeScopeAware<List<String>> globalCompilerArguments =
				CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
						openProjectIndex(MetaIndex.class, null),
						Collections.singleton(codeScopeName), true);

		// Preprocessor inputs are loaded for the single subject element only, using the same
		// content and compile command indexes as above.
		Map<String, CppTranslationUnitInputs> translationUnitInputs = CppTranslationUnitInputs
				.loadForBasicTokenElements(Collections.singletonList(subjectElement),
						openProjectIndex(CppCodeScopePreprocessorInputsIndex.class, historyAccessOption),
						openProjectIndex(CppPathDependentProfileDefinesIndex.class, historyAccessOption),
						contentIndex, compileCommandIndex);
		// An empty map means no preprocessor inputs are known, so clang-tidy would not analyze the
		// file; rejecting here avoids writing a setup that checks nothing.
		if (translationUnitInputs.isEmpty()) {
			throw new IllegalArgumentException("No preprocessor inputs are known for " + uniformPath
					+ ", so clang-tidy would not analyze it.");
		}

		// The singleton list and the dry-run flag make the runner write its setup for this one file
		// into targetDir. The result string points the caller at check/ClangTidyCommand.txt inside
		// it.
		runner.prepareAndRunClangTidy(Collections.singletonList(subjectElement), new CanonicalFile(targetDir),
				checkSelectorByLanguage, globalCompilerArguments, true, includeHandler, translationUnitInputs, false);

		// The message echoes directoryPath exactly as the caller passed it, not the canonical file
		// the runner wrote to.
		return "Prepared the setup in " + directoryPath + ". " +
				"Execute the command listed in check/ClangTidyCommand.txt to run the setup.";
	}

	/**
	 * Loads the enabled checks for C regex from the given trigger parameters for the given code scope.
	 */
	private static CodeScopeAware<String> extractEnabledChecksForC(TriggerDescription.Parameters<String> triggerParameters,
																   CodeScopeName codeScopeName)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(
				"enabled-checks-for-c-regex");
		// Without the parameter the result holds an empty regex, and only for this file's scope.
		if (parameter.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, "");
		}
		// The anonymous TypeReference keeps the generic type at runtime so the value converts into
		// a per-scope object; a malformed value raises TypeConversionException.
		return parameter.get().as(new TypeReference<CodeScopeAware<String>>() {
		});
	}

	/**
	 * Loads the selected checks from the given trigger parameters for the given code scope and returns it as a
	 * collection.
	 */
	private static CodeScopeAware<List<String>> extractSelectedChecks(TriggerDescription.Parameters<String> triggerParameters,
																	  CodeScopeName codeScopeName)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter("checks");
		// When checks are missing, this scope gets an empty list, so no checks are selected by
		// name.
		if (parameter.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, Collections.emptyList());
		}
		return parameter.get().as(new TypeReference<CodeScopeAware<List<String>>>() {
		});
	}

	/**
	 * Loads the additional options from the given trigger parameters for the given code scope and returns them as a
	 * collection.
	 */
	private static CodeScopeAware<PairList<String, String>> extractCheckOptions(TriggerDescription.Parameters<String> triggerParameters,
																				CodeScopeName codeScopeName)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> options = triggerParameters.getParameter("check-options");
		// Without the parameter the options are an empty pair list, and the runner receives no
		// extra option entries for this scope.
		if (options.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, PairList.emptyPairList());
		}
		return options.get().as(new TypeReference<CodeScopeAware<PairList<String, String>>>() {
		});
	}

	/**
	 * Determines the trigger descriptor defining the parameters to be used
	 */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		// The trigger is looked up by the synchronizer's class (it exists once per project).
		TriggerDescription clangTidyTriggerDescriptor = openProjectIndex(TriggerIndex.class, null).getTrigger(
				TriggerId.of(ClangTidySynchronizer.class, null)).orElse(null);
		// getTrigger yields an Optional that is unwrapped to null here, so a project without the
		// trigger gets a readable message.
		if (clangTidyTriggerDescriptor == null) {
			throw new IllegalArgumentException(
					"Did not find a ClangTidySynchronizer to determine enabled checks and options."
			);
		}
		// Catches renamed keys: a trigger whose keys are only "checks" and "check-options" fails
		// this assertion because "enabled-checks-for-c-regex" is missing.
		CCSMAssert.isTrue(clangTidyTriggerDescriptor.getTriggerParameters().getParameterKeys()
						.containsAll(Arrays.asList("checks", "check-options", "enabled-checks-for-c-regex")),
				"Options of ClangTidySynchronizer have been renamed.");
		return clangTidyTriggerDescriptor;
	}
}
