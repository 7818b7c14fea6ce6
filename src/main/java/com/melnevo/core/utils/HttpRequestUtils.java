package com.melnevo.core.utils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.ChunkOutputStream;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.VisibleForTesting;
import org.jsoup.Jsoup;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Helper methods for HTTP requests.
 */
@SuppressWarnings("restriction")
public final class HttpRequestUtils {

    /**
     * Upper bound for maximum HTTP message size (in bytes).
     */
    private static final int MAX_PART_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Buffer size in bytes to be used for reading an {@link InputStream}.
	 */
	private static final int BUFFER_SIZE = (int) ByteUnit.BYTES.toBytes(1024);

	/**
	 * Constant for the string "Message: ".
	 */
	private static final String MESSAGE_PREFIX = "Message: ";
	/**
	 * Constant for the string "Exception:".
	 */
	private static final String STACK_TRACE_PREFIX = "Exception:";

    /**
     * Reads an {@link InputStream} from an HTTP user request into a {@code byte[]},
     * ensuring that the amount of read data does not exceed the maximum allowed size.
     * @param inputStream the input stream of the HTTP user request
     * @param fileName    name of the file in the user request
     * @return an array of bytes
     * @throws IOException         if a reading exception occurred
     * @throws BadRequestException if the maximum allowed size of the HTTP body has been
     *                             exceeded
     */
    public static byte[] readInputStreamEnsuringSizeLimit(
			InputStream inputStream, String fileName) throws IOException {
        // MAX_PART_SIZE sits 8 bytes below Integer.MAX_VALUE, which keeps the final concatenated
        // array within the array sizes the JVM allows.
        return readInputStreamEnsuringSizeLimit(inputStream, fileName, MAX_PART_SIZE);
    }

	/**
	 * Reads an {@link InputStream} from an HTTP user request into a {@code byte[]},
	 * ensuring that the amount of read data does not exceed the maximum allowed size.
	 * @param inputStream the input stream of the HTTP user request
	 * @param fileName    name of the file in the user request
	 * @return an array of bytes
	 * @throws IOException         if a reading exception occurred
	 * @throws BadRequestException if the maximum allowed size of the HTTP body has been
	 *                             exceeded
	 */
	@VisibleForTesting
	public static byte[] readInputStreamEnsuringSizeLimit(
			InputStream inputStream, String fileName, int sizeLimitInBytes) throws IOException, BadRequestException {
		try (ChunkOutputStream outputStream = new ChunkOutputStream()) {
			byte[] buffer = new byte[BUFFER_SIZE];
			long bytesReadTotal = 0;
			boolean streamEnded = false;
			do {
				int bytesRead = inputStream.read(buffer);
				if (bytesRead == -1) {
					streamEnded = true;
				} else {
					// The total is a long so that it can exceed the int limit without overflowing
					// before the loop check below sees it.
					bytesReadTotal += bytesRead;
					outputStream.write(buffer, 0, bytesRead);
				}
			} while (!streamEnded && bytesReadTotal <= sizeLimitInBytes);

			List<byte[]> chunks = outputStream.getChunks();

			if (chunks.isEmpty()) {
				return new byte[0];
			}

			// The last chunk is usually only partly filled and would otherwise carry trailing
			// unused bytes into the result.
			int lastChunkSize = outputStream.getLastChunkSize();
			int chunkSize = outputStream.getChunkSize();

			truncateLastChunk(chunks, lastChunkSize, chunkSize);

			// The size check runs after reading, so an oversized part is rejected while any
			// smaller stream, including an empty one, is returned whole.
			if (bytesReadTotal > sizeLimitInBytes) {
				throw new BadRequestException("Size of request part '" + fileName + "' exceeds maximum allowed size of "
						+ ByteUnit.BYTES.toMebiBytes(sizeLimitInBytes) + " " + ByteUnit.MEBIBYTES.getAbbreviation());
			} else {
				return ByteArrayUtils.concat(chunks);
			}
		}
	}

