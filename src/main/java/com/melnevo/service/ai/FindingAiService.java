package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.utils.StreamingBackedChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.ai.findings.AiFindingResolutionEngine;
import com.melnevo.index.ai.findings.EAiFindingResolutionPromptGenerator;
import com.melnevo.index.ai.findings.FindingResolutionException;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.findings.FindingTypeDescriptorService;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.resource.TokenElementServiceUtils;

import dev.langchain4j.exception.LangChain4jException;

import eu.galriro.check.framework.core.QualityModel;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Controller providing the feature to propose resolutions to findings using {@link AiFindingResolutionEngine}
 */
@Path("api/projects/{project}/ai/findings")
public class FindingAiService extends AiServiceBase {
	private static final int CONTEXT_LINES = 7;
	private static final EAiTask FINDING_FIXING_TASK = EAiTask.FIX_FINDING;

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Returns whether model routing selects a chat model for finding-fixing tasks, i.e. whether an AI-generated
	 * resolution for a finding can be requested.
	 */
	@GET
	@io.swagger.v3.oas.annotations.Operation(
			operationId = "isFindingResolutionModelConfigured",
			summary = "Returns whether a chat model is configured for AI finding resolutions",
			description = "Returns whether model routing selects a chat model for finding resolutions. The resolution suggestion is only available if so.",
			tags = {"Findings", "AI"})
	@Path("resolution/model-configured")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiModelConfiguredDto isFindingResolutionModelConfigured(@Context HttpServletRequest servletRequest) {
		boolean configured = aiModelProvider.hasChatModel(createChatModelParametersBuilder(FINDING_FIXING_TASK,
				servletRequest).build());
		return new AiModelConfiguredDto(configured, FINDING_FIXING_TASK);
	}

