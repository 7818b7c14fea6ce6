/*
 * Serves two project-scoped GET endpoints: one reports whether model routing selects a chat model
 * for code summaries, the other summarizes a single repository element. The summary path resolves
 * the commit, loads the element at that commit and obtains a streaming chat model session. It then
 * has langchain4j build a summarizer around that model, with file search and dependency lookup
 * tools bound to the same commit. Both endpoints build their chat model parameters from the same
 * task and the request, so the availability check reflects the routing the summary call will hit.
 */
package com.melnevo.service.ai;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.IAiModelSession;
import com.melnevo.core.ai.utils.StreamingBackedChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.ai.tool.DependencyLookupTool;
import com.melnevo.index.ai.tool.FileSearchTool;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.resource.TokenElementServiceUtils;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Controller serving AI-generated summaries for repository elements. The chat model can explore the project through
 * the provided file search and dependency lookup tools while summarizing.
 */
@Path("api/projects/{project}/ai/content")
public class TokenElementAiService extends AiServiceBase {

	/**
	 * Passed to maxSequentialToolsInvocations to bound how many tool calls the model may chain
	 * while exploring the project for one summary.
	 */
	private static final int MAX_TOOL_CALLING_ROUND_TRIPS = 10;

	/**
	 * Body of the 412 Precondition Failed response raised when routing yields no chat model;
	 * getAiSummary marks that status as uncritical.
	 */
	private static final String NO_CHAT_MODEL_MESSAGE = "No AI chat model is configured for code summaries. "
			+ "Configure an AI provider and a routing rule that selects one of its chat models in the server settings.";

	/**
	 * The text block opens with two empty lines, so when appended right after "Be brief about it."
	 * the instructions form a separate paragraph; the trailing backslashes join the wrapped lines
	 * into one sentence run without newlines.
	 */
	private static final String TOOL_USAGE_INSTRUCTION = """


			The full source code of the project is available through the provided tools. Use the file search tools \
			(glob, grep, read) and the dependency lookup tools to inspect related files when that helps you put the \
			file's responsibility into context. In particular, look up the file's outgoing dependencies to see what it \
			builds on, and its incoming dependencies (dependents) to find out how and where the file is used elsewhere \
			in the project.""";

	private static final EAiTask SUMMARIZATION_TASK = EAiTask.SUMMARIZE_CODE;

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Returns whether model routing selects a chat model for summarization tasks, i.e. whether an AI-generated summary
	 * can be requested.
	 */
	@GET
	@io.swagger.v3.oas.annotations.Operation(
			operationId = "isSummaryModelConfigured",
			summary = "Returns whether a chat model is configured for AI summaries",
			description = "Returns whether model routing selects a chat model for code summaries. The summary is only available if so.",
			tags = {"Source Code", "AI"})
	@Path("summary/model-configured")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiModelConfiguredDto isSummaryModelConfigured(@Context HttpServletRequest servletRequest) {
		// Uses the same builder call as getAiSummary, so a true answer means that endpoint would
		// find a routed model for the same request.
		boolean configured = aiModelProvider.hasChatModel(createChatModelParametersBuilder(SUMMARIZATION_TASK,
				servletRequest).build());
		return new AiModelConfiguredDto(configured, SUMMARIZATION_TASK);
	}

	/**
	 * Retrieves the {@link TokenElementInfo} for an element and uses the configured chat model to generate a summary
	 * for it. The model may explore the rest of the project through the file search and dependency lookup tools.
	 *
	 * @param commit      the commit for which the data should be provided.
	 * @param uniformPath the path with which the requested element can be retrieved.
	 * @return a summary of the requested element.
	 */
	@GET
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Get an AI generated summary for an element",
			description = "Retrieves the AI summary for an element.",
			tags = {"Source Code", "AI"})
	@Path("summary")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	public String getAiSummary(
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true,
					allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Context HttpServletRequest servletRequest)
			throws StorageException, AiModelResolutionException, OidcStepUpAuthenticationRequiredException {
		// A missing t parameter falls back to the default head; the exact commit resolved here is
		// reused for the element lookup and both tools.
		CommitDescriptor resolvedCommit = resolveExact(Objects.requireNonNullElse(commit, UnresolvedCommitDescriptor.DEFAULT_HEAD));
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		TokenElementInfo element = TokenElementServiceUtils.retrieveElement(uniformPath, projectStorageSystem,
				HistoryAccessOption.readCommit(resolvedCommit));
		// An unknown uniform path yields 404 before any model session is requested.
		if (element == null) {
			throw new NotFoundException();
		}

		ChatModelParameters parameters = createChatModelParametersBuilder(SUMMARIZATION_TASK, servletRequest).build();
		// No routed model becomes a 412 with a configuration hint instead of a server error.
		IAiModelSession<StreamingChatModel> modelSession = aiModelProvider.getStreamingChatModel(parameters)
				.orElseThrow(() -> new WebApplicationException(NO_CHAT_MODEL_MESSAGE,
						Response.Status.PRECONDITION_FAILED));
		// Both tools read at resolvedCommit, so anything the model looks up matches the version of
		// the file being summarized.
		FileSearchTool fileSearchTool = FileSearchTool.forCommit(projectStorageSystem, resolvedCommit);
		DependencyLookupTool dependencyLookupTool = DependencyLookupTool.forCommit(projectStorageSystem, resolvedCommit);
		// The file is named by its uniform path so the model can refer to it when calling the
		// tools.
		String systemPrompt = "Summarize the content of the following code file, which is named '"
				+ element.getUniformPath() + "'. Be brief about it." + TOOL_USAGE_INSTRUCTION;
		// AiServices generates the CodeSummarizer implementation; the streaming session model is
		// wrapped so it can fill the builder's chatModel slot, and the system message provider
		// ignores the memory id and always returns the same prompt.
		CodeSummarizer summarizer = AiServices.builder(CodeSummarizer.class)
				.chatModel(new StreamingBackedChatModel(modelSession.getModel()))
				.systemMessageProvider(memoryId -> systemPrompt)
				.tools(fileSearchTool, dependencyLookupTool)
				.maxSequentialToolsInvocations(MAX_TOOL_CALLING_ROUND_TRIPS)
				.build();
		// The raw file text is the user message; the result is the model's final reply after any
		// tool calls.
		return summarizer.summarize(element.getText());
	}

	/**
	 * Declarative interface implemented by {@link AiServices} to summarize a code file.
	 */
	private interface CodeSummarizer {

		@UserMessage("{{code}}")
		String summarize(@V("code") String code);
	}
}
