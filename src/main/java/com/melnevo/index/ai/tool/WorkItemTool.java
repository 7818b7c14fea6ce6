package com.melnevo.index.ai.tool;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;
import com.melnevo.wia.EWorkItemType;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Provides two agentic tools that let the AI give review findings more depth by consulting work items -- including
 * spec items relevant for requirements tracing -- from the commit under review: <ul>
 * <li>{@code searchWorkItems} lets the AI search for work items by keywords, for example, an identifier taken from the
 * change -- before it commits to reading the full content of any single work item.</li>
 * <li>{@code readWorkItems} lets the AI read the details of concrete work items, e.g., those that look relevant for
 * the change under review. This is needed, for example, for requirements tracing to judge whether the change conforms
 * to the requirements specified in the work items found via {@code searchWorkItems} -- which, in contrast to plain
 * issue items, also carry typed links between work items.</li>
 * </ul>
 *
 * <p>
 * Which kinds of work items may be searched and read is defined by the allowed {@link EWorkItemType}s. As long as spec
 * items are among the allowed types, they are found via the project's spec item branches; reading them additionally
 * requires that the {@link SpecItemIndex} has been built for that branch.
 *
 * <p>
 * Both tools resolve their work items from the indexes at call time. They do not search the source code.
 */
@NullMarked
public class WorkItemTool {

	public static final String USAGE_INSTRUCTION = "The work-item tools (searchWorkItems, readWorkItems) let you find issue-tracker issues, requirements/spec items, and test items related to the code under review -- for example, a requirement the change must conform to, or a previous bug ticket in the same area -- and read their content. Search first with specific terms to cheaply scan candidates, then read only the few work items that look relevant.";

	/** The maximum number of search results by default, in case {@code searchWorkItems} is called without a limit. */
	private static final int DEFAULT_MAX_MATCHES = 50;

	/** Terms shorter than this are ignored during search. */
	private static final int MIN_TERM_LENGTH = 2;

	/** The maximum number of index words a single search term prefix is expanded to. */
	private static final int MAX_TERM_EXPANSIONS = 200;

	private final ProjectStorageSystem projectStorageSystem;

	private final Set<String> specItemBranches;

	private final Set<EWorkItemType> allowedTypes;

	private WorkItemTool(ProjectStorageSystem projectStorageSystem, Set<String> specItemBranches,
			Set<EWorkItemType> allowedTypes) {
		this.projectStorageSystem = projectStorageSystem;
		// Defensive copies, so later changes to the caller's sets do not change what the tool
		// allows.
		this.specItemBranches = Set.copyOf(specItemBranches);
		this.allowedTypes = EnumSet.copyOf(allowedTypes);
	}

	/** Creates the tool for the commit under review ({@code sourceHead}). */
	public static WorkItemTool create(ProjectStorageSystem projectStorageSystem, CommitDescriptor sourceHead,
			Set<EWorkItemType> allowedTypes) throws StorageException {
		return forBranches(projectStorageSystem, resolveSpecItemBranches(projectStorageSystem, sourceHead),
				allowedTypes);
	}

	/** Test seam: creates the tool for exactly the given spec item branches. */
	@VisibleForTesting
	static WorkItemTool forBranches(ProjectStorageSystem projectStorageSystem, Set<String> specItemBranches,
			Set<EWorkItemType> allowedTypes) {
		// An empty set would also make EnumSet.copyOf in the constructor fail, since it cannot
		// copy an empty non-EnumSet collection.
		if (allowedTypes.isEmpty()) {
			throw new IllegalArgumentException(
					"At least one work item type must be allowed, otherwise the tool cannot return anything. Do not register the tool at all instead.");
		}
		return new WorkItemTool(projectStorageSystem, specItemBranches, allowedTypes);
	}

