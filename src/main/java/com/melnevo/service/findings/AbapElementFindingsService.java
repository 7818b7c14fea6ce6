/*
 * Serves findings for ABAP source objects under a project. A requested object name is resolved to
 * stored file paths through the path lookup index, and a path whose parsed object type equals the
 * requested one is chosen. Findings are gathered for that file and for every file it includes
 * transitively according to the include index. Classes also add the files of the folder named
 * after the class file. For a function group with a function module name, only the include that
 * the group's UXX dispatch file maps to that module is queried. All index reads use the history
 * option resolved once from the filter's commit, and combined results are sorted with the default
 * sort options.
 */
package com.melnevo.service.findings;

import com.google.common.collect.ImmutableList;
import com.melnevo.index.findings.calculation.ExcludedFindingsCount;
import com.melnevo.service.findings.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.service.findings.options.FindingSortOptions;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/findings/abap")
public class AbapElementFindingsService extends ElementFindingsServiceBase implements IAbapElementFindingsServiceApi {

	/**
	 * Default sorting used for every per-file retrieval and for the final sort of combined
	 * results.
	 */
	private static final FindingSortOptions DEFAULT_SORTING_OPTIONS = new FindingSortOptions();

	/**
	 * Per-file retrievals fetch all findings so that merging them loses nothing to page limits.
	 */
	private static final FindingsPaginationOptions NO_PAGINATION_OPTIONS = FindingsPaginationOptions.all();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Group 1 optionally captures a "!...!" prefix and group 2 the rest; because ".*" accepts
	 * anything, find always succeeds.
	 */
	private final static Pattern NAMESPACED_OBJECT_PATTERN = Pattern.compile("(![^!]+!)?(.*)");

	/**
	 * Matches lines like {@code INCLUDE LZGROUPU01. "Z_FUNCTION_NAME}, capturing the include name and the comment.
	 */
	private final static Pattern INCLUDE_WITH_COMMENT_PATTERN = Pattern.compile(
			"(?m)^\\s*INCLUDE\\s+([/a-zA-Z0-9_#$@!?äüöÄÜÖ*%]([/a-zA-Z0-9_#$@!?äüöÄÜÖ*%|-]*[/a-zA-Z0-9_#$@!?äüöÄÜÖ*%|])?)\\s*.\\s+\"(.*)");

	/**
	 * Project-wide query from the root path that keeps the caller's sorting and pagination, unlike
	 * the object query below.
	 */
	@Override
	public ExtendedFindingsWithCount getAbapFindings(FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions) throws StorageException {
		return super.retrieveFilteredFindingsWithSortingAndPagination(CodeUniformPath.ROOT, false,
				findingsFilterSettings, sortOptions, paginationOptions);
	}

	@Override
	public ExtendedFindingsWithCount getAbapFindings(EAbapObjectType objectType, String objectName,
			FindingsFilterSettings findingsFilterSettings, boolean reportMissingObjects, String functionModuleName)
			throws StorageException {

		// For example "!NS!GROUP" becomes "!NS!SAPLGROUP" and "GROUP" becomes "SAPLGROUP", since a
		// missing group 1 is turned into "".
		if (objectType == EAbapObjectType.FUGR) {
			Matcher matcher = NAMESPACED_OBJECT_PATTERN.matcher(objectName);
			CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + objectName);
			// Sometimes the function group's name contains a namespace denoted in
			// exclamation marks,
			// which we don't need for finding the correct SAPL*.abap file.
			objectName = StringUtils.emptyIfNull(matcher.group(1)) + "SAPL" + matcher.group(2);
		}

		// Resolved once so that the lookup, include, container and findings reads all see the same
		// commit.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(findingsFilterSettings.getCommit());
		List<String> paths = lookupAbapObject(historyAccessOption, objectType, objectName);
		// When several returned paths have the requested type, findAny may pick any of them.
		Optional<UniformPath> uniformPath = paths.stream().filter(path -> isOfType(path, objectType)).findAny()
				.map(UniformPathCompatibilityUtil::convert);
		if (uniformPath.isEmpty()) {
			if (reportMissingObjects) {
				throw new NotFoundException("Source object not found.");
			}
			// A missing object returns an empty result with all excluded counts zero unless the
			// caller asked for a 404.
			return new ExtendedFindingsWithCount(Collections.emptyList(), new ExcludedFindingsCount(0, 0, 0, 0, 0));
		}
		// Function-module narrowing returns directly, so the transitive-include and class-children
		// steps and the final sort below do not run for it.
		if (objectType == EAbapObjectType.FUGR && !StringUtils.isEmpty(functionModuleName))
			return getFindingsForFunctionModule(uniformPath.get(), functionModuleName, findingsFilterSettings,
					historyAccessOption);

