package org.solmerio.engine.service.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.NullableFieldValidator;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.utils.EMimeType;
import com.melnevo.core.utils.XmlSerializationUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for SolmeRio services. */
public abstract class SolmeRioServiceBase extends ApiBase implements
		ISolmeRioService {

    /** {@code Logger} instance. */
    private static final Logger LOGGER = LogManager.getLogger();

	/** String that is returned for successful operations. */
	public static final String SUCCESS_STRING = "success";

	/** String that is returned for failing operations. */
	public static final String FAILURE_STRING = "failure";

	/**
	 * Name of commit parameter used for services like /browse or /findings.
	 * The "t" is for "timestamp" as this parameter used to be.
	 */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/** The service info handed to {@link #init(ISolmeRioServiceInfo)}. */
	protected ISolmeRioServiceInfo info;

	/** Creates a simple successful result. */
	public static HttpResult createSuccessResult() {
		return new HttpResult(EMimeType.PLAIN, SUCCESS_STRING);
	}

	/** Returns a HttpResult that denotes a failure. */
	public static HttpResult createFailureResult() {
		return new HttpResult(EMimeType.PLAIN, FAILURE_STRING);
	}

	/**
	 * Creates a simple result with a custom HTTP status code.
	 * 
	 * @see HttpResult#HttpResult(int, EMimeType, boolean, byte[])
	 */
	protected static HttpResult createDetailedHttpResult(int httpStatus,
			String message) {

		return new HttpResult(httpStatus, EMimeType.PLAIN, false,
				StringUtils.stringToBytes(message));
	}

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo info) {
		this.info = info;
	}

	/**
	 * Serializes the given object with the format depending on query.
	 * 
	 * If the object is already a HttpResult nothing is done.<br/>
	 * If the query is json then the given object is serialized to json. <br/>
	 * In any other case it is serialized to xml.
	 */
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		if (object instanceof HttpResult) {
		    // The result is returned as-is instead of being serialized again, which would wrap it
		    // in XML or JSON.
		    LOGGER.warn("HttpResult should not be passed to serializeObjectToHttp!");
			return (HttpResult) object;
		}
		// A null query is allowed and falls through to XML, which is also the default for any
		// non-JSON query.
		if (query != null && query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON,
					JsonUtils.serializeToJSONByteArray(object));
		}

		return new HttpResult(EMimeType.XML,
				XmlSerializationUtils.serializeToXML(object));
	}

	/**
	 * Creates an HTTP result with the given text, extra headers, and MIME type
	 * text/plain.
	 */
	protected static HttpResult createTextResult(String text,
			Map<String, String> headers) {
		return new HttpResult(EMimeType.PLAIN, text, headers);
	}

	/**
	 * Creates an HTTP result with the given text and MIME type text/plain.
	 */
	protected static HttpResult createTextResult(String text) {
		return createTextResult(text, Collections.<String, String> emptyMap());
	}

	/**
	 * Parses the given http request accoring to json or xml and returns the
	 * resulting object. The expected format will be determined by the
	 * Content-Type header of the submitted request.
	 * 
	 * @throws BadRequestException
	 *             iff no parse-able string could be found in the given query.
	 */
	protected static <T> T parseObjectFromHttp(HttpQuery query,
			Class<T> expectedClass) throws ServiceException {
		// This throws for any other content type, so the XML branch below is reached only for XML
		// content.
		query.checkContentType(EMimeType.JSON, EMimeType.XML);
		if (query.getContentType() == EMimeType.JSON) {
			try {
				return JsonUtils.deserializeFromJson(query.getContent(),
						expectedClass);
			} catch (SolmeRioException e) {
				// Parse errors become BadRequestException so the client gets a request error
				// instead of a server failure.
				throw new BadRequestException(
						"Could not parse submitted JSON.", e);
			}
		}

		try {
			return XmlSerializationUtils.deserializeFromXML(query.getContent(),
					expectedClass);
		} catch (IOException e) {
			throw new BadRequestException("Could not parse submitted XML.", e);
		}
	}

	/**
	 * Parses the given http-query accoring to json or xml and returns the
	 * resulting object. The expected format will be determined by the
	 * Content-Type header of the submitted request.
	 * 
	 * @throws BadRequestException
	 *             iff no parse-able string could be found in the given query or
	 *             the parsed object has a null field.
	 */
	protected static <T> T parseObjectFromHttpWithNullCheck(HttpQuery query,
			Class<T> expectedClass) throws ServiceException {
		T object = parseObjectFromHttp(query, expectedClass);
		try {
			// This runs after parsing, so a body that is well formed but leaves a field null is
			// still rejected as a bad request.
			return NullableFieldValidator.ensureAllFieldsNonNull(object,
					query.getContent());
		} catch (SolmeRioException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Determines the {@link HistoryAccessOption} to be used for accessing the
	 * history of the revision defined in the given query.
	 */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query)
			throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(TIMESTAMP_PARAMETER_NAME)) {
			// Only the first value of a repeated "t" parameter is used; any others are ignored.
			return IndexUtils.createReadHistoryAccessOption(parseCommit(parameters
					.get(TIMESTAMP_PARAMETER_NAME)[0]));
		} else {
			// Without a "t" parameter, reads go to the head of the default branch.
			return readDefaultBranchHead();
		}
	}

	/** Parses the given commits (as sent in a request) and resolves each to an actual commit of the project. */
	protected List<CommitDescriptor> parseCommits(List<String> commits) throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		for (String commit : commits) {
			result.add(parseCommit(commit));
		}
		return result;
	}

	/**
	 * Determines the branch name for the given query with the t query
	 * parameter.
	 */
	protected String getBranchName(HttpQuery query) throws StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(TIMESTAMP_PARAMETER_NAME)) {
			// This follows the same rule as determineHistoryOption, so the branch and the history
			// option always come from the same commit.
			return parseCommit(parameters.get(TIMESTAMP_PARAMETER_NAME)[0])
					.getBranchName();
		}
		return getDefaultBranchName();
	}

	/**
	 * Parses a comma separated list of Enum values.
	 * 
	 * @param clazz
	 *            Type of the enum.
	 * @param parameterName
	 *            Name of the query parameter.
	 * @param printableName
	 *            printable name (used for error messages).
	 * @param allowEmpty
	 *            Defines, whether an empty or non-existent collection is ok.
	 *            Otherwise a BadRequestException in case the parameter is
	 *            non-existent or empty is thrown.
	 */
	protected static <T extends Enum<T>> Set<T> parseEnumList(Class<T> clazz,
			String parameterName, String printableName, boolean allowEmpty,
			HttpQuery query) throws BadRequestException {

		if (!allowEmpty) {
			// When allowEmpty is false, this fails early if the parameter is missing entirely.
			query.requireParameter(parameterName);
		}

		Set<T> result = EnumSet.noneOf(clazz);

		String value = query.getStringParameter(parameterName);
		// An empty or missing value gives an empty set, as does one made of separators only such as ",".
		if (!StringUtils.isEmpty(value)) {
			// Each part is trimmed and matched ignoring case, so "a, B" is accepted. An empty part,
			// such as in "A,,B", is passed as "" and must not match any constant or the request is
			// rejected. Duplicates collapse into the set.
			for (String part : value.split(",")) {
				T t = EnumUtils.valueOfIgnoreCase(clazz, part.trim());
				if (t == null) {
					throw new BadRequestException("Unknown " + printableName + ": "
							+ part);
				}
				result.add(t);
			}
		}

		// An empty set is rejected unless allowEmpty is set.
		if (result.isEmpty() && !allowEmpty) {
			throw new BadRequestException("No " + printableName + " provided!");
		}

		return result;
	}

	/**
	 * In case the request came from a browser (asking for HTML response),
	 * redirect the client to the given location. Otherwise just return
	 * {@link #createSuccessResult()}.
	 */
	protected HttpResult redirectIfInteractive(HttpQuery query, String location) {
		// Only clients that accept HTML are redirected; API clients get the plain success string
		// instead.
		if (query.getAcceptedTypes().contains(EMimeType.HTML)) {
			return HttpResult.createRedirect(location, getServiceInfo());
		}
		return SolmeRioServiceBase.createSuccessResult();
	}

}
