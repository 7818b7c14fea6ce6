package org.solmerio.engine.service.core;

import com.google.common.hash.Hashing;
import com.melnevo.index.utils.EMimeType;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;

/** The result of a service of the older service framework: status code, content, its MIME type and headers. */
public class HttpResult {

	/** The status code for a successful result. */
	private static final int OK = 200;

	/** The status code for a redirection to another location. */
	private static final int SEE_OTHER = 303;

	/** The HTTP status code. */
	private final int statusCode;

	/** The MIME type of the content. */
	private final EMimeType mimeType;

	/** Whether the content is binary data, as opposed to text. */
	private final boolean binary;

	/** The content. */
	private final byte[] content;

	/** Additional headers of the result. */
	private final Map<String, String> headers;

	/** Constructor for a successful text result. */
	public HttpResult(EMimeType mimeType, String content) {
		this(mimeType, content, Map.of());
	}

	/** Constructor for a successful text result with additional headers. */
	public HttpResult(EMimeType mimeType, String content, Map<String, String> headers) {
		this(OK, mimeType, false, StringUtils.stringToBytes(content), headers);
	}

	/** Constructor for a successful binary result. */
	public HttpResult(EMimeType mimeType, byte[] content) {
		this(mimeType, true, content, Map.of());
	}

	/** Constructor for a successful result with additional headers. */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] content, Map<String, String> headers) {
		this(OK, mimeType, binary, content, headers);
	}

	/** Constructor for a result with the given status code. */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary, byte[] content) {
		this(statusCode, mimeType, binary, content, Map.of());
	}

	private HttpResult(int statusCode, EMimeType mimeType, boolean binary, byte[] content,
			Map<String, String> headers) {
		this.statusCode = statusCode;
		this.mimeType = mimeType;
		this.binary = binary;
		this.content = content;
		this.headers = new HashMap<>(headers);
	}

	/**
	 * Returns a result that redirects the client to the given location, a path relative to the URL prefix of the
	 * server.
	 */
	public static HttpResult createRedirect(String location, ISolmeRioServiceInfo info) {
		String prefix = StringUtils.stripPrefix(StringUtils.ensureEndsWith(info.getServerConfiguration()
				.getUrlPrefix(), "/"), "/");
		return new HttpResult(SEE_OTHER, EMimeType.PLAIN, false, new byte[0],
				Map.of("Location", "/" + prefix + StringUtils.stripPrefix(location, "/")));
	}

	/** Returns the header that makes the client save the content as a file with the given name and extension. */
	public static Map<String, String> getFileDownloadHeader(String fileName, String extension) {
		return Map.of("Content-Disposition", "attachment; filename=\"" + fileName + "." + extension + "\"");
	}

	/** Returns a copy of this result with the given status code. */
	public HttpResult createWithStatusCode(int statusCode) {
		return new HttpResult(statusCode, mimeType, binary, content, headers);
	}

	/** Returns a hash of the content. */
	public String calculateContentHash() {
		return Hashing.sha256().hashBytes(content).toString();
	}

	/** Returns the HTTP status code. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns the MIME type of the content. */
	public EMimeType getMimeType() {
		return mimeType;
	}

	/** Returns whether the content is binary data. */
	public boolean isBinary() {
		return binary;
	}

	/** Returns the content. */
	public byte[] getContent() {
		return content;
	}

	/** Returns the additional headers. */
	public UnmodifiableMap<String, String> getHeaders() {
		return CollectionUtils.asUnmodifiable(headers);
	}
}
