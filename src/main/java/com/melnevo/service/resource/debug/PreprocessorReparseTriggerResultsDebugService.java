/*
 * Provides debugging endpoints that check the preprocessor reparse optimization: for each commit,
 * every file that the reparse-required index says need not be reparsed is preprocessed again and
 * compared with what the indexes stored for that commit. Both zip endpoints pick a subset of
 * commits from the same commit-to-files map and hand it to verifyReparseRequiredInCommits. That
 * method drives preprocessFile, which chains createPreprocessor, loadCompilationCommand and
 * runPreprocessor. It then runs the two diff methods, which share one zip stream and a per-commit
 * message buffer. Two plain-text endpoints return a file's define tree for a commit or diff it
 * line by line against the trees of the parent commits.
 */
package com.melnevo.service.resource.debug;

import com.google.common.collect.Lists;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.IndexAwareCPreprocessor;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorRerunDefineTreesIndex;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorRerunDefineTreesIndex.DefineTree;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorMacroExpansionTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/** Verifies the results of the preprocessor reparse trigger. */
@Path("api/projects/{project}/preprocessor/debug/reparse-required-results")
public class PreprocessorReparseTriggerResultsDebugService extends ApiBase {

	/**
	 * Selects commits by timestamp and returns a zip with per-commit diff details, or only a
	 * marker file when nothing deviates.
	 */
	@GET
	@Path("by-timestamp-range")
	@Produces("application/zip")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Debugging", summary = "Verification of the results of the PreprocessorIncludeReparseTrigger", description = """
			This service checks the correctness of one of our preprocessor optimizations on the given project.
			For each file where we determined that re-preprocessing the file is not necessary in a commit, the service does preprocess the file again and checks whether the preprocessed tokens really did not change.
			Preprocessing in this service is slower than in the normal analysis pipeline. Expect service runtimes of several hours or days.
			This service (and the other service) have several configuration options to limit the scope of the correctness checking (e.g., to divide the commit history into chunks and reduce the time for each service call).

			This service returns a zip file.
			For each commit in which deviations between the stored (i.e., not recomputed in the commit) and recomputed preprocessor results were found, the zip file contains detail information for debugging.
			If no deviations are found (i.e., everything is correct), the zip file contains only a "no_problems_found.txt".
			""", responses = {})
	public Response getPreprocessorReparseTriggerResultsDebugRepresentation(
			@QueryParam(value = "minimum-timestamp") @Parameter(required = false, description = "The lowest commit timestamp that will be considered by this analysis (inclusive). A zero or negative value means that all commits are analyzed.") long minTimestamp,
			@QueryParam(value = "maximum-timestamp") @Parameter(required = false, description = "The highest commit timestamp that will be considered by this analysis (inclusive). A zero or negative value means that all commits are analyzed.") long maxTimestamp,
			@QueryParam(value = "fail-fast") @Parameter(required = false, description = "Return after first commit in which problems were found.") boolean failFast)
			throws StorageException, IOException {

		ReparseRequiredIndex reparseRequiredIndex = openProjectIndex(ReparseRequiredIndex.class, null);

		// The full map from commits to file paths is computed first and then narrowed in place, so
		// commit selection never changes what the index reports for the remaining commits.
		Map<CommitDescriptor, Set<String>> filesThatDontNeedToBeReparsed = reparseRequiredIndex
				.computeFilesThatDontNeedToBeReparsed();

		// Removing keys through the key set view removes whole map entries. A commit is dropped
		// when its timestamp is below the minimum, or when the maximum is positive and the
		// timestamp exceeds it. Only the maximum has a positive-value guard, so a minimum of 0 or
		// less removes only commits with even lower timestamps. Example: min 100 and max 200 keep
		// timestamps 100 through 200, while min 100 and max 0 keep everything from 100 upward.
		filesThatDontNeedToBeReparsed.keySet().removeIf(commit -> commit.getTimestamp() < minTimestamp
				|| maxTimestamp > 0 && commit.getTimestamp() > maxTimestamp);

		// The whole archive is built in memory before anything is sent, so the response begins
		// only after every selected commit has been verified.
		byte[] zipFileBytes = verifyReparseRequiredInCommits(filesThatDontNeedToBeReparsed, failFast);

		return ResponseUtils.getFileDownloadResponse(zipFileBytes, MoreMediaTypes.APPLICATION_ZIP_TYPE, "verificationResults.zip");
	}

	/**
	 * Selects one fixed-size slice of the sorted commits instead of a timestamp range; the
	 * verification and the zip layout match the timestamp endpoint.
	 */
	@GET
	@Path("by-batch")
	@Produces("application/zip")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Debugging", summary = "Verification of the results of the PreprocessorIncludeReparseTrigger", description = """
			This service checks the correctness of one of our preprocessor optimizations on the given project.
			For each file where we determined that re-preprocessing the file is not necessary in a commit, the service does preprocess the file again and checks whether the preprocessed tokens really did not change.
			Preprocessing in this service is slower than in the normal analysis pipeline. Expect service runtimes of several hours or days.
			This service (and the other service) have several configuration options to limit the scope of the correctness checking (e.g., to divide the commit history into chunks and reduce the time for each service call).

