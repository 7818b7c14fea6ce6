package org.solmerio.engine.service.base;

import static com.melnevo.core.rest.EHttpMethod.DELETE;
import static com.melnevo.core.rest.EHttpMethod.GET;
import static com.melnevo.core.rest.EHttpMethod.PUT;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for RESTful services that allow to manage a list of elements that
 * can be identified based on a name. These elements can be:
 * <ul>
 * <li>be queried for its name using a GET command.</li>
 * <li>be queried for their representation using a GET command.</li>
 * <li>be created or updated using a PUT command.</li>
 * <li>be deleted using a DELETE command.</li>
 * </ul>
 */
@ASolmeRioServiceDoc(description = "This service allows to manage a set"
		+ " of elements, i.e. provides list, create, delete, and update"
		+ " operations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = GET, returnValue = "String[]"
				+ ", a list of elements or one element", description = ""
				+ "If this service is called without arguments, the names"
				+ " of all available elements are returned. In case"
				+ " the boolean parameter detail is set, all elements are"
				+ " returned. If the service is followed by a slash and the"
				+ " element name, the named element is returned."),
		@ASolmeRioServiceMethodDoc(method = DELETE, returnValue = ""
				+ "The string 'success'.", description = "Deletes the element"
				+ " provided as parameter after a slash."),
		@ASolmeRioServiceMethodDoc(method = PUT, returnValue = ""
				+ "The string 'success'.", description = "Updates the element"
				+ " provided as parameter after a slash. The new element must"
				+ " be provided in the body of the method call. If the"
				+ " element with the name did not yet exist,"
				+ " if will be created.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "detail", methods = GET, description = ""
				+ "The service returns the full element object instead of"
				+ " just the name of the element if this is set to true."),
		@ASolmeRioServiceParameterDoc(name = "exists", methods = GET, description = ""
				+ "The service returns true if the element with the name form"
				+ " the query target exits.") })
public abstract class ElementListServiceBaseOld<T> extends SolmeRioServiceBase {

	/** Name of the query parameter denoting the return of all + details. */
	public static final String DETAIL_PARAMETER_NAME = "detail";

	/** Name of the query parameter denoting an existence query. */
	public static final String EXISTS_PARAMETER_NAME = "exists";

	/**
	 * Class of the list elements of this service.
	 */
	protected final Class<T> elementClass;

