package org.solmerio.engine.service.core;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A request to a service of the older service framework: the HTTP method, the target (the part of the URL after the
 * service id), the parameters, the content with its MIME type, the accepted MIME types and the parts of a multi-part
 * request.
 */
public class HttpQuery {

	/** The HTTP method. */
	private final EHttpMethod method;

	/** The target of the request. */
	private final String target;

	/** The values of the request parameters by name. */
	private final Map<String, String[]> parameters;

	/** The content of the request, {@code null} if there is none. */
	private final @Nullable String content;

	/** The MIME type of the content, {@code null} if unknown. */
	private final @Nullable EMimeType contentType;

	/** The MIME types the client accepts for the result. */
	private final List<EMimeType> acceptedTypes;

	/** The parts of a multi-part request by parameter name. */
	private final Map<String, List<LazyMultiPartContent>> multiPartData;

	/** Constructor. */
	public HttpQuery(EHttpMethod method, String target, Map<String, String[]> parameters, @Nullable String content,
			@Nullable EMimeType contentType, List<EMimeType> acceptedTypes,
			Map<String, List<LazyMultiPartContent>> multiPartData) {
		this.method = method;
		this.target = target;
		this.parameters = parameters;
		this.content = content;
		this.contentType = contentType;
		this.acceptedTypes = acceptedTypes;
		this.multiPartData = multiPartData;
	}

	/** Returns the HTTP method. */
	public EHttpMethod getMethod() {
		return method;
	}

	/** Returns the target of the request. */
	public String getTarget() {
		return target;
	}

	/** Returns the target of the request as a uniform path. */
	public UniformPath getTargetAsUniformPath() {
		return UniformPath.parse(target);
	}

	/** Returns the values of the request parameters by name. */
	public UnmodifiableMap<String, String[]> getParameters() {
		return CollectionUtils.asUnmodifiable(parameters);
	}

	/** Returns whether the parameter with the given name is given. */
	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	/** Throws a {@link BadRequestException} if the parameter with the given name is not given. */
	public void requireParameter(String name) throws BadRequestException {
		if (!hasParameter(name)) {
			throw new BadRequestException("Missing parameter: " + name);
		}
	}

	/** Returns the (first) value of the given parameter, or {@code null} if it is not given. */
	public @Nullable String getStringParameter(String name) {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return null;
		}
		return values[0];
	}

	/** Returns the (first) value of the given parameter, or the default value if it is not given. */
	public String getStringParameter(String name, String defaultValue) {
		return Objects.requireNonNullElse(getStringParameter(name), defaultValue);
	}

	/** Returns whether the given parameter is given with the value {@code true} (ignoring case). */
	public boolean getBooleanParameter(String name) {
		return Boolean.parseBoolean(getStringParameter(name));
	}

	/** Returns the integer value of the given parameter, or the default value if it is not given. */
	public int getIntParameter(String name, int defaultValue) throws BadRequestException {
		String value = getStringParameter(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new BadRequestException("Parameter " + name + " is no integer: " + value, e);
		}
	}

	/** Returns the numeric value of the given parameter, or the default value if it is not given. */
	public double getDoubleParameter(String name, double defaultValue) throws BadRequestException {
		String value = getStringParameter(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new BadRequestException("Parameter " + name + " is no number: " + value, e);
		}
	}

	/**
	 * Returns the comma separated values of the (first) value of the given parameter, or {@code null} if it is not
	 * given.
	 */
	public @Nullable List<String> getStringListParameter(String name) {
		String value = getStringParameter(name);
		if (value == null) {
			return null;
		}
		return Arrays.stream(value.split(",")).map(String::trim).filter(part -> !part.isEmpty()).toList();
	}

	/** Returns all values of the given (repeated) parameter. */
	public List<String> getMultiParameterAsStringList(String name) {
		return Arrays.asList(parameters.getOrDefault(name, new String[0]));
	}

	/** Returns the parts of the multi-part request given under the given parameter name. */
	public List<LazyMultiPartContent> getMultiPartData(String name) {
		return multiPartData.getOrDefault(name, List.of());
	}

	/** Returns the content of the request, {@code null} if there is none. */
	public @Nullable String getContent() {
		return content;
	}

	/** Returns the MIME type of the content, {@code null} if unknown. */
	public @Nullable EMimeType getContentType() {
		return contentType;
	}

	/** Returns the MIME types the client accepts for the result. */
	public UnmodifiableList<EMimeType> getAcceptedTypes() {
		return CollectionUtils.asUnmodifiable(acceptedTypes);
	}

	/** Returns whether the client asks for a JSON result. */
	public boolean isJSONQuery() {
		return acceptedTypes.contains(EMimeType.JSON);
	}

	/** Throws a {@link MethodNotSupportedException} if the HTTP method of the request is none of the given ones. */
	public void checkMethod(EHttpMethod... supportedMethods) throws MethodNotSupportedException {
		if (!Arrays.asList(supportedMethods).contains(method)) {
			throw new MethodNotSupportedException(this);
		}
	}

	/** Throws a {@link BadRequestException} if the content of the request has none of the given MIME types. */
	public void checkContentType(EMimeType... supportedTypes) throws BadRequestException {
		if (!Arrays.asList(supportedTypes).contains(contentType)) {
			throw new BadRequestException("Content type " + contentType + " is not supported, expected one of "
					+ Arrays.toString(supportedTypes));
		}
	}
}
