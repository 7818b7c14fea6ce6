/*
 * Exposes the stored content of a token element and data derived from it: its details, a formatted
 * view, C-family preprocessor inputs, and a link target for non-code elements. Each endpoint
 * resolves the commit to a history option and delegates the storage work to
 * TokenElementServiceUtils; a null result becomes a 204 response. For non-code elements,
 * tryResolveNonCodeLink reads the element's JSON content and parseSourceLink turns it into a file
 * and line. resolveContentLink then maps that file to a uniform path through the path lookup
 * index, falling back to the element's own content view.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * These class-level cache settings apply to every endpoint below: a short maxAge plus ETag
 * contributors for the analysis state and the request.
 */
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
@Path("api/projects/{project}/content")
public class TokenElementService extends ApiBase {

	// Logs unresolvable link targets at warn level and content that fails to parse at debug level.
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get content for an element", description = "Retrieves the content for an element.", tags = {
			"Source Code" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BasicTokenElementInfo getTokenElementInfo(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath) throws StorageException {
		// The plain and detail endpoints resolve the commit with determineHistoryOption, unlike
		// compilation info, which uses the exact variant.
		return TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
	}

	@GET
	@Path("details")
	@Operation(summary = "Get details for a token element", description = "Retrieves the details for a token element.", tags = {
			"Source Code" }, responses = @ApiResponse(responseCode = "204", description = "The uniform path is not available."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable List<TokenElementDetailBase> getTokenElementInfoDetails(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath) throws StorageException {
		TokenElementInfo tokenElementInfo = TokenElementServiceUtils.retrieveElement(uniformPath,
				getProjectStorageSystem(),
				determineHistoryOption(commit));
		// No element for the path gives null and so a 204.
		if (tokenElementInfo == null) {
			return null;
		}
		return tokenElementInfo.getDetails();
	}

	@GET
	@Operation(summary = "Get formatted content for an element", description = "Retrieves the formatted content for an element.", tags = {
			"Source Code" }, responses = @ApiResponse(responseCode = "204", description = "The uniform path is not available."))
	@Path("formatted")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable FormattedTokenElementInfo getFormattedTokenElementInfo(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath) throws StorageException {
		// Formatting is delegated entirely; a null from the helper is answered with 204, as
		// documented.
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(),
				determineHistoryOption(commit), uniformPath);
	}

	@GET
	@Operation(summary = "Get compilation info for an element", description = "Retrieves the macros and include search paths that the preprocessor starts with for a C, C++ or Objective-C file.", tags = {
			"Source Code" }, responses = @ApiResponse(responseCode = "204", description = "The uniform path is not available, is no C, C++ or Objective-C file, or has no preprocessor inputs."))
	@Path("compilation-info")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable CompilationInfo getCompilationInfo(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the compilation info for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath) throws StorageException {
		// The exact history option is resolved once and shared by element retrieval and the
		// compilation info computation, so both read the same commit state.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		TokenElementInfo element = TokenElementServiceUtils.retrieveElement(uniformPath,
				getProjectStorageSystem(), historyAccessOption);
		if (element == null) {
			return null;
		}
		return TokenElementServiceUtils.computeCompilationInfo(element, getProjectStorageSystem(),
				historyAccessOption);
	}

	@GET
	@Path("resolved")
	@Operation(summary = "Resolves the element as a link", description =
			"Resolves a non-code token element to the link its popup should open. When the content references " +
					"a resolvable source location (certain non-code metrics carry a json content with file and " +
					"line properties), this is a link to that code element. When the element has content but " +
					"references no resolvable source location, it is a link to the element's own content view " +
					"(the requested path itself).",
			tags = {"Source Code"}, responses = @ApiResponse(responseCode = "204",
			description = "The path is not a non-code path or has no content, so there is nothing to link to."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable ResourceLink tryResolveNonCodeLink(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the link info for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath) throws StorageException {
		// The non-code check runs first and needs no storage, so code paths get 204 without a
		// lookup.
		if (!uniformPath.isNonCodePath()) {
			return null;
		}
		TokenElementInfo tokenElementInfo = TokenElementServiceUtils.retrieveElement(uniformPath,
				getProjectStorageSystem(), determineHistoryOption(commit));
		// Elements without content have nothing to parse, so they get no link rather than a link
		// to an empty view.
		if (tokenElementInfo == null || !tokenElementInfo.hasContent()) {
			return null;
		}
		// The resolver opens the path lookup index only when called, which resolveContentLink does
		// only after the content parses into a file reference; it resolves the history option
		// again from the same commit.
		return resolveContentLink(uniformPath.toString(), tokenElementInfo.getText(),
				file -> openProjectIndex(PathLookupIndex.class, determineHistoryOption(commit))
						.lookupBestPath(file, PathLookupOptions.defaults()));
	}

	/**
	 * Resolves the non-code element content to the link the popup should open. The content references a file and
	 * a line: when the path resolver finds a uniform path for the file, that code element is targeted; otherwise the
	 * element's own content view is returned.
	 */
	@VisibleForTesting
	static ResourceLink resolveContentLink(String uniformPath, String content,
								FunctionWithException<String, Optional<String>, StorageException> pathResolver)
			throws StorageException {
		// The fallback target is built up front: the requested path with a zero line region,
		// returned both when the content is no link reference and when the file cannot be
		// resolved.
		ResourceLink contentView = new ResourceLink(uniformPath, new LineBasedRegion(0, 0));
		NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent link = parseSourceLink(content);
		if (link == null) {
			return contentView;
		}
		// The resolver may throw StorageException, which propagates to the endpoint instead of
		// falling back.
		Optional<String> filePath = pathResolver.apply(link.file());
		if (filePath.isEmpty()) {
			// Logged at warn level because the content named a file that the path lookup could not
			// match.
			LOGGER.warn("Did not find matching uniform path for {} referenced in {}!", link.file(), uniformPath);
			return contentView;
		}
		return new ResourceLink(filePath.get(), new LineBasedRegion(link.line(), link.line()));
	}

	/**
	 * Parses the element's json content into the {@link NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent}
	 * description. Parse failures are handled gracefully here.
	 *
	 * @return the parsed link reference, or {@code null} when the content is no valid link reference or the file
	 * is missing.
	 */
	@VisibleForTesting
	static NonCodeBinarySizeElementFindingsRetriever.@Nullable NonCodeLinkContent parseSourceLink(@Language("JSON") String content) {
		try {
			// Content that raises JsonSerializationException is caught below and yields null
			// instead of an error.
			NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent link = JsonUtils.deserializeFromJson(content,
					NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent.class
			);
			// A JSON null literal or a reference without a file counts as no link; the line is not
			// checked here.
			if (link == null || link.file() == null) {
				return null;
			}
			return link;
		} catch (JsonSerializationException e) {
			// Debug level only, since non-code content that is not a link reference is an expected
			// case handled by the content-view fallback.
			LOGGER.debug("Failed to parse non-code link content", e);
			return null;
		}
	}

	/**
	 * Points at an element the popup's link goes to: either the element's own content view (the requested uniform
	 * path) or a code element referenced by the content. Carries the uniform path and the line region of the target.
	 */
	public record ResourceLink(@JsonProperty String uniformPath, @JsonProperty LineBasedRegion region) {
		@JsonProperty
		public String uniformPath() {
			return uniformPath;
		}

		@JsonProperty
		public LineBasedRegion region() {
			return region;
		}
	}

}
