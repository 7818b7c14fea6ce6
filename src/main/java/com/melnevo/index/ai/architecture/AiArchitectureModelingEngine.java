package com.melnevo.index.ai.architecture;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.IAiModelSession;
import com.melnevo.core.ai.utils.StreamingBackedChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.index.ai.tool.AgentActivityChatModel;
import com.melnevo.index.ai.tool.AgentToolErrors;
import com.melnevo.index.ai.tool.DependencyLookupTool;
import com.melnevo.index.ai.tool.FileSearchTool;
import com.melnevo.index.ai.tool.IAgentActivityListener;
import com.melnevo.index.ai.tool.IAiProgressListener;
import com.melnevo.index.ai.tool.ToolActivityDescriber;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.Result;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Runs the architecture modeling agent: a tool-calling agent explores the project source code and,
 * depending on the request, recovers an architecture definition from scratch or refines a given one.
 *
 * <p>The agent gets the file overview plus the project file search and dependency lookup tools, and
 * returns a complete {@link ArchitectureDefinition} as XML accompanied by a prose summary of the
 * decomposition. If the XML is rejected, the error is fed back to the agent once for a correction
 * round.</p>
 */
@NullMarked
public class AiArchitectureModelingEngine {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int MAX_TOOL_CALLING_ROUND_TRIPS = 50;

	/**
	 * Maximum number of directory levels rendered in the file overview; deeper levels are left for
	 * the agent's tools to explore.
	 */
	private static final int MAX_OVERVIEW_DEPTH = 4;

	/**
	 * Minimum number of files a directory needs for its subtree to be rendered in the file overview.
	 */
	private static final int MIN_FILES_PER_DIRECTORY = 2;

	/**
	 * Hard cap on the number of directories listed in the file overview.
	 */
	private static final int MAX_OVERVIEW_LINES = 1500;

