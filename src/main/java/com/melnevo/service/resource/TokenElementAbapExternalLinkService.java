/*
 * Builds an ADT link for one ABAP file so it can be opened externally, and returns it as a string.
 * The endpoint first filters by the language derived from the path. getLinkForAbap then looks up
 * the SAP system id from the project's connector, loads the file's token element and passes both,
 * with the optional line, to AdtUrlAnnotator. An absent link comes back as null, which JAX-RS
 * answers with 204, while a missing element raises a 404.
 */
package com.melnevo.service.resource;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Service to obtain external links for ABAP code, which only works if the code was imported from an SAP system.
 */
@Path("api/projects/{project}/external-link/{uniformPath}")
public class TokenElementAbapExternalLinkService extends ApiBase {

    /**
     * The three ABAP language variants that get a link; any other language yields null before any
     * project or index lookup.
     */
    private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.ABAP_DDIC,
            ELanguage.ABAP_CDS);

    /** Returns a link to ADT for the given uniform path */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get ABAP external link", description =
            "Allows obtaining an external link for a file, e.g. for opening it in an IDE. " +
                    "This only works for ABAP files imported from an SAP system.", tags = {"Source Code", "SAP"},
            responses = {
                    @ApiResponse(responseCode = "404", description = "The given uniform path does not exist"),
                    @ApiResponse(responseCode = "204", description = "The file has no content or the SAP system ID is not set.")
            })
    @Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
    public @Nullable String getExternalLink(
            @PathParam("project") PublicProjectId projectId,
            @PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
            @Parameter(description = "Commit for which the data should be provided.")
            @QueryParam("t") UnresolvedCommitDescriptor commit,
            @Parameter(description = "The 1-based line number. Defaults to line 1 if not specified.")
            @QueryParam("line") @Nullable Integer line
    ) throws SolmeRioException {
        // The language comes from the path string alone, so this check needs no storage access.
        ELanguage language = ELanguage.fromPath(uniformPath.toString());
        if (!SUPPORTED_LANGUAGES.contains(language)) {
            return null;
        }
        // An empty Optional becomes null, giving the documented 204.
        return getLinkForAbap(projectId, uniformPath, determineHistoryOption(commit), line)
                .map(URI::toString)
                .orElse(null);
    }

    private Optional<URI> getLinkForAbap(
            PublicProjectId projectId,
            UniformPath uniformPath,
            HistoryAccessOption historyAccessOption,
            @Nullable Integer line
    ) throws SolmeRioException {
        IndexLayer indexLayer = getIndexLayer();

        // The system id is checked before content is loaded, so projects whose connector yields no
        // SAP system id answer 204 without reading the content index.
        String systemId = AbapProjectUtils
                .getSapSystemIdFromConnector(indexLayer.resolveProject(projectId), indexLayer).orElse(null);
        if (systemId == null) {
            return Optional.empty();
        }

        TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, historyAccessOption);
        // A missing element is an error (404), unlike a missing system id or empty content, which
        // give an empty answer.
        if (tokenElementInfo == null) {
            throw new NotFoundException("No content found for " + uniformPath);
        }

        String content = tokenElementInfo.getText();
        // Content with no text gives no link, matching the documented 204 for a file without
        // content.
        if (StringUtils.isEmpty(content)) {
            return Optional.empty();
        }

        // line is passed through unchanged, null included; how a missing line is handled is left
        // to the annotator.
        return Optional.of(AdtUrlAnnotator.getAdtResourceUrl(tokenElementInfo, systemId, line));
    }

    /** Loads the token element with the content for the given uniform path */
    private @Nullable TokenElementInfo getTokenElementInfo(UniformPath uniformPath,
                                                           HistoryAccessOption historyAccessOption) throws StorageException {
        // The index is opened per call for this path, so the lookup below sees content at the
        // requested history option.
        TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
                getProjectStorageSystem());
        return contentIndex.getTokenElementByPath(uniformPath);
    }
}
