package org.solmerio.engine.service.base;

import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * Base class for all services that work on single elements.
 * Providing common functionality such as existence checks and update and permission handling.
 */
public abstract class ElementListServiceBase<T> extends ApiBase {

	/**
	 * Returns the element with the given name or throws a {@link NotFoundException} if no such element exists.
	 */
	protected T getElementWithExistsCheck(String elementName) throws StorageException {
		// getElement returns null for a missing element, so this is the single place that turns
		// absence into a NotFoundException; callers of this method never see null.
		T element = getElement(elementName);

		if (element == null) {
			throw new NotFoundException("Resource for " + elementName + " doesn't exist.");
		}

		return element;
	}

	/**
	 * Returns the element by the given name or null if no such element exists.
	 */
	protected abstract T getElement(String elementName) throws StorageException;

	/**
	 * Deletes the element and its permissions.
	 */
	protected void deleteElementAndPermissions(T elementToDelete) throws StorageException {
		// The element is removed before its permissions, so if deleting permissions fails the
		// element is already gone and its permissions stay behind.
		deleteElement(elementToDelete);
		deletePermissions(elementToDelete);
	}

	/**
	 * Deletes the element.
	 */
	protected abstract void deleteElement(T deletedElement) throws StorageException;

	/**
	 * Removes all permissions of the element.
	 */
	protected abstract void deletePermissions(T deletedElement) throws StorageException;

	/**
	 * Updates the {@code currentElement} with values of {@code newElement}.
	 */
	protected abstract void updateElement(T currentElement, T newElement) throws StorageException;

	/**
	 * Creates and saves a new element.
	 */
	protected void createElementAndPermissions(T newElement) throws StorageException {
		// The element is stored before its permissions are created; a failure in createPermissions
		// leaves the element stored without permissions.
		createElement(newElement);
		createPermissions(newElement);
	}

	/**
	 * Creates a new element.
	 */
	protected abstract void createElement(T newElement) throws StorageException;

	/**
	 * Creates permissions for the new element.
	 */
	protected abstract void createPermissions(T newElement) throws StorageException;
}
