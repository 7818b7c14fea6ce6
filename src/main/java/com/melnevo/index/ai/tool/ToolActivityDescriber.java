package com.melnevo.index.ai.tool;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/**
 * Turns the model's chosen tool calls into short, human-readable activity descriptions for the thinking display.
 * <p>
 * Pairs each agent tool's name with a readable phrase and its salient argument. Keep it in sync with the tool set
 * wired into the agent; {@link #describedToolNames()} lets tests enforce that.
 */
@NullMarked
public final class ToolActivityDescriber {

	/**
	 * This limits how much of a long argument, such as a pattern or joined id list, reaches the
	 * display line before an ellipsis is added.
	 */
	private static final int MAX_ARGUMENT_LENGTH = 120;

	/**
	 * Maps an agent tool's name to the phrase shown when it is used and the name of the argument that carries the
	 * salient detail (a file path, a pattern, an id) — or {@code null} when the tool needs no detail.
	 */
	private static final Map<String, ToolActivity> ACTIVITIES_BY_TOOL_NAME = Map.ofEntries(
			Map.entry("glob", new ToolActivity("Looking for files matching", "pattern")),
			Map.entry("grep", new ToolActivity("Searching the code for", "pattern")),
			Map.entry("read", new ToolActivity("Reading", "path")),
			Map.entry("getFileHistory", new ToolActivity("Reading the change history of", "path")),
			Map.entry("searchCommits", new ToolActivity("Searching commit messages for", "pattern")),
			Map.entry("readFileAtRevision", new ToolActivity("Reading an earlier version of", "path")),
			Map.entry("diffFileBetweenRevisions", new ToolActivity("Comparing two versions of", "path")),
			Map.entry("getOutgoingDependencies", new ToolActivity("Looking up what is used by", "uniformPath")),
			Map.entry("getIncomingDependencies", new ToolActivity("Looking up what uses", "uniformPath")),
			Map.entry("countDependenciesBetween",
					new ToolActivity("Counting the dependencies from files matching", "sourcePattern")),
			Map.entry("getFindings", new ToolActivity("Looking up findings in", "uniformPath")),
			Map.entry("getFindingDescription", new ToolActivity("Looking up the finding type", "findingTypeId")),
			Map.entry("getAddedFindings", new ToolActivity("Looking up the findings this merge request adds", null)),
			Map.entry("searchWorkItems", new ToolActivity("Searching work items for", "query")),
			Map.entry("readWorkItems", new ToolActivity("Reading the work items", "ids")));

	private ToolActivityDescriber() {
	}

	/** The tool names this describer knows how to describe. Used by tests to keep it in sync with the agent. */
	@VisibleForTesting
	static Set<String> describedToolNames() {
		return ACTIVITIES_BY_TOOL_NAME.keySet();
	}

	/**
	 * Describes every tool request the model chose for one reasoning step.
	 *
	 * @param toolRequests the tool calls the model asked for, in order
	 * @return one readable phrase per tool call, in order
	 */
	public static List<String> describeEach(List<ToolExecutionRequest> toolRequests) {
		// Output keeps the request order and length, so index i describes toolRequests.get(i).
		return toolRequests.stream().map(ToolActivityDescriber::describeSingle).toList();
	}

	/**
	 * Collapses a step's tool descriptions into a single summary line — the first tool's phrase, with how many more
	 * there were appended.
	 *
	 * @return the summary line, or {@code null} for a step with no tool calls
	 */
	public static @Nullable String summarize(List<String> toolDescriptions) {
		if (toolDescriptions.isEmpty()) {
			return null;
		}
		if (toolDescriptions.size() == 1) {
			return toolDescriptions.getFirst();
		}
		// For example, three descriptions give "Reading Foo.java (+2 more)".
		return toolDescriptions.getFirst() + " (+" + (toolDescriptions.size() - 1) + " more)";
	}

	/** Describes one tool call with its salient argument, falling back to the tool name for unknown tools. */
	private static String describeSingle(ToolExecutionRequest toolRequest) {
		ToolActivity activity = ACTIVITIES_BY_TOOL_NAME.get(toolRequest.name());
		if (activity == null) {
			return toolRequest.name();
		}
		// A tool without a salient argument, like getAddedFindings, is shown as its phrase alone.
		if (activity.argumentName() == null) {
			return activity.phrase();
		}
		String argument = readArgument(toolRequest, activity.argumentName());
		// A missing, unparsable or empty argument degrades to just the phrase rather than leaving
		// a dangling space.
		if (StringUtils.isEmpty(argument)) {
			return activity.phrase();
		}
		return activity.phrase() + " " + StringUtils.truncateWithEllipsis(argument, MAX_ARGUMENT_LENGTH);
	}

	/**
	 * Reads a single named argument as text, joining a JSON array's values with a comma. A scalar is taken as its
	 * text value rather than its JSON serialization, so string arguments stay human-readable. Returns an empty string
	 * when the argument is missing or the arguments are not valid JSON.
	 */
	private static String readArgument(ToolExecutionRequest toolRequest, String argumentName) {
		JsonNode arguments;
		try {
			// Malformed JSON from the model must not break the activity display, so parse failures
			// are swallowed here.
			arguments = JsonUtils.deserializeFromJson(toolRequest.arguments());
		} catch (JsonSerializationException e) {
			return "";
		}
		JsonNode argument = arguments.get(argumentName);
		if (argument == null) {
			return "";
		}
		if (argument.isArray()) {
			List<String> values = new ArrayList<>();
			// Elements use asText, so for ids [3, 7] the result is "3, 7". Nested objects or
			// arrays yield their asText value, not JSON.
			argument.forEach(element -> values.add(element.asText()));
			return String.join(", ", values);
		}
		return argument.asText();
	}

	/**
	 * Describes one tool: the readable phrase and the name of the argument carrying the salient detail (or {@code null}
	 * when the tool needs none).
	 */
	private record ToolActivity(String phrase, @Nullable String argumentName) {
	}
}