	private static Set<String> resolveSpecItemBranches(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceHead) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(projectStorageSystem);
		return SpecItemIndex.getPossibleSpecItemBranches(sourceHead.getBranchName(), projectConfiguration);
	}

	/**
	 * Searches for work items whose id, subject, or description match all of the given search terms.
	 *
	 * @param query
	 * 		Search terms, for example, an identifier taken from the change under review. Matching is case-insensitive
	 * 		and independent of the word order and position within the text.
	 * @param types
	 * 		The work item types to search. Types that are not allowed for this tool are ignored; if this is empty, all
	 * 		allowed types are searched.
	 * @param limit
	 * 		The maximum number of returned work items. {@code 0} or less uses the default.
	 */
	@Tool("""
			Search work items (issue-tracker issues, requirements/spec items, and test items) by matching search terms \
			against their id, title/subject, and description. Use this to find work items related to the code under \
			review, for example a requirement the change must conform to or a previous bug ticket in the same area. \
			Search with specific terms taken from the code under review -- an identifier, an error term, or a domain \
			noun. A work item matches only if it matches every term. Returns only ids and subjects, best matches \
			first; call readWorkItems to fetch the full content of the work items you are interested in.""")
	public List<WorkItemMatch> searchWorkItems(
			@P("Search terms, separated by spaces. Matching is case-insensitive, and each term matches any word that "
					+ "starts with it, so 'login' also matches 'loginFlow'. Use specific terms (for example a class or "
					+ "method name, an error term, or a ticket id like 'TS-1234'); terms shorter than two characters "
					+ "are ignored.") String query,
			@P("Work item types to search. Empty for all types. ISSUE_ITEM: issue-tracker tickets such as bugs, "
					+ "tasks, or stories. SPEC_ITEM: requirements/specification items imported from a requirements "
					+ "management tool, describing what the software must do. TEST_ITEM: test specifications or test "
					+ "cases tracked alongside those requirements.") Set<EWorkItemType> types,
			@P("Maximum number of work items to return. 0 or negative uses the default.") int limit)
			throws StorageException {
		List<String> terms = extractSearchTerms(query);
		// Rejects an empty query, or one made only of one-character terms, with a message meant
		// for the LLM so it can retry instead of receiving an empty result.
		if (terms.isEmpty()) {
			throw new IllegalArgumentException("The query '" + query + "' contains no usable search term. "
					+ "Search with a specific term from the code under review (for example a class or method name, "
					+ "an error term, or a ticket id like 'TS-1234'). Terms must be at least 2 characters long.");
		}
		Set<EWorkItemType> requestedTypes = effectiveTypes(types);
		// Happens when the LLM asks only for types that are not allowed. In that case nothing is
		// searched and no index is opened.
		if (requestedTypes.isEmpty()) {
			return List.of();
		}

		var effectiveLimit = effectiveLimit(limit);
		// The indexes are opened once per call and shared by all resolutions in that call.
		var issueIndex = openIssueIndex();
		var specItemIndexes = openSpecItemIndexes();

		List<WorkItemMatch> matches = new ArrayList<>();
		// The limit is checked before each item is resolved, so at most effectiveLimit items are
		// loaded. Candidates that do not resolve or have a type that was not requested do not
		// count toward the limit.
		for (String candidateId : findCandidateIds(terms, requestedTypes)) {
			if (matches.size() >= effectiveLimit) {
				break;
			}
			var item = resolveIssue(candidateId, issueIndex, specItemIndexes);
			// The candidate ids from the search index are grouped by source type only, which
			// cannot tell spec items and test items apart, so the resolved item's type is checked
			// again here.
			if (item != null && requestedTypes.contains(item.getWorkItemType())) {
				matches.add(new WorkItemMatch(item.getIdAsString(), item.getSubject(),
						item.getHumanReadableType()));
			}
		}
		return matches;
	}

	/**
	 * Reads the full content of the work items with the given ids.
	 */
	@Tool("""
			Read the content of the given work items by id. Pass the ids returned by searchWorkItems. Returns the \
			subject, the description, status, custom fields, and (for requirements/test items) the typed links to \
			other work items used for requirements tracing. Ids that could not be resolved are reported separately \
			in notFoundIds.""")
	public WorkItemReadResult readWorkItems(
			@P("Work item ids in the form 'connectorId|externalId' to read.") List<String> ids)
			throws StorageException {
		var issueIndex = openIssueIndex();
		var specItemIndexes = openSpecItemIndexes();

		List<WorkItemDetails> items = new ArrayList<>();
		List<String> notFoundIds = new ArrayList<>();
		for (String id : ids) {
			var item = resolveIssue(id, issueIndex, specItemIndexes);
			// An item whose type is not allowed is reported as not found rather than as forbidden,
			// the same as an id that does not exist.
			if (item != null && allowedTypes.contains(item.getWorkItemType())) {
				items.add(toWorkItemDetails(item));
			} else {
				notFoundIds.add(id);
			}
		}
		return new WorkItemReadResult(items, notFoundIds);
	}

	/**
	 * Finds the ids of work items that match all of the given {@code terms}. Candidates per term are resolved via
	 * prefix expansion on the inverted index; the work items are not loaded. Returns an empty list if no word in the
	 * index matches one of the terms' prefixes.
	 */
	private List<String> findCandidateIds(List<String> terms, Set<EWorkItemType> requestedTypes)
			throws StorageException {
		if (terms.isEmpty()) {
			return List.of();
		}
		Set<ESearchTokenSourceType> sourceTypes = toSourceTypes(requestedTypes);

		var searchIndex = openInvertedCodeSearchIndex();
		// The first term's ids seed the result, copied into a mutable map because
		// retainIdsMatchingTerm removes entries from it in place.
		var significanceById = new LinkedHashMap<>(findIdsForTerm(searchIndex, terms.get(0), sourceTypes));
		for (String term : terms.subList(1, terms.size())) {
			// Once no id is left, later terms cannot add any, so the remaining index lookups are
			// skipped.
			if (significanceById.isEmpty()) {
				return List.of();
			}
			retainIdsMatchingTerm(significanceById, findIdsForTerm(searchIndex, term, sourceTypes));
		}

		// Ordering by descending significance gives the "best matches first" the search tool
		// promises. Sorting ties by id makes equal-significance results stable across calls, so a
		// limit cuts at the same place each time.
		return significanceById.entrySet().stream()
				// highest significance first; ties are broken by the id
				.sorted(Comparator.comparingInt(Map.Entry<String, Integer>::getValue).reversed()
						.thenComparing(Map.Entry::getKey))
				.map(Map.Entry::getKey).toList();
	}

	/**
	 * Intersects the ids matching one term with those matching the previous terms, and bumps the significance
	 * of ids that match the current term (significance = max over all matching terms).
	 */
	private static void retainIdsMatchingTerm(Map<String, Integer> significanceById,
			Map<String, Integer> significanceForTerm) {
		// Narrows to ids matching every term so far; after the loop only ids matching all terms
		// remain. Example: {A=3, B=5} and the term's {B=2, C=9} give {B=5}, since 5 is the max of
		// 5 and 2. C is dropped because it missed an earlier term.
		significanceById.keySet().retainAll(significanceForTerm.keySet());
		// Runs after retainAll, so computeIfPresent only touches ids that survived the
		// intersection and never adds an id that matched only this term.
		significanceForTerm
				.forEach((id, termSignificance) -> significanceById.computeIfPresent(id,
						(s, significance) -> Math.max(significance, termSignificance)));
	}

	private static Map<String, Integer> findIdsForTerm(InvertedCodeSearchIndex searchIndex, String term,
			Set<ESearchTokenSourceType> sourceTypes) throws StorageException {
		// The term is lowercased before the prefix lookup, which gives case-insensitive matching
		// as long as the index stores its words in lowercase. At most MAX_TERM_EXPANSIONS words
		// are taken per prefix, so a very short, common prefix can miss items whose matching word
		// lies past that cutoff.
		List<SearchToken> wordsWithPrefix = searchIndex.getTokensByPrefix(term.toLowerCase(), MAX_TERM_EXPANSIONS);
		if (wordsWithPrefix.isEmpty()) {
			return Map.of();
		}
		Map<String, Integer> significanceById = new LinkedHashMap<>();
		for (List<SearchToken> tokens : searchIndex
				.getTokensByText(CollectionUtils.map(wordsWithPrefix, SearchToken::getText))) {
			for (SearchToken token : tokens) {
				// Tokens from sources of types not requested, for example code, are dropped here,
				// so only work item ids come back as candidates.
				if (sourceTypes.contains(token.getSourceType())) {
					// One item can match several expanded words; it keeps the highest significance
					// among them rather than a sum.
					significanceById.merge(token.getSourceName(), token.getSignificance(), Math::max);
				}
			}
		}
		return significanceById;
	}

	private static Set<ESearchTokenSourceType> toSourceTypes(Set<EWorkItemType> types) {
		Set<ESearchTokenSourceType> sourceTypes = EnumSet.noneOf(ESearchTokenSourceType.class);
		for (EWorkItemType type : types) {
			if (type == EWorkItemType.ISSUE_ITEM) {
				sourceTypes.add(ESearchTokenSourceType.ISSUE);
			} else {
				sourceTypes.add(ESearchTokenSourceType.SPEC_ITEM);
			}
		}
		return sourceTypes;
	}

	private static List<String> extractSearchTerms(String query) {
		List<String> terms = new ArrayList<>();
		Matcher matcher = CodeSearchSynchronizer.TOKENIZATION_PATTERN.matcher(query);
		while (matcher.find()) {
			String term = matcher.group();
			if (term.length() >= MIN_TERM_LENGTH) {
				terms.add(term);
			}
		}
		return terms;
	}

	/**
	 * Resolves a work item by its internal id ({@code connectorId|externalId}) from the issue index or, if it is not
	 * found there, from any of the relevant spec item indexes.
	 *
	 * @return the work item, or {@code null} if it is not in the index.
	 */
	private static @Nullable MelnevoIssue resolveIssue(String id, IssueIndex issueIndex,
			List<SpecItemIndex> specItemIndexes) throws StorageException {
		// Malformed ids from the LLM give null, and then a notFound entry, instead of an exception
		// from fromInternalId.
		if (!MelnevoIssueId.isValidInternalId(id)) {
			return null;
		}
		var issueId = MelnevoIssueId.fromInternalId(id);
		// The issue index is asked first. A spec item index is only asked when the issue index has
		// no item for the id, and the first spec item branch that has the id wins.
		var issue = issueIndex.getIssue(issueId);
		if (issue != null) {
			return issue;
		}
		for (var specItemIndex : specItemIndexes) {
			var specItem = specItemIndex.getIssue(issueId);
			if (specItem != null) {
				return specItem;
			}
		}
		return null;
	}

	private List<SpecItemIndex> openSpecItemIndexes() throws StorageException {
		List<SpecItemIndex> specItemIndexes = new ArrayList<>();
		for (String branch : specItemBranches) {
			specItemIndexes.add(openSpecItemIndex(branch));
		}
		return specItemIndexes;
	}

	private IssueIndex openIssueIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueIndex.class, null);
	}

	private SpecItemIndex openSpecItemIndex(String branch) throws StorageException {
		// Reads the head of the given branch, so spec items reflect that branch's latest state
		// rather than a particular commit.
		return projectStorageSystem.openProjectIndex(SpecItemIndex.class, HistoryAccessOption.readHead(branch));
	}

	private InvertedCodeSearchIndex openInvertedCodeSearchIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(InvertedCodeSearchIndex.class, null);
	}

	/**
	 * Returns the types asked for by the LLM restricted to the allowed types, or all allowed types if none are asked
	 * for.
	 *
	 * @param types
	 * 		all types asked for by the LLM
	 */
	private Set<EWorkItemType> effectiveTypes(@Nullable Set<EWorkItemType> types) {
		if (types == null || types.isEmpty()) {
			// Returns the tool's own set. Callers must not modify it, or they would change the
			// allowed types.
			return allowedTypes;
		}
		// Copies the requested types before retainAll, so the caller's set is never changed. This
		// is only reached when types is non-empty, which EnumSet.copyOf requires.
		Set<EWorkItemType> effectiveTypes = EnumSet.copyOf(types);
		effectiveTypes.retainAll(allowedTypes);
		return effectiveTypes;
	}

	private static int effectiveLimit(int limit) {
		return limit > 0 ? limit : DEFAULT_MAX_MATCHES;
	}

	private static WorkItemDetails toWorkItemDetails(MelnevoIssue item) {
		var customFields = zipCustomFields(item);
		List<WorkItemLink> links = List.of();
		// Only spec items carry typed links; every other item gets an empty link list.
		if (item instanceof SpecItem specItem) {
			links = buildLinks(specItem);
		}
		return new WorkItemDetails(item.getIdAsString(), item.getHumanReadableType(), item.getSubject(),
				item.getStatus(), item.isClosed(), item.getDescription(), item.getUrl(), customFields, links);
	}

	/**
	 * Zips the custom field names with their values into one field name -> value map.
	 */
	private static Map<String, String> zipCustomFields(MelnevoIssue item) {
		List<String> names = item.getAdditionalFieldNames();
		List<String> values = item.getAdditionalFieldValues();

		Map<String, String> customFields = new LinkedHashMap<>();
		// Relies on names and values being parallel lists; values must have at least as many
		// entries as names. A repeated name keeps its last value.
		for (int i = 0; i < names.size(); i++) {
			var value = values.get(i);
			customFields.put(names.get(i), value);
		}
		return customFields;
	}

	private static List<WorkItemLink> buildLinks(SpecItem specItem) {
		List<String> roles = specItem.getLinkRoles();
		List<List<MelnevoIssueId>> linkedItems = specItem.getLinkedSpecItems();

		List<WorkItemLink> links = new ArrayList<>();
		// Roles and linked item lists are parallel by index. Entry i of getLinkedSpecItems holds
		// the targets for role i.
		for (int i = 0; i < roles.size(); i++) {
			links.add(new WorkItemLink(roles.get(i), CollectionUtils.map(linkedItems.get(i), MelnevoIssueId::toString)));
		}
		return links;
	}

	@NullMarked
	public record WorkItemMatch(String id, String subject, String type) {
	}

	@NullMarked
	public record WorkItemDetails(String id, String type, String subject, String status, boolean closed,
								  String description, String url, Map<String, String> customFields,
								  List<WorkItemLink> links) {
	}

	@NullMarked
	public record WorkItemReadResult(List<WorkItemDetails> items, List<String> notFoundIds) {
	}

	@NullMarked
	public record WorkItemLink(String role, List<String> targetIds) {
	}
}
