/*
 * Serves findings for ABAP code, either for the whole code root or for one named ABAP object. For
 * a single object, the name is adjusted for function groups, resolved to candidate paths through a
 * path lookup index, and narrowed to a path whose parsed object type matches. Findings are then
 * collected for that path and for every include it reaches transitively. For classes, the children
 * of the folder named after the class are added the same way. The merged result is sorted with the
 * default options before it is returned.
 */
package com.melnevo.service.findings;

import com.google.common.collect.ImmutableList;
import com.melnevo.index.findings.calculation.ExcludedFindingsCount;
import com.melnevo.service.findings.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.service.findings.options.FindingSortOptions;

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
import eu.galriro.check.framework.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * REST endpoints for querying information about individual ABAP elements.
 */
@Path("api/projects/{project}/findings/abap")
public class AbapElementFindingsService extends ElementFindingsServiceBase implements IAbapElementFindingsServiceApi {

	/**
	 * Shared by the per-path retrieval and by the final sort of the merged findings.
	 */
	private static final FindingSortOptions DEFAULT_SORTING_OPTIONS = new FindingSortOptions();
	/**
	 * Per-path retrieval is not paginated, so merging across includes and children sees every
	 * finding.
	 */
	private static final FindingsPaginationOptions NO_PAGINATION_OPTIONS = FindingsPaginationOptions.all();
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Group 1 optionally captures a leading namespace enclosed in exclamation marks, and group 2
	 * takes the rest. For example, "!NS!FOO" gives "!NS!" and "FOO", while "FOO" gives null and
	 * "FOO". Because the whole pattern can match an empty string, find always succeeds.
	 */
	private static final Pattern NAMESPACED_OBJECT_PATTERN = Pattern.compile("(![^!]+!)?(.*)");

	@Override
	public ExtendedFindingsWithCount getAbapFindings(FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions) throws StorageException {
		// Searches the code root with the caller's own sort and pagination options.
		return super.retrieveFilteredFindingsWithSortingAndPagination(
				UniformPath.codeRoot(), false, findingsFilterSettings, sortOptions, paginationOptions);
	}

	@Override
	public ExtendedFindingsWithCount getAbapFindings(EAbapObjectType objectType, String objectName,
			FindingsFilterSettings findingsFilterSettings,
			boolean reportMissingObjects) throws StorageException {
		// Function groups are looked up by their main program name, with "SAPL" placed after any
		// namespace. For example, "!NS!FOO" becomes "!NS!SAPLFOO" and "FOO" becomes "SAPLFOO";
		// emptyIfNull covers the case with no namespace.
		if (objectType == EAbapObjectType.FUGR) {
			Matcher matcher = NAMESPACED_OBJECT_PATTERN.matcher(objectName);
			CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + objectName);

			objectName = StringUtils.emptyIfNull(matcher.group(1)) + "SAPL" + matcher.group(2);
		}