	/**
	 * Uses {@link AiFindingResolutionEngine} to propose a solution for the given finding.
	 *
	 * @param findingId      the id of the requested finding.
	 * @param unresolvedCommit the requested commit.
	 * @return new code, old code result object. Old code and new code is formatted via {@link FormattedTokenElementInfo}
	 */
	@GET
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Get an AI generated finding resolution suggestion",
			description = "Retrieves the AI generated resolution for a finding.",
			tags = {"Findings", "AI"})
	@Path("{id}/resolution")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingResolutionResult getAiFindingResolution(
			@Parameter(description = "The id of the finding to find a resolution for.")
			@PathParam("id") String findingId,
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit,
			@Context HttpServletRequest servletRequest
	)
			throws StorageException, OidcStepUpAuthenticationRequiredException {
		CommitDescriptor commit = resolveExact(unresolvedCommit);
		TrackedFinding finding = retrieveTrackedFinding(findingId, commit);

		// Checked before any model call, since the resolution is built around a text region inside
		// a single element.
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			throw new BadRequestException("Method is only supported for findings with text region location!");
		}

		// Rejected up front so no model call is spent on clone findings.
		if (finding.getGroupName().equals(QualityModel.EGroup.CODE_CLONES.getName())) {
			throw new BadRequestException("This feature is currently not supported for code clone findings.");
		}

		TokenElementInfo element = retrieveTokenElementInfo(finding, commit);

		ChatModelParameters parameters = createChatModelParametersBuilder(FINDING_FIXING_TASK, servletRequest).build();
		try {
			// A model session must exist for the finding-fixing task; its absence is raised as
			// ServiceCallException and becomes an error result below.
			AiFindingResolutionEngine resolutionEngine = new AiFindingResolutionEngine(
					new StreamingBackedChatModel(aiModelProvider.getStreamingChatModel(parameters)
							.orElseThrow(() -> new ServiceCallException("Failed to obtain chat model!"))
							.getModel()),
					EAiFindingResolutionPromptGenerator.DEFAULT);
			String newElementContent = resolutionEngine.suggestResolution(finding, element,
					getFindingTypeDescription(finding));
			return trimAndConvertResolution(element, newElementContent);
		} catch (FindingResolutionException | AiModelResolutionException | LangChain4jException | ServiceCallException e) {
			return FindingResolutionResult.error(e.getMessage());
		}
	}

	/**
	 * Takes old code and new code and removes the overlapping part of old and new code
	 *
	 * @param element {@link TokenElementInfo} of the old code
	 * @param newElementContent new content of the code block
	 * @return new code, old code result object formatted as a {@link FormattedTokenElementInfo}
	 */
	@VisibleForTesting
	static @NonNull FindingResolutionResult trimAndConvertResolution(TokenElementInfo element,
			String newElementContent) {
		// The old text comes from the stored element, the new text is the model's full replacement
		// of that element.
		List<String> oldLines = StringUtils.splitLinesAsList(element.getText());
		List<String> newLines = StringUtils.splitLinesAsList(newElementContent);

		// Counts leading lines that are equal in old and new code, stopping at the shorter list's
		// end.
		int prefixLength = 0;
		while (prefixLength < Math.min(oldLines.size(), newLines.size()) &&
				oldLines.get(prefixLength).equals(newLines.get(prefixLength))) {
			prefixLength++;
		}

		// Counted independently of the prefix, so for identical or heavily repeated content prefix
		// and suffix can cover the same lines; the check below bounds that overlap.
		int suffixLength = 0;
		while (suffixLength < Math.min(oldLines.size(), newLines.size())) {
			String oldLine = oldLines.get(oldLines.size() - 1 - suffixLength);
			String newLine = newLines.get(newLines.size() - 1 - suffixLength);

			if (!oldLine.equals(newLine)) {
				break;
			}

			suffixLength++;
		}

		int oldSuffixStartIndex = oldLines.size() - suffixLength;
		int newSuffixStartIndex = newLines.size() - suffixLength;

		// A prefix longer than the other side's suffix start means the common prefix and suffix
		// overlap, e.g. old [a,b,a] and new [a]: prefix 1 and suffix 1 give new suffix start 0,
		// which passes because one line of overlap is tolerated; a larger overlap leaves no
		// consistent changed region and is reported as an error.
		if (oldSuffixStartIndex < prefixLength - 1 || newSuffixStartIndex < prefixLength - 1) {
			return FindingResolutionResult.error("AI resolution did not find a valid solution");
		}

		// The window starts one line before the end of the common prefix plus CONTEXT_LINES more,
		// clamped at 0; e.g. prefix 10 gives start 2. The same start is used for both sides
		// because the prefix is identical in old and new code.
		int startIndex = Math.max(0, prefixLength - 1 - CONTEXT_LINES);
		// Each side ends CONTEXT_LINES after its own suffix start, clamped to its size, since old
		// and new code may differ in length; e.g. 40 old lines with suffix 5 end at min(40, 35 +
		// 7) = 40.
		int oldEndIndex = Math.min(oldLines.size(), oldSuffixStartIndex + CONTEXT_LINES);
		int newEndIndex = Math.min(newLines.size(), newSuffixStartIndex + CONTEXT_LINES);

		String oldPartialContent = StringUtils.concat(oldLines.subList(startIndex, oldEndIndex), "\n");
		String newPartialContent = StringUtils.concat(newLines.subList(startIndex, newEndIndex), "\n");

		DiffDescription diff = new LineBasedDiffer(false).performDiff(oldPartialContent, newPartialContent);

		// The line offset is the start index so the client can map the trimmed snippets back to
		// lines of the full element.
		return new FindingResolutionResult(null, convertToTokenElementInfo(oldPartialContent, element),
				convertToTokenElementInfo(newPartialContent, element), startIndex, diff);
	}

	private @NonNull TrackedFinding retrieveTrackedFinding(String findingId, CommitDescriptor commit) throws StorageException {
		TrackedFinding finding = openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readCommit(commit)).getFinding(findingId);

		// Mapped to HTTP 404 through the JAX-RS exception.
		if (finding == null) {
			throw new NotFoundException("No finding with id " + findingId + " found!");
		}
		return finding;
	}

	private @NonNull TokenElementInfo retrieveTokenElementInfo(TrackedFinding finding, CommitDescriptor commit) throws StorageException {
		TokenElementInfo element = TokenElementServiceUtils.retrieveElement(
				UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath()),
				getProjectStorageSystem(),
				HistoryAccessOption.readCommit(commit));

		// The element is looked up at the same commit as the finding, so a file missing at that
		// commit yields 404.
		if (element == null) {
			throw new NotFoundException("Referenced element " + finding.getLocation().getUniformPath() + " not found!");
		}
		return element;
	}

	private FindingTypeDescription getFindingTypeDescription(TrackedFinding finding) throws StorageException {

		FindingsSchemaIndex findingsSchemaIndex = openProjectIndex(FindingsSchemaIndex.class, null);
		// Description overrides are read from the global cache rather than a project cache.
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class);

		// The schema lookup can yield null for unknown type ids; the null-safe service call below
		// handles that case using the override cache.
		FindingTypeDescription findingTypeDescription = findingsSchemaIndex.getFindingTypeDescriptions(List.of(finding.getTypeId()), finding.getCodeScopeName()).get(finding.getTypeId());
		return FindingTypeDescriptorService.getFindingTypeDescriptionNullSafe(finding.getTypeId(), findingTypeDescription, cacheAccess);
	}

	/**
	 * Formats the content string in a {@link TokenElementInfo} and wraps it into a {@link FormattedTokenElementInfo}
	 *
	 * @param newContent new content of the TokenElementInfo object
	 * @param element tokenElementInfo object without the extended content
	 * @return {@link FormattedTokenElementInfo} object with the new token element
	 */
	private static FormattedTokenElementInfo convertToTokenElementInfo(String newContent,
																	   TokenElementInfo element) {
		// Only path, language and text are carried over; the token and finding lists stay empty
		// because the text is a trimmed snippet whose offsets would not match the full element.
		TokenElementInfo elementInfo = new TokenElementInfo(element.getUniformPath(),
				element.getLanguage(),
				element.getIsFileLanguageSetByUser(),
				newContent,
				List.of(),
				List.of(),
				List.of(),
				null);

		return new FormattedTokenElementInfo(elementInfo);
	}

	/**
	 * Result record object for the resolution suggestion service
	 * @param error error message of the resolution engine
	 * @param oldCode old code of skipped prefix of the old code
	 * @param newCode new code of skipped prefix of the old code
	 * @param lineOffset offset of the skipped prefix
	 * @param diff diff description of the old code and the new code
	 */
	public record FindingResolutionResult(
			@JsonProperty @Nullable String error, @JsonProperty @Nullable
			FormattedTokenElementInfo oldCode, @JsonProperty @Nullable
			FormattedTokenElementInfo newCode, @JsonProperty
			int lineOffset, @JsonProperty @Nullable
			DiffDescription diff) {
		/**
		 * Error results carry no code, a zero offset and no diff.
		 */
		static FindingResolutionResult error(String message) {
			return new FindingResolutionResult(message, null,
					null, 0, null);
		}
	}
}
