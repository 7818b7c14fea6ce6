/*
 * Puts a validation step in front of both storage paths, updates and creations: the incoming
 * element is checked first, so a StorageException thrown by the check stops the write before the
 * superclass stores anything.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;

/**
 * Base class for services that validate their element before storing it
 */
public abstract class ConfigurationServiceBase<T extends NamedConfigurableObjectBase> extends ValueIndexListServiceBase<T> {

	@Override
	protected void updateElement(T currentElement, T newElement) throws StorageException {
		validateElement(newElement);
		super.updateElement(currentElement, newElement);
	}

	@Override
	protected void createElementAndPermissions(T newValue) throws StorageException {
		validateElement(newValue);
		super.createElementAndPermissions(newValue);
	}

	/**
	 * Subclasses reject an invalid element by throwing; returning normally lets the write proceed.
	 */
	protected abstract void validateElement(T element) throws StorageException;
}