	/**
	 * Truncates the last chunk of a chunked byte array to its actually used size.
	 */
	private static void truncateLastChunk(List<byte[]> chunks, int lastChunkSize, int chunkSize) {
		// A full last chunk needs no copy. For example, with a chunk size of 4096 and 100 bytes in
		// the last chunk, that chunk is cut to 100 bytes.
		if (lastChunkSize < chunkSize) {
			int lastChunkIndex = chunks.size() - 1;
			byte[] truncatedLastChunk = ByteArrayUtils.truncate(chunks.get(lastChunkIndex), lastChunkSize);
			chunks.set(lastChunkIndex, truncatedLastChunk);
		}
	}

	/**
     * Create a parameter string from the parameters in the request, if any.
     */
	@NonNull
	public static String createParameterString(ContainerRequestContext requestContext) {
		StringBuilder message = new StringBuilder();
		MultivaluedMap<String, String> parameterMap = requestContext.getUriInfo().getQueryParameters();
		if (!parameterMap.isEmpty()) {
			List<String> parameters = new ArrayList<>(parameterMap.keySet());
			// Parameters are separated by single spaces, with multiple values joined by commas,
			// for example "a=[1,2] b=[x]". An empty query yields an empty string.
			for (int i = 0; i < parameters.size(); i++) {
				if (i != 0) {
					message.append(' ');
				}
				message.append(parameters.get(i)).append("=[")
						.append(StringUtils.concat(parameterMap.get(parameters.get(i)), ",")).append("]");
			}
		}
		return message.toString();
	}

	/**
	 * Generates HTML for a page that shows the "URL not found" error message for the
	 * requested URL.
	 */
	public static String getHttp404ErrorPageHtml(ContainerRequestContext requestContext) {
		String requestUrl = requestContext.getUriInfo().getRequestUri().toString();

		return VelocityEngineUtils.renderTemplate("html_pages/NotFoundPage.vm",
				Map.of("url", requestUrl));
	}

	/**
	 * Returns a plain text exception page that includes details about the given HTTP
	 * request (method, URI, and request headers), the HTTP status code and reason phrase,
	 * the exception's message, and stack trace. Unless dev mode is enabled, server errors
	 * (e.g. 500) only show the status code, and other errors only the status code and the
	 * message. For "request entity too large" the stack trace is never shown.
	 */
	public static String getHttpExceptionPage(ContainerRequestContext requestContext, Response.Status code,
											  Throwable e) {
		StringBuilder builder = new StringBuilder();
		// Outside dev mode, server errors reveal only the status line, so neither the message nor
		// request details leak to the client.
		if (shouldHideServerErrorDetails(code)) {
			builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ")
					.append(code.getReasonPhrase());
			return builder.toString();
		}

		// REQUEST_ENTITY_TOO_LARGE always stops here, even in dev mode, so its page shows only the
		// status line and the message.
		if (shouldHideStacktrace(code)) {
			builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ")
					.append(code.getReasonPhrase()).append(StringUtils.LINE_SEPARATOR);
			builder.append(MESSAGE_PREFIX).append(extractMessage(e));
			return builder.toString();
		}
		builder.append("Request: ").append(requestContext.getMethod()).append(" ")
				.append(requestContext.getUriInfo().getRequestUri()).append(StringUtils.LINE_SEPARATOR);

		builder.append("Headers:").append(StringUtils.LINE_SEPARATOR);
		// Headers are sorted by name so the page output is deterministic.
		for (String headerName : CollectionUtils.sort(requestContext.getHeaders().keySet())) {
			String headerValue = requestContext.getHeaderString(headerName);
			// header names are case-insensitive
			if (headerName.equalsIgnoreCase(HttpHeaders.AUTHORIZATION)) {
				// The authorization header value is masked so credentials never appear on an error
				// page.
				headerValue = "<REMOVED>";
			}
			builder.append("\t").append(headerName).append(" = ")
					.append(headerValue).append(StringUtils.LINE_SEPARATOR);
		}

		builder.append(StringUtils.LINE_SEPARATOR);
        builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ")
                .append(code.getReasonPhrase()).append(StringUtils.LINE_SEPARATOR);
		// The message must come before the "Exception:" prefix, because
		// extractMessageFromExceptionPage reads from "Message: " up to that prefix.
		builder.append(MESSAGE_PREFIX).append(extractMessage(e))
				.append(StringUtils.LINE_SEPARATOR);
		builder.append(STACK_TRACE_PREFIX).append(StringUtils.LINE_SEPARATOR).append(StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.obtainStackTrace(e));
		return builder.toString();
	}

