package com.melnevo.service.upload.base;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.upload.ExternalReportUploadServiceQueryOptions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Provides utility methods related to the general upload logic of external reports.
 */
public final class LegacyExternalReportUploadServiceUtils extends ApiBase {

    /**
     * Merges the body parameters read from the multi-part form data request and the query string options.
     * However, the uploaded file in the given parameters is not part of parameters map.
     */
    @SuppressWarnings("deprecation")
    public static Map<String, String> mergeParameters(UriInfo uri, FormDataMultiPart multiPart) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        // Only the first value of a repeated query parameter is kept.
        uri.getQueryParameters().forEach((key, value) -> parameters.put(key, value.getFirst()));

        for (BodyPart part : multiPart.getBodyParts()) {
            FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
            String parameterName = contentDisposition.getName();
            // The report part is always skipped by name; other parts are skipped if their declared
            // size exceeds 1048576 bytes (1024 * 1024), so their content never lands in the map.
            if (parameterName.equals("report") ||
                    contentDisposition.getSize() > 1024 * 1024) {
                // Skip uploaded files. The 1MB check is a (rough) safeguard against shoehorning large files into the
                // parameters (as this would completely circumvent all streaming functionality).
                continue;
            }
            // Query parameters take precedence: a body part is read only if no parameter of the
            // same name is already present, and for repeated body parts the first one wins.
            String existingParam = parameters.get(parameterName);
            if (existingParam == null) {
                String parameterValue = readBodyPart(part);
                parameters.put(parameterName, parameterValue);
            }
        }
        return parameters;
    }

    /**
     * Converts to {@link ExternalUploadServiceQueryOptions}.
     */
    private static ExternalUploadServiceQueryOptions toExternalUploadServiceQueryOptions(
            Map<String, String> parameters) {
        ExternalUploadServiceQueryOptions options = new ExternalUploadServiceQueryOptions();
        try {
            // A malformed "t" value surfaces as a client error instead of a server error.
            options.setCommit(UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e);
        }
        // Missing keys leave revision and repository null; no git tag is read from the legacy
        // parameters.
        options.setRevision(parameters.get("revision"));
        options.setRepositoryId(parameters.get("repository"));
        return options;
    }

    /**
     * Converts to {@link SessionBasedExternalAnalysisServiceQueryOptions}.
     */
    private static SessionBasedExternalAnalysisServiceQueryOptions toSessionBasedExternalAnalysisServiceQueryOptions(
            Map<String, String> parameters) {
        ExternalUploadServiceQueryOptions parentOptions = toExternalUploadServiceQueryOptions(parameters);

        String uploadMessage = parameters.get("message");
        // A missing message falls back to a fixed default text.
        if (uploadMessage == null) {
            uploadMessage = "External analysis data upload";
        }
        return new SessionBasedExternalAnalysisServiceQueryOptions(parentOptions, uploadMessage,
                parameters.get("partition"), false);
    }

    /**
     * Converts to
     * {@link com.melnevo.service.upload.ExternalReportUploadServiceQueryOptions}.
     */
    public static ExternalReportUploadServiceQueryOptions toExternalReportUploadServiceQueryOptionsObject(
            Map<String, String> parameters) {
        SessionBasedExternalAnalysisServiceQueryOptions baseOptions =
                toSessionBasedExternalAnalysisServiceQueryOptions(parameters);
        // The format is matched case-insensitively against the enum constant names.
        EReportFormat format = EnumUtils.valueOfIgnoreCase(EReportFormat.class, parameters.get("format"));
        String pathPrefix = parameters.get("path-prefix");
        return new ExternalReportUploadServiceQueryOptions(baseOptions, format, pathPrefix);
    }

    /**
     * Converts any {@link NotFoundException} to {@link BadRequestException}, with the exception of the exception that indicates
     * that the session with the given ID was not found, which should be a {@link NotFoundException}.
     */
    @SuppressWarnings("deprecation")
    public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<NotFoundException, E> notFoundToBadRequestUnlessUnknownSession() {
        return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(NotFoundException.class, (message, exception) -> {
            // The match relies on the text of the unknown-session message; changing that text
            // elsewhere changes which status the client gets.
            if (!message.contains("No session with ID")) {
                return new BadRequestException(message, exception);
            }
            return exception;
        });
    }

    /**
     * When a session is closed, wrap the {@link BadRequestException} in an internal server error with proper
     * explanation for the client.
     */
    @SuppressWarnings("deprecation")
    public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<BadRequestException, E> closedSessionToInternalServerError() {
        return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(BadRequestException.class, (message, exception) -> {
            // Both fragments must appear for the rewrite to an internal server error; any other
            // bad request passes through unchanged.
            if (message.contains("Session") && message.contains("committed or deleted")) {
                return new InternalServerErrorException(message, exception);
            }
            return exception;
        });
    }

    /**
     * Blocks instantiation; all members are static.
     */
    private LegacyExternalReportUploadServiceUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