		ExtendedFindingsWithCount findings = getFindingsConsiderTransitiveIncludes(findingsFilterSettings,
				historyAccessOption, uniformPath.get());

		// Class sources may be split into files inside a folder named after the class file; each
		// child contributes its own findings and transitive includes.
		if (objectType == EAbapObjectType.CLAS) {
			List<UniformPath> children = determineChildrenPaths(uniformPath.get(), historyAccessOption);
			for (UniformPath child : children) {
				ExtendedFindingsWithCount findingsInChild = getFindingsConsiderTransitiveIncludes(findingsFilterSettings,
						historyAccessOption, child);
				findings = ExtendedFindingsWithCount.merge(findings, findingsInChild);
			}
		}

		// Sorts the merged list in place before returning it.
		FindingsSortUtils.sortFindings(findings.findings(), DEFAULT_SORTING_OPTIONS);
		return findings;
	}

	private ExtendedFindingsWithCount getFindingsForFunctionModule(UniformPath fugrMainInclude,
			String functionModuleName, FindingsFilterSettings findingsFilterSettings,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The UXX file is searched among all transitive includes of the main include, and the
		// module's include is later searched in that same set.
		AbapIncludeIndex includeIndex = openProjectIndex(AbapIncludeIndex.class, historyAccessOption);
		SetMap<String, String> outbounds = includeIndex
				.getOutboundsTransitive(Collections.singletonList(fugrMainInclude.toString()));
		// Matched on the uppercased element name, so file-name case does not matter.
		Optional<String> uxxPath = outbounds.getValues().stream()
				.filter(path -> UniformPathUtils.getElementName(path).toUpperCase().endsWith("UXX.ABAP")).findFirst();
		if (uxxPath.isEmpty()) {
			LOGGER.error("No UXX dispatch file found among includes of {}. Cannot filter by function module.",
					fugrMainInclude);
			return new ExtendedFindingsWithCount(Collections.emptyList(), new ExcludedFindingsCount(0, 0, 0, 0, 0));
		}
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		List<BasicTokenElementInfo> elements = contentIndex.getTokenElements(List.of(uxxPath.get()));
		// An empty token list or a null first entry means the UXX content cannot be read, and an
		// empty result is returned.
		if (elements.isEmpty() || elements.getFirst() == null) {
			LOGGER.error("Could not read content of UXX file {}. Cannot filter by function module.", uxxPath.get());
			return new ExtendedFindingsWithCount(Collections.emptyList(), new ExcludedFindingsCount(0, 0, 0, 0, 0));
		}
		String includeFileName = resolveIncludeNameForFunctionModule(elements.getFirst().getText(), functionModuleName);
		if (includeFileName == null) {
			LOGGER.error("Function module '{}' not found in UXX file {}.", functionModuleName, uxxPath.get());
			return new ExtendedFindingsWithCount(Collections.emptyList(), new ExcludedFindingsCount(0, 0, 0, 0, 0));
		}
		// remove all disallowed special characters from name
		String tidiedIncludeName = AbapUtils.formatAbapIdentifier(includeFileName);
		// Compares the uppercased element name with the tidied include name plus ".ABAP".
		Optional<String> includeUniformPath = outbounds.getValues().stream().filter(
				path -> UniformPathUtils.getElementName(path).toUpperCase().equals(tidiedIncludeName + ".ABAP"))
				.findFirst();
		if (includeUniformPath.isEmpty()) {
			LOGGER.error("Include file '{}' for function module '{}' not found among includes of {}.", includeFileName,
					functionModuleName, fugrMainInclude);
			return new ExtendedFindingsWithCount(Collections.emptyList(), new ExcludedFindingsCount(0, 0, 0, 0, 0));
		}
		UniformPath includePath = UniformPathCompatibilityUtil.convert(includeUniformPath.get());
		// Only the single module include is queried, without following its own includes.
		return super.retrieveFilteredFindingsWithSortingAndPagination(includePath, false, findingsFilterSettings,
				DEFAULT_SORTING_OPTIONS, NO_PAGINATION_OPTIONS);
	}

	/**
	 * Finds the include file name corresponding to the given function module from the {@code INCLUDE ... "} comment
	 * entries within the UXX dispatch file's content.
	 * <p>
	 * UXX files contain a sequence of {@code INCLUDE <name>. "<function module name>} lines. This method maps the
	 * given function module name to the include entry whose trailing comment matches it.
	 *
	 * @param uxxFileContent     the content of an {@code *UXX.abap} dispatch file
	 * @param functionModuleName name of the function module to resolve
	 * @return the matching include file name (without the {@code .ABAP} extension, e.g. {@code L_B_SAMPLELEXJ01}) or
	 * {@code null} if not found
	 */
	private static @Nullable String resolveIncludeNameForFunctionModule(String uxxFileContent,
																		String functionModuleName) {
		// The requested name is normalized once, and each comment is stripped of quotes, trimmed
		// and uppercased before comparison. The first matching INCLUDE line wins. For example, the
		// line INCLUDE LZGROUPU01. "Z_FUNCTION_NAME yields "LZGROUPU01" when the normalized name
		// is Z_FUNCTION_NAME.
		Matcher matcher = INCLUDE_WITH_COMMENT_PATTERN.matcher(uxxFileContent);
		String normalizedName = AbapUtils.convertFileNameToAbapName(functionModuleName, false);
		while (matcher.find()) {
			// Some functions have odd comments, like ""$zf_1").
			// We're interested in the main part of this comment here.
			String commentFunctionName = matcher.group(3).replace("\"", "").trim().toUpperCase();
			if (commentFunctionName.equals(normalizedName)) {
				return matcher.group(1);
			}
		}
		// No INCLUDE line carried a matching comment.
		return null;
	}

	/**
	 * Determines the children of the folder that corresponds to the given uniform path <b>minus the .abap
	 * extension</b>.
	 *
	 * @param uniformPath          path whose folder's children should be searched for
	 * @param historyAccessOption  indicates which commit should be considered
	 * @return all children of the folder, or an empty list if no such folder exists
	 */
	private List<UniformPath> determineChildrenPaths(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Only the last segment changes, so for example "src/ZCL_FOO.abap" becomes the folder path
		// "src/ZCL_FOO".
		List<String> segments = new ArrayList<>(uniformPath.getPathSegments());
		segments.set(segments.size() - 1, StringUtils.stripSuffix(segments.getLast(), ".abap"));
		UniformPath folderPath = UniformPath.ofSegments(segments);

		// Opens the container index under the name "container" at the same history option as the
		// other reads.
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "container", historyAccessOption);
		ContainerInfo folder = containerIndex.getContainer(folderPath.toString());
		if (folder == null)
			return List.of();
		return CollectionUtils.map(folder.getChildren(), UniformPathCompatibilityUtil::convert);
	}

	private ExtendedFindingsWithCount getFindingsConsiderTransitiveIncludes(
			FindingsFilterSettings findingsFilterSettings, HistoryAccessOption historyAccessOption,
			UniformPath uniformPath) throws StorageException {
		// Starts with the file's own findings, then merges in the findings of each transitively
		// included path. An include reachable through several paths appears once if getValues
		// yields distinct values.
		AbapIncludeIndex includeIndex = openProjectIndex(AbapIncludeIndex.class, historyAccessOption);
		// Get findings for main source code object
		ExtendedFindingsWithCount resultFindingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(
				uniformPath, false, findingsFilterSettings, DEFAULT_SORTING_OPTIONS, NO_PAGINATION_OPTIONS);

		// Resolve includes and add findings
		SetMap<String, String> outboundsTransitive = includeIndex
				.getOutboundsTransitive(Collections.singletonList(uniformPath.toString()));
		for (String path : outboundsTransitive.getValues()) {
			// Include paths come back as strings and are split on the uniform-path separator to
			// rebuild a UniformPath.
			UniformPath includePath = UniformPath.ofSegments(path.split(UniformPathUtils.SEPARATOR));
			ExtendedFindingsWithCount findingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(
					includePath, false, findingsFilterSettings, DEFAULT_SORTING_OPTIONS, NO_PAGINATION_OPTIONS);
			resultFindingsWithCount = ExtendedFindingsWithCount.merge(resultFindingsWithCount, findingsWithCount);
		}

		return resultFindingsWithCount;
	}

	private ImmutableList<String> lookupAbapObject(HistoryAccessOption historyAccessOption, EAbapObjectType objectType,
			String objectName) throws StorageException {
		// Tries an exact path lookup of name plus the type's file suffix first, and falls back to
		// a suffix search with ")" placed before the extension.
		String fileExtension = objectType.getMelnevoExporterFileSuffix();
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		Optional<Pair<String, ImmutableList<String>>> result = lookupIndex.lookupPath(objectName + fileExtension,
				PathLookupOptions.defaults());
		if (result.isPresent()) {
			return result.get().getSecond();
		}

		return lookupIndex.lookupSuffix(objectName + ")" + fileExtension);
	}

	/**
	 * A path that cannot be parsed is logged and treated as not of the requested type, so it is
	 * skipped instead of failing the request.
	 */
	private static boolean isOfType(String uniformPath, EAbapObjectType objType) {
		ParsedAbapElementPath parsedPath;
		try {
			parsedPath = new ParsedAbapElementPath(uniformPath, false);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
		return parsedPath.getElementName().getObjectType() == objType;
	}
}
