package com.melnevo.service.cpp.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A service that retrieves all files which are labeled as C++ Code (or not,
 * depending on the service parameter) by the heuristic. Is used for debugging
 * purposes.
 *
 * @attr ignore
 * @tag Debugging
 */
@Path("api/projects/{project}/cpp/debug/files-labeled-as-c-code")
public class DebugCppCodeDetectionHeuristicService extends ApiBase {

	/**
	 * Indicates whether the files which are labeled as C++ code by the heuristic
	 * should be retrieved or the others.
	 */
	public static final String SHOW_CPP_CODE_FILES_PARAMETER = "showCppCodeFiles";

	/**
	 * Specifies the paths which should be taken into account during the evaluation
	 * of the heuristic. If no paths are specified, all files will be evaluated.
	 */
	public static final String PATHS_PARAMETER = "paths";

	/**
	 * Evaluates the Heuristic that is used to detect whether a file contains C++
	 * Body Code or not on the files within the given paths, or on all files if no
	 * paths are given.
	 *
	 * @param showCppCodeFiles Whether the service should return those files
	 *                         labeled as C++ or the others.
	 *
	 * @return A set of all files which were labeled according to the
	 *         `showCppCodeFiles` parameter.
	 */
	@GET
	@Operation(summary = "Retrieve files labeled as C++ code", description =
			"Retrieves all files which are labeled "
			+ "(or not, depending on the service parameter) as C++ code by the heuristic.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Set<String> retrieveFilesLabeledAsCCode(
			@QueryParam(SHOW_CPP_CODE_FILES_PARAMETER) @Parameter(description =
					"Indicates whether those files labeled as C++ "
					+ "code should be retrieved or the ones not") @DefaultValue("true") boolean showCppCodeFiles,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			@QueryParam(PATHS_PARAMETER) @Parameter(description = "All paths which should be taken into account " +
					"during the evaluation of the heuristic") List<String> paths) throws StorageException {

		// Reads the "content" token element index at exactly the requested commit.
		TokenElementIndex index = openProjectIndex(TokenElementIndex.class, "content",
				determineHistoryOptionExact(unresolvedCommitDescriptor));

		// paths must be non-null here. A query without any paths parameter is expected to bind to
		// an empty list, so all files are evaluated.
		if (paths.isEmpty()) {
			return evaluateHeuristicForEntries(index.getAllTokenElements(), showCppCodeFiles);
		}
		return evaluateHeuristicForEntries(index.getEntriesByPathPrefix(paths), showCppCodeFiles);
	}

	/**
	 * Labels each file as C or C++ from its path and text, and collects the paths that match the
	 * requested side.
	 */
	private static Set<String> evaluateHeuristicForEntries(PairList<String, TokenElementInfo> index,
			boolean showCppCodeFiles) {
		HashSet<String> filePaths = new HashSet<>();
		for (Pair<String, TokenElementInfo> entry : index) {

			String path = entry.getFirst();

			// The language is resolved between C and C++ only. Any result other than CPP counts as
			// not C++.
			boolean isCpp = AmbiguousLanguageResolutionUtils
					.getLanguageFromUniformPath(Set.of(ELanguage.C, ELanguage.CPP), entry.getFirst(),
							entry.getSecond().getText()) == ELanguage.CPP;

			// Keeps C++ files when showCppCodeFiles is true and all other files when it is false.
			if (!isCpp && !showCppCodeFiles || isCpp && showCppCodeFiles) {
				filePaths.add(path);
			}
		}
		return filePaths;
	}
}
