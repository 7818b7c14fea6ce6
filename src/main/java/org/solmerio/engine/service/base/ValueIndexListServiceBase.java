package org.solmerio.engine.service.base;

import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base implementation of a service that manages elements in a {@link ValueIndexBase}.
 * This implementation wires all CRUD operations directly with the index, intended for elements
 * for which the index holds the full representation.
 * Both service classes and persisted values share the same class in this case.
 */
public abstract class ValueIndexListServiceBase<T> extends ElementListServiceBase<T> {

	@Override
	protected T getElement(String elementName) throws StorageException {
		// A missing key yields whatever the index returns for it, which the base class treats as
		// absent when it is null.
		return getIndex().getValue(elementName);
	}

	protected List<String> listElementNames() throws StorageException {
		return getIndex().getAllKeys();
	}

	/**
	 * Returns the index that is used by the implementing service.
	 */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/**
	 * Returns the index key for the given {@code element}.
	 */
	protected abstract String getElementKey(T element);

	@Override
	protected void deleteElement(T deletedElement) throws StorageException {
		// The key is derived from the element itself, so getElementKey must give the same key the
		// element was stored under.
		getIndex().removeValue(getElementKey(deletedElement));
	}

	@Override
	protected void updateElement(T currentElement, T newElement) throws StorageException {
		// currentElement is not used: the new element is written under its own key. If newElement
		// has a different key than currentElement, the old entry stays and a second one is added.
		getIndex().setValue(getElementKey(newElement), newElement);
	}

	@Override
	protected void createElement(T newElement) throws StorageException {
		// Creation and update write the same way, so creating an element whose key already exists
		// replaces the stored value.
		getIndex().setValue(getElementKey(newElement), newElement);
	}
}