	/** Default constructor. */
	protected ElementListServiceBaseOld(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	/** Returns the name of the element based on the given query. */
	protected static String getElementName(HttpQuery query) {
		// Only one leading slash is removed, so "/a/b" becomes the element name "a/b".
		return StringUtils.stripPrefix(query.getTarget(), "/");
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		EHttpMethod method = query.getMethod();
		String target = query.getTarget();

		// An empty target means the request addresses the whole collection, which only GET
		// supports.
		if (StringUtils.isEmpty(target)) {
			if (method == GET) {
				// The collection-level permission check runs before either listing variant.
				checkGetAllPermissions();
				// When both "detail" and "exists" are given, "detail" takes precedence, so the
				// exists check in elementsGetAllQuery is not reached.
				if (query.getBooleanParameter(DETAIL_PARAMETER_NAME)) {
					return elementsGetAllQueryDetailed(query);
				}
				return elementsGetAllQuery(query);
			}
			throw new BadRequestException(method + " requires a target"
					+ " and no target was set in request.");
		}

		// Every later step uses the stripped name, not the raw target.
		String elementName = getElementName(query);

		switch (method) {
		case GET:
			return elementGetQuery(elementName, query);
		case DELETE:
			return handleDeleteQuery(query, elementName);
		case PUT:
			return handlePutQuery(query, elementName);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Handles a put query. */
	private HttpResult handlePutQuery(HttpQuery query, String elementName)
			throws ServiceException, StorageException {
		// Get current value or null if not existing.
		T currentValue = getElement(elementName, query);

		// The current value is looked up before the body is validated, so a lookup failure is
		// reported ahead of an empty body.
		if (query.getContent().isEmpty()) {
			throw new BadRequestException("PUT request with empty content.");
		}

		// Parsing rejects bodies that contain null fields, so neither updates nor creates ever see
		// partially filled elements.
		T newValue = parseElement(query);

		// Whether an element already exists decides between update and create, so PUT doubles as
		// an upsert.
		if (currentValue != null) {
			return elementUpdateQuery(currentValue, newValue, query);
		}

		return elementCreateQuery(newValue, query);
	}

	/** Handles a delete query. */
	private HttpResult handleDeleteQuery(HttpQuery query, String elementName)
			throws ServiceException, StorageException {
		T currentValue = getElement(elementName, query);
		// Deleting a name that does not exist is rejected as a bad request and is not treated as
		// idempotent success.
		if (currentValue == null) {
			throw new BadRequestException("Element doesn't exist: "
					+ elementName);
		}

		return elementDeleteQuery(currentValue, query);
	}

	/**
	 * Checks whether the current user can get all named elements. Throws a
	 * ServiceException in case of failure.
	 */
	protected abstract void checkGetAllPermissions() throws StorageException,
			ServiceException;

	/**
	 * Checks whether the current user can get the given element. Throws a
	 * ServiceException in case of failure.
	 */
	protected abstract void checkGetPermissions(T e) throws StorageException,
			ServiceException;

	/**
	 * Checks whether the current user can delete the given element. Throws a
	 * ServiceException in case of failure.
	 */
	protected abstract void checkDeletePermissions(T e)
			throws StorageException, ServiceException;

	/**
	 * Checks whether the current user can edit the given element. Throws a
	 * ServiceException in case of failure.
	 */
	protected abstract void checkEditPermissions(T e) throws StorageException,
			ServiceException;

	/**
	 * Checks whether the current user can create a new element. Throws a
	 * ServiceException in case of failure.
	 */
	protected abstract void checkCreatePermissions() throws StorageException,
			ServiceException;

	/** Creates permissions for the given element. */
	protected abstract void createPermissions(T e) throws StorageException,
			BadRequestException, UnauthorizedException;

	/** Handles a get query. */
	protected HttpResult elementGetQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		T element = getElement(elementName, query);

		// The existence answer is returned before the permission check, so a caller without read
		// rights can still learn whether a name exists.
		if (query.getBooleanParameter(EXISTS_PARAMETER_NAME)) {
			return serializeObjectToHttp(element != null, query);
		}

		// A missing element is reported as a bad request, not as not-found.
		if (element == null) {
			throw new BadRequestException("Resource for " + elementName
					+ " doesn't exist.");
		}
		// Permissions can only be checked against an element that exists, so this check must
		// follow the null check.
		checkGetPermissions(element);

		return serializeElement(element, query);
	}

	/**
	 * Serializes the given element to http.
	 */
	protected HttpResult serializeElement(T element, HttpQuery query) {
		return serializeObjectToHttp(element, query);
	}

	/** Gets the element with the given elementName. */
	protected abstract T getElement(String elementName, HttpQuery query)
			throws ServiceException, StorageException;

	/** Returns all element names. */
	protected HttpResult elementsGetAllQuery(HttpQuery query)
			throws ServiceException, StorageException {
		if (query.getBooleanParameter(EXISTS_PARAMETER_NAME)) {
			// Without a target there is nothing to look up, so the existence query always answers
			// false.
			return serializeObjectToHttp(false, query);
		}
		return serializeObjectToHttp(listElementNames(), query);
	}

	/** Returns all elements (not only names). */
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query)
			throws ServiceException, StorageException {
		return serializeObjectToHttp(listElements(), query);
	}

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
	protected abstract T[] listElements() throws ServiceException,
			StorageException;

	/** Handles a delete query. */
	protected HttpResult elementDeleteQuery(T elementToDelete, HttpQuery query)
			throws ServiceException, StorageException {
		// The permission check runs first so that nothing is removed when access is denied.
		checkDeletePermissions(elementToDelete);
		deleteElement(elementToDelete, query);
		// Permissions are removed only after the element itself is deleted; if deleteElement
		// throws, they are kept.
		deletePermissions(elementToDelete);
		return createSuccessResult();
	}

	/** Deletes an element. */
	protected abstract void deleteElement(T elementToDelete, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Deletes persmissions for the given element.
	 * 
	 * @throws UnauthorizedException
	 */
	protected abstract void deletePermissions(T e) throws StorageException,
			UnauthorizedException;

	/** Updates an element. */
	protected HttpResult elementUpdateQuery(T currentValue, T newValue,
			HttpQuery query) throws ServiceException, StorageException {
		// Edit rights are checked against the stored value, not the submitted one.
		checkEditPermissions(currentValue);
		updateElement(currentValue, newValue, query);
		return createSuccessResult();
	}

	/** Updates an element if necessary. */
	protected abstract void updateElement(T currentValue, T newValue,
			HttpQuery query) throws ServiceException, StorageException;

	/** Creates a new element. */
	protected HttpResult elementCreateQuery(T newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// Creation rights are not tied to any element, since the new one does not exist yet.
		checkCreatePermissions();
		createElement(newElement, query);
		// Permissions are created only after createElement succeeds, so a failed create leaves no
		// orphaned permissions.
		createPermissions(newElement);
		return createSuccessResult();
	}

	/** Creates an element. */
	protected abstract void createElement(T newElement, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Returns the new value of the element based on the content of the given
	 * query. Uses JSON or XML serialization.
	 */
	protected T parseElement(HttpQuery query) throws ServiceException {
		// This parses JSON or XML by content type and rejects null fields.
		return parseObjectFromHttpWithNullCheck(query, elementClass);
	}

}
