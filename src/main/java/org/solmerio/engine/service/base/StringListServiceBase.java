package org.solmerio.engine.service.base;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;

/**
 * Base class for RESTful services that allow to manage a list of string
 * elements that can be identified based on a name. These elements can be:
 * <ul>
 * <li>be queried for its name using a GET command.</li>
 * <li>be queried for their representation using a GET command.</li>
 * <li>be updated using a PUT command.</li>
 * <li>be deleted using a DELETE command.</li>
 * </ul>
 */
@ASolmeRioServiceParameterDoc(name = "detail", methods = EHttpMethod.GET, description = ""
		+ "The service returns the full element object instead of"
		+ " just the name of the element if this is set to true.")
public abstract class StringListServiceBase extends SolmeRioServiceBase {

	/**
	 * Parses a String from the given {@link HttpQuery} query. Depending on the
	 * content type, the String is taken as plain text or parsed as XML or JSON.
	 * 
	 * @throws ServiceException
	 */
	private static String parseStringFromQueryPayload(HttpQuery query)
			throws ServiceException {
		// Plain text is accepted here in addition to JSON and XML, which parseObjectFromHttp does
		// not accept.
		query.checkContentType(EMimeType.JSON, EMimeType.XML, EMimeType.PLAIN);
		if (query.getContentType() == EMimeType.PLAIN) {
			// Plain text is taken verbatim, with no null or emptiness check.
			return query.getContent();
		}
		return parseObjectFromHttpWithNullCheck(query, String.class);
	}

	/**
	 * Serialize a string into an {@link HttpResult}. Depending on the content
	 * type, the String is serialised as plain text or XML or JSON.
	 */
	protected HttpResult serializeString(String element, HttpQuery query) {
		// The format is chosen from the request's content type, not its accepted types, so a plain
		// request gets a plain response.
		if (query.getContentType() == EMimeType.PLAIN) {
			return new HttpResult(EMimeType.PLAIN, element);
		}
		return serializeObjectToHttp(element, query);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		String indexElementName = query.getTarget();
		// Every method requires administrative access, and the check runs before the target is
		// inspected.
		getPermissions().checkAccessAdministrativeServices();

		switch (query.getMethod()) {
		case GET:
			// Only GET handles an empty target; PUT and DELETE pass the empty target on to
			// updateElement and deleteElement unchanged.
			if (StringUtils.isEmpty(indexElementName)) {
				Object[] result;
				if (query.getBooleanParameter("detail")) {
					result = listElements();
				} else {
					result = listElementNames();
				}
				return serializeObjectToHttp(result, query);
			}
			// Unlike ElementListServiceBaseOld, the target is used as the element name as-is,
			// without stripping a leading slash.
			return serializeString(getElement(indexElementName), query);
		case PUT:
			String element = parseStringFromQueryPayload(query);
			updateElement(indexElementName, element);
			return createSuccessResult();
		case DELETE:
			deleteElement(indexElementName);
			return createSuccessResult();
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Gets the element with the given elementName. */
	protected abstract String getElement(String elementName)
			throws ServiceException, StorageException;

	/**
	 * Returns the names for all registered elements.
	 * 
	 * @throws StorageException
	 */
	protected abstract String[] listElementNames() throws ServiceException,
			StorageException;

	/**
	 * Returns all elements.
	 * 
	 * @throws StorageException
	 */
	protected abstract String[] listElements() throws ServiceException,
			StorageException;

	/** Deletes an element. */
	protected abstract void deleteElement(String elementToDelete)
			throws ServiceException, StorageException;

	/** Updates an element. */
	protected abstract void updateElement(String elementName, String newValue)
			throws ServiceException, StorageException;

}