		// Every index opened below uses this option, so all lookups read the same history state.
		HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());

		List<String> paths = lookupAbapObject(historyAccessOption, objectType, objectName);
		// Only candidates whose parsed object type equals the requested type qualify, and findAny
		// takes one of them if several match.
		Optional<UniformPath> uniformPath =
				paths.stream().filter(path -> isOfType(path, objectType)).findAny().map(UniformPathCompatibilityUtil::convert);

		if (uniformPath.isEmpty()) {
			// When missing objects are not reported, the result is an empty list with every
			// excluded count set to zero instead of a 404.
			if (reportMissingObjects) {
				throw new NotFoundException("Source object not found.");
			}
			return new ExtendedFindingsWithCount(Collections.emptyList(), new ExcludedFindingsCount(0, 0, 0, 0, 0));
		}

		ExtendedFindingsWithCount findings =
				getFindingsConsiderTransitiveIncludes(findingsFilterSettings, historyAccessOption, uniformPath.get());

		// The findings of each child are collected together with that child's own transitive
		// includes.
		if (objectType == EAbapObjectType.CLAS) {
			for (UniformPath childPath : determineChildrenPaths(uniformPath.get(), historyAccessOption)) {
				ExtendedFindingsWithCount findingsInChild =
						getFindingsConsiderTransitiveIncludes(findingsFilterSettings, historyAccessOption, childPath);
				findings = ExtendedFindingsWithCount.merge(findings, findingsInChild);
			}
		}

		// Results arrive per path and are merged, so the combined list is sorted once here.
		FindingsSortUtils.sortFindings(findings.findings(), DEFAULT_SORTING_OPTIONS);
		return findings;
	}

	/**
	 * Given a class, returns the paths of the children of the folder that has the class's path without the
	 * ".abap" extension, or an empty list if there is no such folder.
	 */
	private List<UniformPath> determineChildrenPaths(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The segments are copied so the last one can be replaced; for example, a/b/CL_FOO.abap
		// becomes the folder a/b/CL_FOO.
		List<String> segments = new ArrayList<>(uniformPath.getPathSegments());
		segments.set(segments.size() - 1, StringUtils.stripSuffix(segments.getLast(), ".abap"));
		UniformPath folderPath = UniformPath.ofSegments(segments);

		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
		ContainerInfo folder = containerIndex.getContainer(folderPath.toString());
		// If there is no such folder, the class contributes no child findings.
		if (folder == null) {
			return List.of();
		}

		return CollectionUtils.map(folder.getChildren(), UniformPathCompatibilityUtil::convert);
	}

	/**
	 * Returns the findings in the given object, and in the objects that are transitively included by it.
	 */
	private ExtendedFindingsWithCount getFindingsConsiderTransitiveIncludes(
			FindingsFilterSettings findingsFilterSettings, HistoryAccessOption historyAccessOption,
			UniformPath uniformPath) throws StorageException {
		AbapIncludeIndex includeIndex = openProjectIndex(AbapIncludeIndex.class, historyAccessOption);
		// The object's own findings come first, and the findings of each transitive include are
		// merged in after them.
		ExtendedFindingsWithCount resultFindingsWithCount =
				super.retrieveFilteredFindingsWithSortingAndPagination(uniformPath, false, findingsFilterSettings, DEFAULT_SORTING_OPTIONS, NO_PAGINATION_OPTIONS);

		SetMap<String, String> outboundsTransitive = includeIndex.getOutboundsTransitive(Collections.singletonList(uniformPath.toString()));
		for (String path : outboundsTransitive.getValues()) {
			// Include paths come back from the index as strings, so they are split on the
			// separator to rebuild the path.
			UniformPath includePath = UniformPath.ofSegments(path.split(UniformPathUtils.SEPARATOR));
			ExtendedFindingsWithCount findingsWithCount =
					super.retrieveFilteredFindingsWithSortingAndPagination(includePath, false, findingsFilterSettings, DEFAULT_SORTING_OPTIONS, NO_PAGINATION_OPTIONS);
			resultFindingsWithCount = ExtendedFindingsWithCount.merge(resultFindingsWithCount, findingsWithCount);
		}
		return resultFindingsWithCount;
	}

	/**
	 * Looks up the ABAP object with the given name and returns possible paths where the object might be stored.
	 */
	private ImmutableList<String> lookupAbapObject(HistoryAccessOption historyAccessOption, EAbapObjectType objectType,
			String objectName) throws StorageException {
		// DDIC types use ".abap_ddic", CDS types use ".abap_cds", and all other types use ".abap".
		String fileExtension = ".abap";
		if (EAbapObjectType.DDIC_OBJECT_TYPES.contains(objectType)) {
			fileExtension = ".abap_ddic";
		} else if (EAbapObjectType.CDS_OBJECT_TYPES.contains(objectType)) {
			fileExtension = ".abap_cds";
		}

		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		// An exact path lookup is tried first.
		Optional<Pair<String, ImmutableList<String>>> result = lookupIndex.lookupPath(objectName + fileExtension);
		if (result.isPresent()) {
			return result.get().getSecond();
		}

		// The fallback matches paths that end with the name followed by ")" and the extension, for
		// example a path ending in "(FOO).abap".
		return lookupIndex.lookupSuffix(objectName + ")" + fileExtension);
	}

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
