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
 * This class contains a number of static utility methods to handle the legacy parameters of external report uploads
 * and convert them to structured query options.
 */
public final class LegacyExternalReportUploadServiceUtils extends ApiBase {

	private static final String MISSING_PARAMETER_ERROR = "Missing value for parameter ";
	/** Error message we return if the program version parameter is missing. */
	public static final String MISSING_VERSION_PARAMETER_ERROR = MISSING_PARAMETER_ERROR + ExternalUploadServiceUtils.VERSION_PARAMETER_NAME + ".";

	/**
	 * Gets all non-file multipart parts and turns them into query parameters. First checks if the value is from the
	 * query string, otherwise looks at the multipart parts.
	 */
	public static Map<String, String> mergeParameters(UriInfo uri, FormDataMultiPart multiPart) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		// Query parameters are added first and only their first value is kept, so a repeated key
		// such as ?t=a&t=b yields "a".
		uri.getQueryParameters().forEach((key, value) -> parameters.put(key, value.get(0)));

		// A multipart field is used only when the query string lacks that name, so query values
		// always take precedence over form fields with the same name.
		for (BodyPart part : multiPart.getBodyParts()) {
			FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
			String parameterName = contentDisposition.getName();
			// Parts named "report" and parts whose declared size exceeds 1024 * 1024 bytes (1 MiB)
			// are never read as parameters. A part without a declared size is not excluded by this
			// check.
			if (parameterName.equals(ExternalUploadServiceUtils.REPORT_PARAMETER_NAME) ||
					contentDisposition.getSize() > 1024 * 1024) {
				// skip file data and parts too large to be a parameter value
				continue;
			}
			String existingParam = parameters.get(parameterName);
			// If the same field name appears in several parts, only the first part is read, and
			// later ones are ignored.
			if (existingParam == null) {
				String parameterValue = readBodyPart(part);
				parameters.put(parameterName, parameterValue);
			}
		}
		return parameters;
	}

	/**
	 * Converts a parameter list to an {@link ExternalUploadServiceQueryOptions} object.
	 */
	private static ExternalUploadServiceQueryOptions toExternalUploadServiceQueryOptions(Map<String, String> parameters) {
		ExternalUploadServiceQueryOptions options = new ExternalUploadServiceQueryOptions();

		try {
			// A malformed "t" value makes the parser throw IllegalArgumentException, which is
			// turned into a 400 response.
			options.setCommit(UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")));
		} catch (IllegalArgumentException e) {
			throw new BadRequestException(e);
		}

		options.setRevision(parameters.get("revision"));
		options.setRepositoryId(parameters.get("repository"));

		return options;
	}

	/**
	 * Converts a parameter list to an {@link SessionBasedExternalAnalysisServiceQueryOptions} object.
	 */
	private static SessionBasedExternalAnalysisServiceQueryOptions toSessionBasedExternalAnalysisServiceQueryOptions(Map<String, String> parameters) {
		ExternalUploadServiceQueryOptions parentOptions = toExternalUploadServiceQueryOptions(parameters);
		String uploadMessage = parameters.get("message");
		if (uploadMessage == null) {
			// If no "message" is given, this default upload message is used.
			uploadMessage = "External analysis data upload";
		}

		return new SessionBasedExternalAnalysisServiceQueryOptions(parentOptions, uploadMessage,
				parameters.get("partition"),
				Boolean.parseBoolean(parameters.get("movetolastcommit")));
	}


	/**
	 * Converts a parameter list to an {@link ExternalReportUploadServiceQueryOptions} object.
	 */
	public static ExternalReportUploadServiceQueryOptions toExternalReportUploadServiceQueryOptionsObject
	(Map<String, String> parameters) {
		SessionBasedExternalAnalysisServiceQueryOptions baseOptions =
				toSessionBasedExternalAnalysisServiceQueryOptions(parameters);

		// The format name is matched regardless of case.
		EReportFormat format =
				EnumUtils.valueOfIgnoreCase(EReportFormat.class, parameters.get("format"));

		String pathPrefix = parameters.get("path-prefix");

		return new ExternalReportUploadServiceQueryOptions(baseOptions, format, pathPrefix);
	}

	/** Throws a {@link BadRequestException} if the program version parameter is missing. */
	public static void requireVersionParameter(Map<String, String> parameters) {
		if (parameters.get(ExternalUploadServiceUtils.VERSION_PARAMETER_NAME) == null) {
			throw new BadRequestException(MISSING_VERSION_PARAMETER_ERROR);
		}
	}

	/**
	 * Wraps all NotFoundExceptions as BadRequestException unless the NotFoundException reports an unknown session.
	 */
	public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<NotFoundException, E> notFoundToBadRequestUnlessUnknownSession() {
		return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(NotFoundException.class, (message, exception) -> {
			// This relies on the message text: only messages containing "No session with ID" stay
			// 404, and every other NotFoundException becomes 400.
			if (!message.contains("No session with ID")) {
				return new BadRequestException(message, exception);
			}
			return exception;
		});
	}

	/** Converts all BadRequestExceptions regarding closed sessions to InternalServerErrorExceptions. */
	public static <E extends Throwable> LegacyApiUtils.ExceptionWrapper<BadRequestException, E> closedSessionToInternalServerError() {
		return LegacyApiUtils.ExceptionWrapper.wrapRuntimeException(BadRequestException.class, (message, exception) -> {
			// Both substrings must be present for the message to count as a closed-session error
			// and become a 500. Any other BadRequestException is passed on unchanged.
			if (message.contains("Session") && message.contains("committed or deleted")) {
				return new InternalServerErrorException(message, exception);
			}
			return exception;
		});
	}

	/**
	 * The class extends ApiBase yet exposes only static helpers. Creating an instance throws.
	 */
	private LegacyExternalReportUploadServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
