package com.melnevo.index.ai.reviewagent;

import com.melnevo.core.ai.reviewagent.model.EReviewAgentTool;
import com.melnevo.index.ai.tool.CommitHistoryTool;
import com.melnevo.index.ai.tool.DependencyLookupTool;
import com.melnevo.index.ai.tool.FileSearchTool;
import com.melnevo.index.ai.tool.FindingDescriptionTool;
import com.melnevo.index.ai.tool.FindingsTool;
import com.melnevo.index.ai.tool.MergeRequestAddedFindingsTool;
import com.melnevo.index.ai.tool.WorkItemTool;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.wia.EWorkItemType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Maps the agent configuration's {@link EReviewAgentTool} selection to concrete
 * tool instances and to the system-prompt usage instructions that
 * tell the LLM when and how to call them.
 * <p>
 * The tools themselves are review-scoped (bound to the merge request's source
 * head commit or to the merge request itself). This class selects the tools
 * and provides the per-tool instructions that are appended to the system prompt.
 */
@NullMarked
public class ReviewAgentToolProvisioner {

	private ReviewAgentToolProvisioner() {
	}

	/**
	 * Builds the tool objects selected by the agent's configuration, in a stable
	 * order (the enum's declaration order). The factory is only invoked for the
	 * selected tools, so wasteful setup is skipped for deselected ones.
	 */
	public static List<Object> buildTools(Set<EReviewAgentTool> selection, IReviewAgentToolFactory factory)
			throws StorageException {
		List<Object> tools = new ArrayList<>();
		// Iterating the enum rather than the selection fixes the tool order to the declaration
		// order, whatever the iteration order of the given set is.
		for (EReviewAgentTool tool : EReviewAgentTool.values()) {
			if (selection.contains(tool)) {
				// The factory is called only for selected tools, so tools that were not chosen
				// never open storage and never throw a StorageException.
				tools.add(factory.create(tool));
			}
		}
		return tools;
	}

	/**
	 * Creates a factory of review-scoped tools bound to a merge request's source
	 * head commit and identifier. Each call of the factory creates a new tool
	 * instance.
	 *
	 * @param projectStorageSystem    the project's storage system, injected into the
	 *                                tools
	 * @param sourceHeadCommit        the merge request's source head commit, the
	 *                                working-tree reference for the tools
	 * @param mergeRequestIdentifier  the merge request identifier the added-findings
	 *                                tool is scoped to
	 */
	public static IReviewAgentToolFactory reviewScopedFactory(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceHeadCommit, MergeRequestIdentifier mergeRequestIdentifier) {
		// A new tool instance is built on every call; nothing is cached, so calling the factory
		// twice for one tool yields two separate instances.
		return tool -> switch (tool) {
			case FILE_SEARCH -> FileSearchTool.forCommit(projectStorageSystem, sourceHeadCommit);
			case DEPENDENCY_LOOKUP -> DependencyLookupTool.forCommit(projectStorageSystem, sourceHeadCommit);
			case COMMIT_HISTORY -> CommitHistoryTool.forCommit(projectStorageSystem, sourceHeadCommit);
			case FINDING_DESCRIPTION -> FindingDescriptionTool.create(projectStorageSystem);
			case FINDINGS -> FindingsTool.forCommit(projectStorageSystem, sourceHeadCommit);
			// This is the only tool scoped to the merge request identifier rather than to the
			// source head commit.
			case MERGE_REQUEST_ADDED_FINDINGS ->
					MergeRequestAddedFindingsTool.forMergeRequest(projectStorageSystem, mergeRequestIdentifier);
			// The work-item tool is given every work-item type, so the search it offers is not
			// restricted to one kind of item.
			case WORK_ITEM -> WorkItemTool.create(projectStorageSystem, sourceHeadCommit, EnumSet.allOf(EWorkItemType.class));
		};
	}

	/**
	 * Returns one usage instruction per selected tool, in the enum's declaration
	 * order, or the empty list for an empty selection. The instructions are meant
	 * to be appended to the system prompt.
	 */
	public static List<String> toolUsageInstructions(Set<EReviewAgentTool> selection) {
		List<String> instructions = new ArrayList<>();
		// This loop has the same order and filter as buildTools, which keeps the system-prompt
		// instructions lined up one to one with the tools provided.
		for (EReviewAgentTool tool : EReviewAgentTool.values()) {
			if (selection.contains(tool)) {
				instructions.add(usageInstruction(tool));
			}
		}
		return instructions;
	}

	private static String usageInstruction(EReviewAgentTool tool) {
		// The texts name tool functions such as glob, grep, read and getFileHistory; renaming
		// those functions in the tools requires updating these instructions.
		return switch (tool) {
			case FILE_SEARCH -> "The source code that Melnevo analyzed at the merge request's source commit is "
					+ "available through the provided search tools (glob, grep, read). When the diff alone is not "
					+ "enough to judge a change -- for example a called method, type, or constant is not shown -- "
					+ "use them to inspect the surrounding code before drawing a conclusion.\n\n"
					+ "The file paths you are given -- in the diff headers, and in a finding you are asked to check "
					+ "-- are already the complete paths that read accepts. Pass such a path to read unchanged. "
					+ "Do NOT call glob to locate a file whose path you already have; glob is only for discovering "
					+ "files you were given no path for.";
			case DEPENDENCY_LOOKUP ->
					"To understand how a changed file relates to the rest of the project, prefer the dependency "
							+ "lookup tools (which return Melnevo's precomputed outgoing and incoming dependencies) "
							+ "over grepping for import statements.";
			case COMMIT_HISTORY -> "The commit-history tools (getFileHistory, searchCommits, readFileAtRevision, "
					+ "diffFileBetweenRevisions) let you trace why existing code looks the way it does -- the ticket "
					+ "behind a change, or what a past commit changed.";
			case FINDING_DESCRIPTION -> "When a Melnevo finding is given to you (for example among the ones the "
					+ "merge request adds), you can look up what its finding type means by calling the finding "
					+ "description tool with the finding's type ID, such as \"Redundancy/Clones\". Use it to "
					+ "understand why Melnevo reports it and how it is normally addressed.";
			case FINDINGS -> "To find out which code quality findings Melnevo already reports for a file, call the "
					+ "findings tool with the file's uniform path. You can restrict the result to a line range or "
					+ "request all Melnevo findings in the file. Use it to check whether a finding you are about to "
					+ "report is already known and to understand the existing quality of the code the merge request "
					+ "touches.";
			case MERGE_REQUEST_ADDED_FINDINGS -> "To see the Melnevo findings this merge request newly introduces "
					+ "(those added between the merge base and the merge request's source head), call the "
					+ "added-findings tool. Use it to focus your review on the quality problems the change itself "
					+ "brings in.";
			case WORK_ITEM -> "The work-item tools (searchWorkItems, readWorkItems) let you find issue-tracker "
					+ "issues, requirements/spec items, and test items related to the code under review -- for "
					+ "example, a requirement the change must conform to, or a previous bug ticket in the same area "
					+ "-- and read their content. Search first with specific terms to cheaply scan candidates, then "
					+ "read only the few work items that look relevant.";
		};
	}

	/**
	 * Creates a review-scoped tool object for a single tool, invoked lazily so
	 * setup is skipped for deselected tools.
	 */
	@FunctionalInterface
	public interface IReviewAgentToolFactory {
		/** Creates the tool object for {@code tool}, throwing if its storage cannot be opened. */
		Object create(EReviewAgentTool tool) throws StorageException;
	}
}