			This service returns a zip file.
			For each commit in which deviations between the stored (i.e., not recomputed in the commit) and recomputed preprocessor results were found, the zip file contains detail information for debugging.
			If no deviations are found (i.e., everything is correct), the zip file contains only a "no_problems_found.txt".

			This service divides the commits in the project history into batches. Only one batch is analyzed per service call.
			You can configure how many commits are contained in a batch and which batch number should be analyzed.
			This is meant to be used to break up long service calls that would otherwise be impossible (e.g., would take longer than a VPN login window).
			""", responses = {})
	public Response getDebugRepresentationBatch(
			@QueryParam(value = "batchSize") @Parameter(required = true, description = "The number of commits in a batch.") int batchSize,
			@QueryParam(value = "batchIndex") @Parameter(required = true, description = "The index of the batch that should be analyzed. Starts at 0.") int batchIndex,
			@QueryParam(value = "fail-fast") @Parameter(required = false, description = "Return after first commit in which problems were found.") boolean failFast)
			throws StorageException, IOException {

		ReparseRequiredIndex reparseRequiredIndex = openProjectIndex(ReparseRequiredIndex.class, null);

		// Rebuilt on every call, so the batch boundaries depend on the commits present in the
		// index at call time.
		Map<CommitDescriptor, Set<String>> filesThatDontNeedToBeReparsed = reparseRequiredIndex
				.computeFilesThatDontNeedToBeReparsed();

		/* We sort the batches in the same way each time. Therefore, different calls of this service do not overlap. */
		List<List<CommitDescriptor>> batches = Lists.partition(
				CollectionUtils.sort(filesThatDontNeedToBeReparsed.keySet(), CommitDescriptor::compareTo), batchSize);

		// Valid indices run from 0 to batches.size() - 1. An index equal to batches.size() or
		// larger is rejected by this check. Example: 25 commits with batchSize 10
		// give 3 batches (10, 10, 5), so indices 0 to 2 are analyzed.
		if (batchIndex >= batches.size()) {
			throw new IllegalArgumentException(
					"Batch index " + batchIndex + " is out of range (max " + batches.size() + ")");
		}

		/* Remove commits that are not in the selected batch */
		filesThatDontNeedToBeReparsed.keySet().removeIf(commit -> !batches.get(batchIndex).contains(commit));

		// The map still iterates in its own order, not in the sorted order used to form the batch,
		// so commits inside a batch are not processed by ascending commit.
		byte[] zipFileBytes = verifyReparseRequiredInCommits(filesThatDontNeedToBeReparsed, failFast);

		return ResponseUtils.getFileDownloadResponse(zipFileBytes, MoreMediaTypes.APPLICATION_ZIP_TYPE, "verificationResults.zip");
	}

	/**
	 * Runs the actual verification. For each commit it recomputes every listed file with a
	 * commit-local include cache, then runs the token diff and the expansion diff. Problem details
	 * go into per-file zip entries plus one messages.txt per affected commit. The returned bytes
	 * are a complete zip archive.
	 */
	private byte[] verifyReparseRequiredInCommits(Map<CommitDescriptor, Set<String>> filesThatDontNeedToBeReparsed,
			boolean returnOnFirstCommitWithProblems) throws IOException, StorageException {
		// Never reset between commits: once any commit shows a problem the flag stays true, which
		// controls both the fail-fast break and the final marker file.
		boolean foundProblems = false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The archive must be closed by try-with-resources before the buffer is read, because a
		// zip stream writes its central directory on close. Reading the buffer inside the block
		// would yield a truncated archive.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {
			for (Map.Entry<CommitDescriptor, Set<String>> entry : filesThatDontNeedToBeReparsed.entrySet()) {
				CommitDescriptor commit = entry.getKey();
				Set<String> filesThatDontNeedToBeReparsedInCommit = entry.getValue();

				/* Cache between the individual files of this commit for faster preprocessing */
				ConcurrentMap<String, IncludedTokens> includedTokensCache = new ConcurrentHashMap<>();

				// Collects one line per detected diff for the current commit and is written out
				// after all of the commit's files are processed.
				StringBuilder messagesForCommit = new StringBuilder();

				// Each file is preprocessed independently, but all files of the commit share the
				// same include cache. Included files are therefore computed once per commit, and
				// the cache is never reused across commits with different contents.
				for (String uniformPath : filesThatDontNeedToBeReparsedInCommit) {
					// The first element is the preprocessed token list and the second is the
					// replacement list that produced it; the two diff methods below consume them
					// separately.
					Pair<List<IToken>, List<PreprocessorTokenReplacement>> preprocessed = preprocessFile(commit, uniformPath, includedTokensCache);
					List<IToken> preprocessedTokens = preprocessed.getFirst();
					List<PreprocessorTokenReplacement> replacements = preprocessed.getSecond();

					/* Bitwise OR to always analyze both diffs even if the first diff contains problems */
					foundProblems |= analyzePreprocessedTokensDiff(uniformPath, commit, preprocessedTokens, messagesForCommit, zos);
					foundProblems |= analyzePreprocessorReplacementsDiff(uniformPath, commit, replacements, messagesForCommit, zos);
				}

				// An entry is written only when at least one diff was found for this commit. Its
				// folder name is the commit string made filename-safe, the same prefix the diff
				// methods use for their detail files.
				if (!messagesForCommit.isEmpty()) {
					ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toString()) + "/messages.txt",
							messagesForCommit);
				}

				// Checked after the messages are written, so the first failing commit is still
				// fully documented in the archive before the loop stops.
				if (returnOnFirstCommitWithProblems && foundProblems) {
					break;
				}
			}
			// Also reached when the selection is empty, so an empty batch or range yields a zip
			// containing only the marker file.
			if (!foundProblems) {
				ZipFileUtils.writeZipEntry(zos, "no_problems_found.txt", "Found no Problems");
			}
		}
		// Reached after the zip stream is closed, so the bytes form a complete archive.
		return bos.toByteArray();
	}

	/**
	 * Compares the preprocessed tokens that are stored in the index ("the original results") with the freshly
	 * computed tokens.
	 *
	 * @param preprocessedTokens The preprocesses tokens according to the recomputation.
	 * @return true iff differences have been found.
	 */
	private boolean analyzePreprocessedTokensDiff(String uniformPath, CommitDescriptor commit, List<IToken> preprocessedTokens, StringBuilder messagesForCommit, ZipArchiveOutputStream zos) throws StorageException, IOException {
		/* Retrieve the original tokens and check whether there is a difference. */
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", HistoryAccessOption.readCommit(commit));
		// Reads the stored preprocessed tokens from the token element index opened at this commit.
		// The commit-scoped access is what makes the comparison meaningful for files that were not
		// recomputed in that commit.
		List<IToken> storedTokens = tokenElementIndex.getTokenElement(uniformPath).getPreprocessedTokens();
		// Tokens are turned into strings so the diff compares them by value. Because line and
		// offset are part of each string, a token with unchanged text at a shifted position still
		// counts as a difference.
		List<String> storedTokensFormatted = CollectionUtils.map(storedTokens, PreprocessorReparseTriggerResultsDebugService::formatTokenForDiff);
		List<String> computedTokensFormatted = CollectionUtils.map(preprocessedTokens, PreprocessorReparseTriggerResultsDebugService::formatTokenForDiff);
		// The computed list is passed first and the stored list second; the expansion diff below
		// uses the same order so both diff files read the same way.
		Diff.Delta<String> tokenDiff = Diff.computeDelta(computedTokensFormatted, storedTokensFormatted);
		if (tokenDiff.getSize() > 0) {
			// Each message ends with a line break, so several messages for one commit appear on
			// separate lines in messages.txt.
			messagesForCommit.append("Token diff in file " + uniformPath + " in commit " + commit).append("\n");

			// The three entries share the commit folder. The uniform path is appended unmodified,
			// so its slashes become nested folders inside the archive, and the suffixes separate
			// stored, computed and diff views.
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toString()) + "/" + uniformPath + "_tokensStored.txt", StringUtils.concat(storedTokensFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toString()) + "/" + uniformPath + "_tokensComputed.txt", StringUtils.concat(computedTokensFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toString()) + "/" + uniformPath + "_tokensDiff.txt", tokenDiff.toString());
			return true;
		}
		return false;
	}

	private static @NonNull String formatTokenForDiff(IToken token) {
		return token.getLineNumber() + ":" + token.getOffset() + " " + token.getType() + " " + token.getText();
	}

	/**
	 * Mirrors the token check for the replacement list. The stored expansions are read from the
	 * expansions index at the commit and compared with the freshly computed replacements using the
	 * same computed-then-stored order.
	 */
	private boolean analyzePreprocessorReplacementsDiff(String uniformPath, CommitDescriptor commit, List<PreprocessorTokenReplacement> replacements, StringBuilder messagesForCommit, ZipArchiveOutputStream zos) throws StorageException, IOException {
		/* Retrieve the original expansions and check whether there is a difference. */
		var storedExpansions = openProjectIndex(PreprocessorExpansionsIndex.class, HistoryAccessOption.readCommit(commit)).getExpansionsForUniformPath(uniformPath);

		// Both sides go through the same formatter, so any field that the formatter omits cannot
		// produce a difference.
		var computedExpansionsFormatted = CollectionUtils.map(replacements, PreprocessorReparseTriggerResultsDebugService::formatReplacementForDiff);
		var storedExpansionsFormatted = CollectionUtils.map(storedExpansions, PreprocessorReparseTriggerResultsDebugService::formatReplacementForDiff);
		var expansionDiff = Diff.computeDelta(computedExpansionsFormatted, storedExpansionsFormatted);
		if (expansionDiff.getSize() > 0) {
			messagesForCommit.append("Expansion diff in file " + uniformPath + " in commit " + commit).append("\n");

			// Written only when the expansion lists differ; the entry names mirror the token files
			// with an expansions prefix in place of tokens.
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toString()) + "/" + uniformPath + "_expansionsStored.txt", StringUtils.concat(storedExpansionsFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toString()) + "/" + uniformPath + "_expansionsComputed.txt", StringUtils.concat(computedExpansionsFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toString()) + "/" + uniformPath + "_expansionsDiff.txt", expansionDiff.toString());
			return true;
		}
		return false;
	}

	/**
	 * Describes a replacement by the index range of the original tokens it covers, plus
	 * type-specific data. Includes show the included path but no token count, so two includes of
	 * the same file over the same range compare equal even if they inserted different tokens.
	 * Example: an include over tokens 5 to 7 of a/b.h formats as 5-7 includes a/b.h.
	 */
	private static String formatReplacementForDiff(PreprocessorTokenReplacement replacement) {
		StringBuilder builder = new StringBuilder();
		// Pattern matching binds the subtype so its public fields can be read directly; anything
		// that is neither an include nor a macro expansion falls into the generic branch.
		if (replacement instanceof PreprocessorIncludeTokenReplacement includeTokenReplacement) {
			builder.append(replacement.originalTokensStartIndex).append("-").append(replacement.originalTokensEndIndex)
					.append(" includes ").append(includeTokenReplacement.uniformPathOfIncludedFile).append("\n");
		} else if (replacement instanceof PreprocessorMacroExpansionTokenReplacement macroExpansionTokenReplacement) {
			// Macro expansions additionally carry the definition location, so a macro resolved
			// from a different file or line shows up as a difference even when the token count
			// matches.
			builder.append(replacement.originalTokensStartIndex).append("-").append(replacement.originalTokensEndIndex)
					.append(" replaced with ").append(replacement.getReplacementTokens().size()).append(" tokens")
					.append(" Expansion of macro defined in ").append(macroExpansionTokenReplacement.macroDefinitionUniformPath)
					.append(":").append(macroExpansionTokenReplacement.macroDefinitionLineNumber).append("\n");
		} else {
			builder.append(replacement.originalTokensStartIndex).append("-").append(replacement.originalTokensEndIndex)
					.append(" replaced with ").append(replacement.getReplacementTokens().size()).append(" tokens")
					.append("\n");
		}
		// Every result ends in a line break, and the caller joins results with another line break,
		// so the stored and computed files show blank lines between entries.
		return builder.toString();
	}

	/**
	 * Rebuilds the preprocessor state for one file exactly at the given commit. It loads the basic
	 * token element, takes its code scope from the first code scope detail, builds the
	 * preprocessor and runs it. A missing element becomes a not-found error, and a missing code
	 * scope detail makes the Optional get fail.
	 */
	private Pair<List<IToken>, List<PreprocessorTokenReplacement>> preprocessFile(CommitDescriptor commit,
			String uniformPath, ConcurrentMap<String, IncludedTokens> includedTokensCache) throws StorageException {
		// One history option is shared by every index read for this file, so the token element,
		// path lookup and compile command all come from the same commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		BasicTokenElementIndex basicTokenElementIndex = getProjectStorageSystem().openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		BasicTokenElementInfo basicTokenElement = loadElement(uniformPath, basicTokenElementIndex::getTokenElement);
		CodeScopeName codeScopeName = basicTokenElement.getFirstDetailOfType(CodeScopeDetail.class).get().getCodeScopeName();

		// The include cache is passed through so that includes resolved for earlier files of the
		// same commit are reused.
		IndexAwareCPreprocessor preprocessor = createPreprocessor(basicTokenElement, historyAccessOption, basicTokenElementIndex, codeScopeName, includedTokensCache);

		return runPreprocessor(basicTokenElement, preprocessor);
	}

	/**
	 * Scans the filtered text of the element into tokens, asks the preprocessor for the
	 * replacements of the whole translation unit, and applies them to get the preprocessed tokens.
	 * The token list then passes through a token-limit check before being returned, so the
	 * comparison sees the list as that check leaves it. The replacement list is returned as
	 * computed.
	 */
	private static Pair<List<IToken>, List<PreprocessorTokenReplacement>> runPreprocessor(BasicTokenElementInfo tokenElement, IndexAwareCPreprocessor preprocessor) {
		List<IToken> tokens = ScannerUtils.getTokens(tokenElement.getFilteredText(), tokenElement.getLanguage(),
				tokenElement.getUniformPath());
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForTranslationUnit(tokenElement.getUniformPath(), tokens);
		List<IToken> preprocessedTokens = CPreprocessingUtils.applyReplacements(replacements, tokens);
		PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, tokenElement.getUniformPath());
		return Pair.createPair(preprocessedTokens, replacements);
	}

	/**
	 * Assembles include resolution from two sources, project paths at the commit and system
	 * includes from the meta index and the global cache. It then delegates construction to the
	 * expansion debug service so that both debug services build their preprocessors the same way.
	 */
	private IndexAwareCPreprocessor createPreprocessor(BasicTokenElementInfo tokenElement, HistoryAccessOption historyAccessOption, BasicTokenElementIndex basicTokenElementIndex, CodeScopeName codeScopeName, ConcurrentMap<String, IncludedTokens> includedTokensCache) throws StorageException {
		PathLookupIndex pathLookupIndex = getProjectStorageSystem().openProjectIndex(PathLookupIndex.class, historyAccessOption);
		// Unlike the path lookup index, the meta index is opened with a null history option rather
		// than the commit's option.
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		FileIncludeLookup includeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);
		CompilationCommand compilationCommand = loadCompilationCommand(historyAccessOption, tokenElement);
		IndexAwareCPreprocessor preprocessor = PreprocessorExpansionDebugService.recomputePreprocessor(tokenElement, codeScopeName, compilationCommand, metaIndex, includeLookup, includedTokensCache, basicTokenElementIndex);
		return preprocessor;
	}

	/**
	 * Looks up the command for exactly one path and takes the first result, which is the command
	 * for this file.
	 */
	private CompilationCommand loadCompilationCommand(HistoryAccessOption historyAccessOption, BasicTokenElementInfo tokenElement) throws StorageException {
		/* Falls back to the default compilation command if no usable command is stored for the file. */
		CompilationCommand compilationCommand = openProjectIndex(CompileCommandIndex.class, historyAccessOption).getCommands(Collections.singletonList(tokenElement.getUniformPath())).getFirst();
		// A stored command with null definitions is treated like no command at all, so the
		// preprocessor always receives a command with definitions to read.
		if (compilationCommand == null || compilationCommand.getDefinitions() == null) {
			compilationCommand = CompilationCommand.getDefaultCompilationCommand();
		}
		return compilationCommand;
	}

	/**
	 * Generic so it can load any token element subtype through any retrieval function; failures of
	 * the function propagate as storage exceptions.
	 */
	private static <T extends BasicTokenElementInfo> T loadElement(String uniformPath,
			FunctionWithException<String, T, StorageException> contentRetrievalFunction) throws StorageException {
		// The path is normalized before lookup, so the error message and the index key both use
		// the cleaned form.
		uniformPath = UniformPathUtils.cleanPath(uniformPath);
		T element = contentRetrievalFunction.apply(uniformPath);
		if (element == null) {
			// A JAX-RS not-found exception, which the endpoints surface as an HTTP 404 instead of
			// a storage error.
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return element;
	}

	/**
	 * Returns the raw define tree text that the index stores for one file at one commit.
	 */
	@GET
	@Path("defineTree")
	@Produces("text/plain")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Debugging", summary = "Define tree that is the basis for determining whether a file must be preprocessed again in a commit", description = """
			This service returns the define tree of a given file in a given commit.
			""")
	public String getDefineTree(@Parameter(required = true, description = "The uniform path for which the define tree should be retrieved.") @QueryParam(value = "uniformPath") UniformPath uniformPath,
								@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException, IOException {
		// The commit parameter must resolve to one exact commit before the commit-scoped index can
		// be opened.
		CommitDescriptor commit = resolveExact(unresolvedCommit);
		PreprocessorRerunDefineTreesIndex defineTreesIndex = openProjectIndex(PreprocessorRerunDefineTreesIndex.class, HistoryAccessOption.readCommit(commit));

		Map<String, DefineTree> defineTrees = defineTreesIndex.getDefineTrees(List.of(uniformPath.toString()));
		// An empty lookup result means the file has no define tree at this commit and is reported
		// as not found.
		if (defineTrees.isEmpty()) {
			throw new NotFoundException("No define tree for file " + uniformPath + " in commit " + commit + " found!");
		}
		return defineTrees.get(uniformPath.toString()).defineTree();
	}

	/**
	 * Compares a file's define tree at a commit with its tree at each parent and returns a text
	 * report with one section per parent.
	 */
	@GET
	@Path("defineTree-analyze")
	@Produces("text/plain")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Debugging", summary = "This service returns whether the define tree changed in the given commit with respect to the parent commits", description = """
			This service returns whether the define tree changed in the given commit with respect to the parent commits.
			""")
	public String analyzeDefineTreeChange(@Parameter(required = true, description = "The uniform path for which the define tree should be retrieved.") @QueryParam(value = "uniformPath") UniformPath uniformPath,
								 @QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		CommitDescriptor commit = resolveExact(unresolvedCommit);
		PreprocessorRerunDefineTreesIndex defineTreesIndex = openProjectIndex(PreprocessorRerunDefineTreesIndex.class, HistoryAccessOption.readCommit(commit));
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor parentedCommitDescriptor = commitIndex.getCommit(commit);
		// Parent trees are loaded before the current tree is checked, so parent indexes are read
		// even when the request then ends as not found.
		Map<CommitDescriptor, Optional<DefineTree>> parentDefineTrees = loadParentDefineTrees(parentedCommitDescriptor.getParentCommits(), uniformPath);

		/* Load current define tree */
		Map<String, DefineTree> defineTrees = defineTreesIndex.getDefineTrees(List.of(uniformPath.toString()));
		if (defineTrees.isEmpty()) {
			throw new NotFoundException("No define tree for file %s in commit %s found!".formatted(uniformPath, commit));
		}
		DefineTree currentDefineTree = defineTrees.get(uniformPath.toString());

		StringBuilder response = new StringBuilder("Define Tree analysis for uniform path " + uniformPath + " in commit " + commit + "\n");
		// The parent map is a hash map, so sections appear in no guaranteed order; a commit
		// without parents yields only the header line.
		for (var entry: parentDefineTrees.entrySet()){
			// An empty Optional marks a parent where the file had no define tree, which is
			// reported without attempting a diff.
			if(entry.getValue().isEmpty()) {
				response.append("-----------------\nNo define-tree diff present in parent commit ").append(entry.getKey()).append("\n");
				continue;
			}
			// Both trees are split into lines and diffed with the current tree first, so the
			// report shows line-level changes relative to each parent.
			Diff.Delta<String> tokenDiff = Diff.computeDelta(StringUtils.splitLines(currentDefineTree.defineTree()), StringUtils.splitLines(entry.getValue().get().defineTree()));
			if(tokenDiff.getSize() > 0) {
				response.append("-----------------\nDefine-tree diff to parent commit ").append(entry.getKey()).append("\n").append(tokenDiff).append("\n");
			} else {
				response.append("-----------------\nNo diff in define-tree diff to parent commit ").append(entry.getKey()).append("\n");
			}
		}

		return response.toString();
	}

	/**
	 * Opens the define tree index once per parent, each at that parent's commit. Every parent gets
	 * a map entry, with an empty Optional where the file has no tree, so the caller can report
	 * each parent.
	 */
	private Map<CommitDescriptor, Optional<DefineTree>> loadParentDefineTrees (UnmodifiableList<CommitDescriptor> parentCommits, UniformPath uniformPath) throws StorageException {
		Map<CommitDescriptor, Optional<DefineTree>> parentDefineTrees = new HashMap<>();
		for (CommitDescriptor parentCommit : parentCommits) {
			PreprocessorRerunDefineTreesIndex defineTreesIndex = openProjectIndex(PreprocessorRerunDefineTreesIndex.class, HistoryAccessOption.readCommit(parentCommit));
			Map<String, DefineTree> defineTrees = defineTreesIndex.getDefineTrees(List.of(uniformPath.toString()));
			if (!defineTrees.isEmpty()) {
				parentDefineTrees.put(parentCommit, Optional.of(defineTrees.get(uniformPath.toString())));
			} else {
				parentDefineTrees.put(parentCommit, Optional.empty());
			}
		}
		return parentDefineTrees;
	}
}