	/* Matches pattern attributes whose values are enclosed in either double or single quotes. */
	private static final Pattern REGEX_ATTRIBUTE = Pattern.compile(
			"\\b(regex|scope-include|scope-exclude)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	private final IAiModelProvider aiModelProvider;
	private final ChatModelParameters parameters;

	/**
	 * Wraps the chat model built on top of the streaming model before it is used.
	 */
	private final UnaryOperator<ChatModel> chatModelDecorator;

	public AiArchitectureModelingEngine(IAiModelProvider aiModelProvider, ChatModelParameters parameters,
			UnaryOperator<ChatModel> chatModelDecorator) {
		this.aiModelProvider = aiModelProvider;
		this.parameters = parameters;
		this.chatModelDecorator = chatModelDecorator;
	}

	/**
	 * Recovers an architecture definition from the source code, optionally steered by user hints.
	 */
	public GeneratedArchitecture generate(BasicTokenElementIndex tokenElementIndex,
			DependencyLookupTool dependencyLookupTool, String architectureUniformPath,
			boolean includeDependencyPolicies, @Nullable String userHints, IAiProgressListener progressListener)
			throws ArchitectureGenerationException, StorageException, OidcStepUpAuthenticationRequiredException {
		progressListener.report("Analyzing the project structure.");
		String fileOverview = buildFileOverview(tokenElementIndex.getAllKeys());
		String systemPrompt = ArchitectureModelingPrompts.buildRecoveryPrompt(includeDependencyPolicies, userHints);
		return runModel(systemPrompt, fileOverview, tokenElementIndex, dependencyLookupTool, architectureUniformPath,
				progressListener);
	}

	/**
	 * Refines a given architecture definition according to the user's change request.
	 */
	public GeneratedArchitecture refine(BasicTokenElementIndex tokenElementIndex,
			DependencyLookupTool dependencyLookupTool, String architectureUniformPath, String currentArchitectureXml,
			String currentArchitectureAssessment, String changeRequest, IAiProgressListener progressListener)
			throws ArchitectureGenerationException, StorageException, OidcStepUpAuthenticationRequiredException {
		progressListener.report("Analyzing the current architecture.");
		String fileOverview = buildFileOverview(tokenElementIndex.getAllKeys());
		String systemPrompt = ArchitectureModelingPrompts.buildRefinementPrompt();
		String userMessage = ArchitectureModelingPrompts.buildRefinementUserMessage(fileOverview, currentArchitectureXml,
				currentArchitectureAssessment, changeRequest);
		return runModel(systemPrompt, userMessage, tokenElementIndex, dependencyLookupTool, architectureUniformPath,
				progressListener);
	}

	private GeneratedArchitecture runModel(String systemPrompt, String userMessage,
			BasicTokenElementIndex tokenElementIndex, DependencyLookupTool dependencyLookupTool,
			String architectureUniformPath, IAiProgressListener progressListener)
			throws ArchitectureGenerationException, OidcStepUpAuthenticationRequiredException {
		try {
			IAiModelSession<StreamingChatModel> session = aiModelProvider.getStreamingChatModel(parameters)
					.orElseThrow(() -> new ArchitectureGenerationException("Failed to obtain AI chat model."));
			// The decorator is applied to the blocking adapter, and activity reporting wraps the
			// decorated model, so tool calls are reported after any decoration.
			var chatModel = new AgentActivityChatModel(
					chatModelDecorator.apply(new StreamingBackedChatModel(session.getModel())),
					new ToolActivityProgressReporter(progressListener));

			FileSearchTool fileSearchTool = new FileSearchTool(tokenElementIndex);
			ArchitectureGenerator generator = AgentToolErrors.applyTo(AiServices.builder(ArchitectureGenerator.class))
					.chatModel(chatModel)
					.systemMessageProvider(memoryId -> systemPrompt)
					.tools(fileSearchTool, dependencyLookupTool)
					.executeToolsConcurrently()
					.maxSequentialToolsInvocations(MAX_TOOL_CALLING_ROUND_TRIPS)
					.build();

			Result<String> result = generator.generate(userMessage);

			progressListener.report("Validating the generated architecture.");
			// No chat memory is configured, so each call is stateless; the correction round therefore
			// repeats the original request ahead of the correction message.
			ArchitectureGenerator correctingGenerator = correction -> generator
					.generate(userMessage + "\n\n" + correction);
			return parseWithCorrectionRound(correctingGenerator, result, architectureUniformPath,
					session.getModelName(), progressListener);
		} catch (AiModelResolutionException | RuntimeException e) {
			LOGGER.warn("AI architecture modeling failed.", e);
			throw new ArchitectureGenerationException(
					"Failed to call the AI model. Details are available in the service log.", e);
		}
	}

	/**
	 * Parses the first result; if it is rejected, the error is fed back to the agent, together with
	 * the original request, for a single correction round.
	 */
	private static GeneratedArchitecture parseWithCorrectionRound(ArchitectureGenerator generator,
			Result<String> result, String architectureUniformPath, String modelName,
			IAiProgressListener progressListener) throws ArchitectureGenerationException {
		try {
			return parseResult(result, architectureUniformPath, modelName);
		} catch (ArchitectureGenerationException e) {
			LOGGER.info("The generated architecture is invalid, requesting a correction.", e);
			progressListener.report("Correcting the generated architecture.");
			// The correction goes to the same generator, and the message includes the rejected
			// response and the error text; the second parse is not caught, so a second failure
			// propagates to the caller.
			Result<String> correctedResult = generator.generate(ArchitectureModelingPrompts
					.buildCorrectionUserMessage(result.content(), StringUtils.emptyIfNull(e.getMessage())));
			return parseResult(correctedResult, architectureUniformPath, modelName);
		}
	}

	private static GeneratedArchitecture parseResult(Result<String> result, String architectureUniformPath,
			String modelName) throws ArchitectureGenerationException {
		String xml = extractArchitectureXml(result.content());
		ArchitectureDefinition architecture = parseArchitecture(architectureUniformPath, xml);
		String summary = extractSummary(result.content());
		return new GeneratedArchitecture(architecture, xml, summary, modelName);
	}

	private static final String SUMMARY_OPEN_TAG = "<architecture-summary>";
	private static final String SUMMARY_CLOSE_TAG = "</architecture-summary>";

	/** Returns the prose summary from the {@code <architecture-summary>} block, or an empty string. */
	@VisibleForTesting
	static String extractSummary(String response) {
		int start = response.indexOf(SUMMARY_OPEN_TAG);
		// The search starts after the opening tag, so a closing tag that appears earlier in the
		// response is ignored. When the opening tag is missing, start is -1 and the search begins
		// just before the tag length, which is harmless because the start check below rejects it
		// anyway.
		int end = response.indexOf(SUMMARY_CLOSE_TAG, start + SUMMARY_OPEN_TAG.length());
		if (start < 0 || end < 0) {
			return "";
		}
		return response.substring(start + SUMMARY_OPEN_TAG.length(), end).strip();
	}

	/**
	 * Reads and validates the architecture XML. Pattern attributes are checked explicitly so that
	 * invalid regular expressions are reported back to the model for correction.
	 */
	private static ArchitectureDefinition parseArchitecture(String architectureUniformPath, String xml)
			throws ArchitectureGenerationException {
		// Patterns are checked before reading so that the model gets a regex-specific message in
		// the correction round.
		validatePatterns(xml);
		try {
			return ArchitectureDefinitionReader.read(architectureUniformPath, xml);
		} catch (SolmeRioException e) {
			throw new ArchitectureGenerationException(
					"The AI model produced an invalid architecture definition: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks that all pattern attributes are valid Java regular expressions.
	 */
	@VisibleForTesting
	static void validatePatterns(String xml) throws ArchitectureGenerationException {
		List<String> errors = new ArrayList<>();
		Matcher matcher = REGEX_ATTRIBUTE.matcher(xml);
		while (matcher.find()) {
			// Group 3 holds a double-quoted value and group 4 a single-quoted one; exactly one of
			// them matches, so the empty fallback only satisfies the null check.
			String rawPattern = matcher.group(3) != null ? matcher.group(3)
					: StringUtils.emptyIfNull(matcher.group(4));
			// Attribute values are XML-escaped, so "&lt;" must become "<" before compiling, or the
			// check would test a different pattern than the reader later uses.
			String pattern = StringEscapeUtils.unescapeXml(rawPattern);
			try {
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				// All invalid patterns are collected rather than failing on the first, so one
				// correction round can fix them all.
				errors.add("The " + matcher.group(1) + " pattern '" + pattern
						+ "' is not a valid Java regular expression: " + e.getDescription() + ".");
			}
		}
		if (!errors.isEmpty()) {
			throw new ArchitectureGenerationException(String.join(" ", errors));
		}
	}

	@VisibleForTesting
	static String extractArchitectureXml(String response) throws ArchitectureGenerationException {
		String closingTag = "</solmerio-architecture>";
		int start = response.indexOf("<solmerio-architecture");
		// The last closing tag is used so that any nested or repeated closing tags inside the
		// definition stay in the extracted XML. If the closing tag only occurs before the opening
		// one, end < start and the response is rejected.
		int end = response.lastIndexOf(closingTag);
		if (start < 0 || end < start) {
			throw new ArchitectureGenerationException(
					"The AI model response did not contain a <solmerio-architecture> element.");
		}
		// The slice includes the full closing tag; for example,
		// "x<solmerio-architecture/></solmerio-architecture>y" yields everything from the opening
		// angle bracket through the final '>'.
		return response.substring(start, end + closingTag.length());
	}

	/**
	 * Renders a compact, indented directory tree of the project with recursive file counts, up to
	 * {@link #MAX_OVERVIEW_DEPTH} levels deep and at most {@link #MAX_OVERVIEW_LINES} directories,
	 * with directories below {@link #MIN_FILES_PER_DIRECTORY} files omitted.
	 */
	@VisibleForTesting
	static String buildFileOverview(List<String> uniformPaths) {
		DirectoryNode root = buildDirectoryTree(uniformPaths);
		var builder = new StringBuilder();
		builder.append("The project contains ").append(root.totalFileCount)
				.append(" files. Below is the directory structure up to depth ").append(MAX_OVERVIEW_DEPTH)
				.append("; each directory is annotated with the number of files it contains recursively, and ")
				.append("directories with fewer than ").append(MIN_FILES_PER_DIRECTORY)
				.append(" files are omitted. Use the glob and read tools to explore deeper or to inspect omitted areas.")
				.append("\n\n");
		// A one-element array serves as a mutable counter shared across the recursion; once it
		// reaches zero, no further directories are listed at any depth.
		int[] remainingLines = {MAX_OVERVIEW_LINES};
		appendSubdirectories(builder, root, 0, remainingLines);
		// A count of exactly zero also adds the truncation note, even if the limit was reached
		// without skipping anything.
		if (remainingLines[0] <= 0) {
			builder.append("... (overview truncated; use the glob tool to list further directories)\n");
		}
		return builder.toString();
	}

	private static DirectoryNode buildDirectoryTree(List<String> uniformPaths) {
		DirectoryNode root = new DirectoryNode("");
		for (String path : uniformPaths) {
			// Only the path segments before the last one count as directories; the last segment is
			// the file. Empty segments from leading or doubled slashes are skipped, so "/a//b.txt"
			// counts under "a" only.
			String[] segments = path.split("/");
			DirectoryNode directory = root;
			// Every file counts toward the root and each ancestor, so a node's count is always
			// recursive; for example, "a/b/c.java" adds one to the root, to a and to a/b.
			directory.totalFileCount++;
			for (int i = 0; i + 1 < segments.length; i++) {
				if (segments[i].isEmpty()) {
					continue;
				}
				directory = directory.child(segments[i]);
				directory.totalFileCount++;
			}
		}
		return root;
	}

	private static void appendSubdirectories(StringBuilder builder, DirectoryNode directory, int depth,
			int[] remainingLines) {
		// Depth 0 lists the top-level directories, so at most MAX_OVERVIEW_DEPTH levels are
		// printed.
		if (depth >= MAX_OVERVIEW_DEPTH) {
			return;
		}
		for (DirectoryNode subdirectory : directory.subdirectories.values()) {
			// Subtrees below the threshold are skipped entirely, together with their children.
			if (subdirectory.totalFileCount < MIN_FILES_PER_DIRECTORY) {
				continue;
			}
			if (remainingLines[0] <= 0) {
				return;
			}
			remainingLines[0]--;
			// Children come out in TreeMap key order, so the overview is sorted and stable across
			// runs.
			builder.repeat("\t", depth).append(subdirectory.name).append("/ (").append(subdirectory.totalFileCount)
					.append(" files)\n");
			appendSubdirectories(builder, subdirectory, depth + 1, remainingLines);
		}
	}

	private interface ArchitectureGenerator {

		/**
		 * The whole user message is passed through a single template variable; the file overview
		 * or refinement message is sent as is.
		 */
		@UserMessage("{{projectFiles}}")
		Result<String> generate(@V("projectFiles") String projectFiles);
	}

	/**
	 * Forwards tool activity of the agent to the progress listener.
	 */
	private record ToolActivityProgressReporter(IAiProgressListener progressListener) implements IAgentActivityListener {

		@Override
		public void thinking() {
			// Thinking is not reported.
		}

		@Override
		public void thought(String thinkingSummary) {
			// See thinking().
		}

		@Override
		public void usingTools(List<String> toolDescriptions) {
			String activity = ToolActivityDescriber.summarize(toolDescriptions);
			// A null summary means there is nothing worth reporting, so no progress message is
			// emitted.
			if (activity != null) {
				progressListener.report(activity);
			}
		}
	}

	/** A node of the directory tree used for the file overview. */
	private static final class DirectoryNode {

		private final String name;
		private final Map<String, DirectoryNode> subdirectories = new TreeMap<>();
		/** Number of files in this directory's entire subtree. */
		private int totalFileCount;

		private DirectoryNode(String name) {
			this.name = name;
		}

		private DirectoryNode child(String childName) {
			return subdirectories.computeIfAbsent(childName, DirectoryNode::new);
		}
	}

	/**
	 * An architecture definition produced by the agent, together with its raw XML, the agent's prose
	 * summary of the decomposition and the model name.
	 */
	public record GeneratedArchitecture(ArchitectureDefinition architecture, String architectureXml, String summary,
			String modelName) {
	}
}