	/**
	 * Extracts the message from an HTTP exception response page.
	 * @return the message, or null if there is no message
	 */
	@Nullable
	public static String extractMessageFromExceptionPage(String exceptionPage) {
		int messageStart = exceptionPage.indexOf(MESSAGE_PREFIX);
		if (messageStart < 0) {
			return null;
		}
		// The search starts at the message prefix, so an earlier occurrence of "Exception:" is
		// ignored. Pages without a stack trace take the message up to the end of the text.
		int messageEnd = exceptionPage.indexOf(STACK_TRACE_PREFIX, messageStart);
		if (messageEnd < 0) {
			messageEnd = exceptionPage.length();
		}
		// Surrounding line separators are removed, so "Message: foo\nException:" yields "foo".
		return exceptionPage.substring(messageStart + MESSAGE_PREFIX.length(), messageEnd).strip();
	}

	/**
	 * Indicates whether the details of an error should be hidden, which is the case for
	 * server error codes when dev mode is disabled.
	 */
	public static boolean shouldHideServerErrorDetails(Response.Status code) {
		// Only the 5xx family is hidden, and only while dev mode is off.
		return !EFeatureToggle.ENABLE_DEV_MODE.isEnabled() && code.getFamily() == Response.Status.Family.SERVER_ERROR;
	}

	/**
	 * Indicates whether stacktrace should be hidden in the server error.
	 */
	private static boolean shouldHideStacktrace(Response.Status code) {
		if (code == Response.Status.REQUEST_ENTITY_TOO_LARGE) {
			return true;
		}
		return !EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
	}

	/** Returns the exception message. */
	private static String extractMessage(Throwable e) {
		// A WebApplicationException whose message starts with "HTTP " carries a generic status
		// text, so the cause's message is reported instead when a cause exists. The check assumes
		// the message is not null.
		if (e instanceof WebApplicationException
				&& e.getMessage().startsWith("HTTP ")
				&& e.getCause() != null) {
			return e.getCause().getMessage();
		}
		return e.getMessage();
	}

	/**
	 * Checks whether this is an HTTP request made at resources intended for a human (e.g. in a browser). This is determined by
	 * checking the accepted response media types of the HTTP request and excluding paths starting with "p/" or "api/".
	 */
	public static boolean isHtmlRequest(ContainerRequestContext requestContext) {
		// A request counts as HTML only if the client accepts text/html and the path is not under
		// "p/" or "api/". Clients that accept any media type also match text/html.
		return requestContext.getAcceptableMediaTypes().stream()
				.anyMatch(m -> m.isCompatible(MediaType.TEXT_HTML_TYPE))
				&& !requestContext.getUriInfo().getPath().startsWith("p/")
				&& !requestContext.getUriInfo().getPath().startsWith("api/");
	}

	/**
	 * Removes HTML tags from the given text and returns its trimmed text content.
	 */
	@Contract("null -> null; !null -> !null")
	public static String removeHtmlTags(@Nullable String text) {
		if (text == null) {
			return null;
		}
		// wholeText keeps the text content including its whitespace, and the result is then
		// trimmed at both ends.
		return Jsoup.parse(text).wholeText().trim();
	}

	/**
	 * Returns the absolute path of the given target below the given URL prefix of the server (e.g.
	 * "/prefix/target"), as the location of a redirect or of referenced resources.
	 */
	public static String getRedirectLocation(String target, String urlPrefix) {
		String prefix = StringUtils.stripPrefix(StringUtils.ensureEndsWith(urlPrefix, "/"), "/");
		return "/" + prefix + StringUtils.stripPrefix(target, "/");
	}

	/** Returns the parts of a multi-part request to a service of the older framework given under the parameter name. */
	public static List<LazyMultiPartContent> getMultipartDataForParameterName(String parameterName, HttpQuery query) {
		return query.getMultiPartData(parameterName);
	}

	private HttpRequestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
