/*
 * Serves the change regions of one code file as line-based regions after a baseline, optionally
 * viewed at a historic commit. The request reads the file's change regions and its text from two
 * project indexes opened at the same history option. It resolves the baseline to a timestamp and
 * lets CodeChangeUtils filter the regions by that timestamp and convert them to lines using the
 * text.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeUtils;
import com.melnevo.index.code_change.LineBasedChangeRegion;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/code-changes")
public class CodeChangeService extends ApiBase {

    @GET
    @Path("{uniformPath}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get code changes", description = "Retrieves information on code changes. Returns for all changes after the given baseline the timestamp of the last change in the corresponding region. Regions are line-based starting at 1 with both bounds being inclusive.", tags = {
            "Source Code", "Delta"}, responses = {
            @ApiResponse(responseCode = "400", description = "The uniform path is not a code or architecture path."),
            @ApiResponse(responseCode = "404", description = "The uniform path does not exist.")})
    public List<LineBasedChangeRegion> getCodeChanges(
            @PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
            @QueryParam("baseline") @Parameter(description = "The baseline name or baseline timestamp. "
                    + "Only changes that happened after this baseline are returned. If no baseline is given, all changes are reported.") UnresolvedBaseline baseline,
            @QueryParam("t") @Parameter(description = "Commit for which the data should be provided. "
                    + "This can be used to get a historic view on the changes.") UnresolvedCommitDescriptor endCommit
    )
            throws StorageException {
        // Non-code paths are rejected with 400 before any index is opened.
        if (!uniformPath.isCodePath()) {
            throw new BadRequestException("Uniform path must point to a code file!");
        }

        String path = uniformPath.toString();
        // Both indexes are opened with this one option, so the change regions and the text used to
        // convert them come from the same commit.
        HistoryAccessOption historyOption = determineHistoryOption(endCommit);
        TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);
        CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, historyOption);

        ChangeRegions changeRegions = codeChangeIndex.getChangeRegion(path);
        TokenElementInfo tokenElement = contentIndex.getTokenElement(path);
        // Both values are needed: the regions to filter and the text to convert them into lines.
        // If either is missing, the response is 404.
        if (changeRegions == null || tokenElement == null) {
            throw new NotFoundException("Element with path " + path + " does not exist!");
        }

        // Only changes after this timestamp survive the filter. The conversion then turns the
        // remaining regions into inclusive line ranges starting at 1, as the endpoint documents.
        long baselineTimestamp = baseline.resolve(getProjectStorageSystem());
        return CodeChangeUtils.filterAndConvertToLineRegions(changeRegions, tokenElement.getText(),
                baselineTimestamp);
    }
}
